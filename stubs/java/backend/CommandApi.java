/*
 * Backend stand-in (see BackendStub): the command endpoints (url_load_commands, url_load_command_parameters, url_send_commands).
 */
package backend;

class CommandApi {

    private final BackendStub stub;

    CommandApi(BackendStub stub) {
        this.stub = stub;
    }
}
