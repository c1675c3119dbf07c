package com.obvalin.retrofit2;

/**
 * The API server's answer: a status code, a message and the data.
 */
public class CommonResponse {
    private int status;
    private String message;
    private Object data;

    public int getErrorCode() {
        return status;
    }

    public int getStatusCode() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public CommonResponse get() {
        return this;
    }
}
