/*
 * Two boolean flags about a sent friend request, result and autoAccept, both false until set, with
 * getters, setters and a toString.
 */
package com.brareno.core.internal.model;

public class FriendRequestResult {
    private boolean result;
    private boolean autoAccept;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public boolean isAutoAccept() {
        return autoAccept;
    }

    public void setAutoAccept(boolean autoAccept) {
        this.autoAccept = autoAccept;
    }

    @Override
    public String toString() {
        return "FriendRequestResult [result=" + result + ", autoAccept=" + autoAccept + "]";
    }
}
