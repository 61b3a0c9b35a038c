/*
 * Immutable pairing of one item's value with its success flag, built either directly or from a
 * JsonResult envelope.
 */
package com.brareno.core.internal.request.dto;

/**
 * The reply to one item of a composite request: its value, and whether the item succeeded.
 */
public class CompositeRespItem<T> {
    private final T resultObject;
    private final boolean success;

    public CompositeRespItem(T resultObject, boolean success) {
        this.resultObject = resultObject;
        this.success = success;
    }

    public static <T> CompositeRespItem<T> create(JsonResult<T> result, boolean success) {
        // A null envelope gives a null value; otherwise only the value is kept, and the result
        // code, message and error params are dropped.
        return new CompositeRespItem<T>(result == null ? null : result.getValue(), success);
    }

    public T getResultObject() {
        return resultObject;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "CompositeRespItem [resultObject=" + resultObject + ", success=" + success + "]";
    }
}
