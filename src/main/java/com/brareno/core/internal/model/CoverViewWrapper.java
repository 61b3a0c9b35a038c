/*
 * Wrapper holding one CoverView as it arrives nested under the coverView field, and
 * getCoverViewData returns that object, or null if it was absent.
 */
package com.brareno.core.internal.model;

public class CoverViewWrapper {
    private CoverView coverView;

    public CoverView getCoverViewData() {
        return coverView;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CoverViewWrapper [coverView=").append(coverView).append("]");
        return sb.toString();
    }

}
