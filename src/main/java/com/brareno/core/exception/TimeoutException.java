/*
 * Unchecked, so it reaches onError without being declared. One constructor keeps the failure that
 * caused it, the other carries none.
 */
package com.brareno.core.exception;

/**
 * The request did not complete within PPCore.HTTP_TIMEOUT.
 */
public class TimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TimeoutException(Throwable cause) {
        super(cause);
    }

    public TimeoutException() {
        super();
    }
}
