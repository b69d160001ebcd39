/*
 * Response whose data is one page holding a list of T; the overrides read and write this class's
 * own data field.
 */
package br.com.allaria.movit.model;

import java.util.List;

public class DeviceResponse<T> extends Response<PageableResponse<List<T>>> {

    private PageableResponse<List<T>> data;

    @Override
    public PageableResponse<List<T>> getData() {
        return data;
    }

    @Override
    public void setData(PageableResponse<List<T>> data) {
        this.data = data;
    }

}
