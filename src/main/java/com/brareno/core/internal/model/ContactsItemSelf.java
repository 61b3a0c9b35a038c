/*
 * Contact entry for the caller, which adds a country ISO field to the fields ContactsItem holds,
 * and Gson both reads and writes that field.
 */
package com.brareno.core.internal.model;

import com.google.gson.annotations.Expose;

public class ContactsItemSelf extends ContactsItem {
    @Expose(serialize = true, deserialize = true)
    public String countryIso;

    /**
     * The four shared values go to the ContactsItem constructor unchanged, and only countryIso is
     * kept here.
     */
    public ContactsItemSelf(String countryIso, String countryCode, String containId, String phoneNumber, String userName) {
        super (countryCode, containId, phoneNumber, userName);
        this.countryIso = countryIso;
    }

    @Override
    public String toString() {
        // Only countryIso is printed, because super.toString() is not called.
        final StringBuilder sb = new StringBuilder();
        sb.append("ContactsItemSelf [countryIso=").append(countryIso).append("]");
        return sb.toString();
    }
}
