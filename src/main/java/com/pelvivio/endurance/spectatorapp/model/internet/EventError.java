/*
 * Checked exception that carries a message and an error code; the code is boxed, so getErrorCode
 * can return null.
 */
package com.pelvivio.endurance.spectatorapp.model.internet;

public class EventError extends Exception {
    private static final long serialVersionUID = -3387516993321218913L;

    private Integer mErrorCode;

    public EventError(String message, Integer errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public Integer getErrorCode() {
        return mErrorCode;
    }
}
