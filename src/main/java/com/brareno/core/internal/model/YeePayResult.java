/*
 * Holds two strings, payId and status, both null until set, with getters, setters and a toString
 * that prints them together.
 */
package com.brareno.core.internal.model;

public class YeePayResult {
    private String payId;
    private String status;

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "YeePayResult [payId=" + payId + ", status=" + status + "]";
    }
}
