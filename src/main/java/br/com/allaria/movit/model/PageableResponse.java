package br.com.allaria.movit.model;

/**
 * One page of a list: {currentPage, lastPage, perPage, total, data}. It extends Response so that
 * DeviceService can hand a page to listeners that expect a Response, with the outer success flag
 * and message copied onto it.
 */
public class PageableResponse<T> extends Response<T> {

    private int currentPage;
    private int lastPage;
    private int perPage;
    private int total;

    public PageableResponse() {
        // empty constructor
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
