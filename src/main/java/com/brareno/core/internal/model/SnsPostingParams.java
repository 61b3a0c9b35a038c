/*
 * Keeps a pending post's network, content bundle and request code together. It implements
 * Serializable, so it can be stored or passed along and read back once the needed login has
 * finished.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.SnsBundle;
import com.brareno.core.model.SnsService;

import java.io.Serializable;

/**
 * A post on a social network waiting for the login that it needs.
 */
public class SnsPostingParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private SnsService svc;
    private SnsBundle bundle;
    /**
     * Kept with the post so that the later step can be matched to it; 0 until set.
     */
    private int reqCode;

    public SnsService getSvc() {
        return svc;
    }

    public void setSvc(SnsService svc) {
        this.svc = svc;
    }

    public SnsBundle getBundle() {
        return bundle;
    }

    public void setBundle(SnsBundle bundle) {
        this.bundle = bundle;
    }

    public int getReqCode() {
        return reqCode;
    }

    public void setReqCode(int reqCode) {
        this.reqCode = reqCode;
    }

    @Override
    public String toString() {
        return "SnsPostingParams [svc=" + svc + ", bundle=" + bundle + ", reqCode=" + reqCode + "]";
    }
}
