/*
 * Holds one charge record of an account: the account and product ids, the amount, the balance and
 * a creation time. Plain getters and setters read and write these, and toString prints all five
 * fields on one line.
 */
package com.brareno.core.model.purchase;

import java.util.Date;

public class VaChargeHistory {
    private long accountId;
    private long productId;
    private long amount;
    private long balance;
    /**
     * Stored as the same Date object passed to setCrtDt, not a copy, so later changes to that
     * object show up here and in toString.
     */
    private Date crtDt;

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    public Date getCrtDt() {
        return crtDt;
    }

    public void setCrtDt(Date crtDt) {
        this.crtDt = crtDt;
    }

    @Override
    public String toString() {
        return "VaChargeHistory [accountId=" + accountId + ", productId=" + productId + ", amount=" + amount + ", balance=" + balance + ", crtDt=" + crtDt + "]";
    }
}
