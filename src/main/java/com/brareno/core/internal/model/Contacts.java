/*
 * Gson model for a contact list: the caller's own entry in my and the friends' entries in friend,
 * both exposed for reading and writing JSON and both null until set.
 */
package com.brareno.core.internal.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Contacts {
    @Expose(serialize = true, deserialize = true)
    public ContactsItemSelf my = null;

    @Expose(serialize = true, deserialize = true)
    public List<ContactsItem> friend = null;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Both parts are printed through their own toString, so a null part prints as "null" and
        // the friend list prints as a bracketed, comma-separated list.
        sb.append("Contacts [my=").append(my).append(", friend=").append(friend).append("]");
        return sb.toString();
    }
}
