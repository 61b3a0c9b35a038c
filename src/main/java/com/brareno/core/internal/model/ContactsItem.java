/*
 * Carries one contact as four public strings that can be assigned directly or set through the
 * constructor in the order shown.
 */
package com.brareno.core.internal.model;

import com.google.gson.annotations.Expose;

/**
 * One entry of the phone's contacts as the contacts import sends it.
 */
public class ContactsItem {
    @Expose(serialize = true, deserialize = true)
    public String countryCode;
    @Expose(serialize = true, deserialize = true)
    public String containId;
    @Expose(serialize = true, deserialize = true)
    public String phoneNumber;
    @Expose(serialize = true, deserialize = true)
    public String userName;

    public ContactsItem(String countryCode, String containId, String phoneNumber, String userName) {
        this.countryCode = countryCode;
        this.containId = containId;
        this.phoneNumber = phoneNumber;
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Leaves phoneNumber out of the printed text; the other three fields appear.
        return "ContactsItem [countryCode=" + countryCode + ", containId=" + containId + ", userName=" + userName + "]";
    }
}
