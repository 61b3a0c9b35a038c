/*
 * Keeps the HTTP status line of the failed reply, so callers can read its code and reason phrase.
 */
package com.brareno.core.exception;

import org.apache.http.StatusLine;

/**
 * The server answered with an HTTP status other than 200.
 */
public class RequestFailException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final StatusLine statusLine;

    public RequestFailException(StatusLine statusLine) {
        // The message is the status line as text.
        super(String.valueOf(statusLine));
        this.statusLine = statusLine;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }
}
