package com.pelvivio.endurance.spectatorapp.model.internet;

import java.io.IOException;

/**
 * A failed REST or web call. It counts as offline when the cause is an I/O failure (no network,
 * unknown host, timeout), not an answer from the server.
 */
public class RestError extends Exception {
    private static final long serialVersionUID = 4211860327493823405L;

    public RestError(Throwable cause) {
        super(cause);
    }

    public RestError(Throwable cause, String message) {
        super(message, cause);
    }

    public boolean isOffline() {
        return getCause() instanceof IOException;
    }
}
