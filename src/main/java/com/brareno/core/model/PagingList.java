/*
 * Generic, so one page shape serves any item type, such as PagingList<Ranker> in Scores;
 * nextPageParam is its only logic.
 */
package com.brareno.core.model;

import java.util.List;

/**
 * One page of a list: its items, the index of the first one (start) and the size of the whole
 * list (total).
 */
public class PagingList<T> {
    private List<T> list;
    private long start;
    private long total;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * The page after this one, or null when this page reaches the end of the list.
     */
    public PagingParam nextPageParam() {
        // A null list counts as 0 items. With start 20, 20 items and total 50, next is 40 and a
        // page is returned; with total 40, next 40 >= 40, so null is returned.
        long next = start + (list == null ? 0 : list.size());
        if (list == null || list.isEmpty() || next >= total)
            return null;
        // The next request uses PagingParam's default size, not this page's size.
        return new PagingParam(next);
    }

    @Override
    public String toString() {
        return "PagingList [list=" + list + ", start=" + start + ", total=" + total + "]";
    }
}
