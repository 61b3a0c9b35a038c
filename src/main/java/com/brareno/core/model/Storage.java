/*
 * A String key/value pair, with memberId as a long and storageType saying who can read it.
 * StorageType is nested here, so callers write Storage.StorageType.PUBLIC. Both value and
 * storageType stay null until set, and nothing here defaults storageType to PRIVATE.
 */
package com.brareno.core.model;

/**
 * A value kept on the server under a key, for the member (PRIVATE) or readable by other
 * members (PUBLIC).
 */
public class Storage {
    public enum StorageType {
        PRIVATE, PUBLIC
    }

    private String key;
    private String value;
    private long memberId;
    private StorageType storageType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }

    @Override
    public String toString() {
        return "Storage [key=" + key + ", value=" + value + ", memberId=" + memberId + ", storageType=" + storageType
                + "]";
    }
}
