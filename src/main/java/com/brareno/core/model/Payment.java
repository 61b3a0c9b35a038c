/*
 * A payment record keyed by the String tid, with productId naming the product. productType,
 * payStatus and gameAuth are free Strings rather than enums, so nothing here checks their values,
 * and comparisons must match the stored text exactly. crtDt is a Date that stays null until set.
 */
package com.brareno.core.model;

import java.util.Date;

/**
 * A payment transaction (tid) and its state.
 */
public class Payment {
    private String tid;
    private long productId;
    private String productType;
    private String payStatus;
    private String gameAuth;
    private Date crtDt;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getGameAuth() {
        return gameAuth;
    }

    public void setGameAuth(String gameAuth) {
        this.gameAuth = gameAuth;
    }

    public Date getCrtDt() {
        return crtDt;
    }

    public void setCrtDt(Date crtDt) {
        this.crtDt = crtDt;
    }

    @Override
    public String toString() {
        // The output includes gameAuth exactly as stored.
        return "Payment [tid=" + tid + ", productId=" + productId + ", productType=" + productType + ", payStatus=" + payStatus + ", gameAuth=" + gameAuth + ", crtDt=" + crtDt + "]";
    }
}
