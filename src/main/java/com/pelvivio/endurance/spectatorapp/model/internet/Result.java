package com.pelvivio.endurance.spectatorapp.model.internet;

/**
 * Envelope of every event API response: {"success", "data", "errorMessage", "errorCode"}.
 * EventService unwraps it into the payload or an EventError.
 */
public class Result<T> {
    private boolean success;
    private T data;
    private String errorMessage;
    private Integer errorCode;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Integer getErrorCode() {
        return errorCode;
    }
}
