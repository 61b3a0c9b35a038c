/*
 * An account tied to one app by appId, named by accountName, with balance as a whole-number long.
 * The balance is stored as set; nothing here stops it from going negative or checks it against a
 * product's price.
 */
package com.brareno.core.model.purchase;

/**
 * A virtual-currency account of the member.
 */
public class VaAccount {
    private long accountId;
    private long appId;
    private String accountName;
    private long balance;

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        return "VaAccount [accountId=" + accountId + ", appId=" + appId + ", accountName=" + accountName + ", balance=" + balance + "]";
    }
}
