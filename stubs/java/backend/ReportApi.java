/*
 * Backend stand-in (see BackendStub): the reports endpoints (url_report, url_report_get_filter).
 */
package backend;

class ReportApi {

    private final BackendStub stub;

    ReportApi(BackendStub stub) {
        this.stub = stub;
    }
}
