/*
 * Unchecked failure that keeps the result code the server gave and shows the code's name as its
 * message.
 */
package com.brareno.core.exception;

import com.brareno.core.ErrorCode;

/**
 * The access token is no longer accepted; the member has to log in again.
 */
public class TokenExpiredException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final ErrorCode resultCode;

    public TokenExpiredException(ErrorCode resultCode) {
        super(String.valueOf(resultCode));
        this.resultCode = resultCode;
    }
}
