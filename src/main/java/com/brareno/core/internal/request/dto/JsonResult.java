/*
 * Mutable reply envelope; when read with Util.getGson, its snake_case keys fill the camelCase
 * fields, so result_code goes to resultCode and error_params to errorParams.
 */
package com.brareno.core.internal.request.dto;

import java.util.Map;

/**
 * The reply envelope of the API: {"result_code", "result_msg", "error_params", "value"}.
 */
public class JsonResult<T> {
    private String resultCode;
    private String resultMsg;
    private Map<String, String> errorParams;
    /**
     * T is fixed by the caller's type token, as in JsonResult<SnsServiceToken>; a key absent from
     * the reply leaves this field and the others null.
     */
    private T value;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public Map<String, String> getErrorParams() {
        return errorParams;
    }

    public void setErrorParams(Map<String, String> errorParams) {
        this.errorParams = errorParams;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "JsonResult [resultCode=" + resultCode + ", resultMsg=" + resultMsg + ", errorParams=" + errorParams
                + ", value=" + value + "]";
    }
}
