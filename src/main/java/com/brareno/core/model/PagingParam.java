/*
 * Immutable, because start and size are final and set only by the constructors, so one instance
 * can be reused for the same request.
 */
package com.brareno.core.model;

import com.brareno.core.internal.util.Util;

import java.util.Map;

/**
 * Which page of a list to ask for: the index of its first item and the page size.
 */
public class PagingParam {
    public static final long DEFAULT_SIZE = 20;

    private final long start;
    private final long size;

    /**
     * Neither value is checked; negative or zero values pass through to toMap unchanged.
     */
    public PagingParam(long start, long size) {
        this.start = start;
        this.size = size;
    }

    /**
     * Uses DEFAULT_SIZE, so the page size is 20.
     */
    public PagingParam(long start) {
        this(start, DEFAULT_SIZE);
    }

    public long getStart() {
        return start;
    }

    public long getSize() {
        return size;
    }

    /**
     * The params a list request sends: start and size.
     */
    public Map<String, Object> toMap() {
        return Util.newMap("start", start, "size", size);
    }

    @Override
    public String toString() {
        return "PagingParam [start=" + start + ", size=" + size + "]";
    }
}
