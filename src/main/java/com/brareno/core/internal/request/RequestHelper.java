/*
 * Turns a failed JsonResult into an exception, so request code can stop with a single throw.
 */
package com.brareno.core.internal.request;

import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.request.dto.JsonResult;

public final class RequestHelper {

    private RequestHelper() {
    }

    /**
     * Throws the exception that a result with a code other than API_OK stands for: an expired
     * token gives TokenExpiredException, any other code ApiFailException with the error params.
     */
    public static void processError(JsonResult<?> result) {
        // Maps the numeric result code to an ErrorCode. The method always throws, even for a
        // success code, so call it only after the result has been found to fail.
        ErrorCode code = ErrorCode.fromCode(result.getResultCode());
        if (code == ErrorCode.API_ERR_AUTH_TOKEN_EXPIRED) {
            throw new TokenExpiredException(code);
        }
        throw new ApiFailException(code, result.getErrorParams());
    }
}
