/*
 * Backend stand-in (see BackendStub): the visit endpoints (url_visits_*).
 */
package backend;

class VisitApi {

    private final BackendStub stub;

    VisitApi(BackendStub stub) {
        this.stub = stub;
    }
}
