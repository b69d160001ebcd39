package br.com.allaria.movit.model;

/**
 * Envelope of every server reply: {success, msg, error, token, data, preData}. httpError is not
 * sent by the server; HttpService fills it when a request fails. The public no-argument
 * constructor is required, because HttpService builds error replies by reflection.
 */
public class Response<T> {

    private boolean success;
    private String msg;
    private String error;
    private String token;
    private int httpError;
    private T data;
    private T preData;

    public Response() {
        // empty constructor
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getHttpError() {
        return httpError;
    }

    public void setHttpError(int httpError) {
        this.httpError = httpError;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getPreData() {
        return preData;
    }

    public void setPreData(T preData) {
        this.preData = preData;
    }
}
