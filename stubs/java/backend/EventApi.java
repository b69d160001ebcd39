/*
 * Backend stand-in (see BackendStub): the events endpoint (url_events).
 */
package backend;

class EventApi {

    private final BackendStub stub;

    EventApi(BackendStub stub) {
        this.stub = stub;
    }
}
