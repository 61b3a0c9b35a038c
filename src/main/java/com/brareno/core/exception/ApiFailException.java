/*
 * Carries the server's result code and any extra values of the reply, so callers such as
 * PPCore.autoLogin can choose the next step by code.
 */
package com.brareno.core.exception;

import com.brareno.core.ErrorCode;

import java.util.Map;

/**
 * The server answered with a result code other than API_OK.
 */
public class ApiFailException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final ErrorCode resultCode;
    /**
     * Null when built with the one-argument constructor, so readers have to check it, as autoLogin
     * does.
     */
    public final Map<String, String> errorParams;

    public ApiFailException(ErrorCode resultCode, Map<String, String> errorParams) {
        // The message is the code's name, or "null" when no code is given.
        super(String.valueOf(resultCode));
        this.resultCode = resultCode;
        this.errorParams = errorParams;
    }

    public ApiFailException(ErrorCode resultCode) {
        this(resultCode, null);
    }
}
