/*
 * Holds the paging state of a list adapter: the next page's parameter, the listener that loads it
 * and a flag for a page in flight. requestMore hands the parameter to the listener. A
 * MoreApiCallback built on the same adapter then clears the flag, adds the page and stores the
 * next parameter.
 */
package com.brareno.ui.widget;

import android.widget.BaseAdapter;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;

import java.util.List;

/**
 * Paging state of a list adapter: the next page's parameter and who fetches it. This class takes
 * no type argument, so MoreApiCallback can be built on adapters declared with or without one.
 */
public abstract class PPPagingBaseAdapter extends BaseAdapter {

    PagingParam nextPageParam = null;
    OnMoreListener onMoreListener = null;
    boolean moreLoading = false;

    /**
     * The parameter of the page after the rows shown; null when there is none.
     */
    public void setPagingParam(PagingParam nextPageParam) {
        this.nextPageParam = nextPageParam;
        notifyDataSetChanged();
    }

    public void setOnMoreListener(OnMoreListener onMoreListener) {
        this.onMoreListener = onMoreListener;
        notifyDataSetChanged();
    }

    /**
     * A "more" row is offered while a next page exists and someone can fetch it.
     */
    public boolean hasMore() {
        return nextPageParam != null && onMoreListener != null;
    }

    /**
     * Fetches the next page through the more-listener; does nothing while a page is on its way.
     */
    public void requestMore() {
        if (!hasMore() || moreLoading) {
            return;
        }
        // The flag is set and shown before the listener runs, so a repeated tap or an immediate
        // answer cannot start a second fetch.
        moreLoading = true;
        notifyDataSetChanged();
        onMoreListener.onMore(nextPageParam);
    }

    /**
     * Callback for a further page: its items are handed to addItem, and its next-page parameter
     * replaces the one kept.
     */
    public abstract class MoreApiCallback<E> extends ApiCallbackAdapter<PagingList<E>> {

        public abstract void addItem(List<E> items);

        @Override
        public void onSuccess(PagingList<E> page) {
            // Clearing the flag first lets the more row be tapped again once this page is in.
            moreLoading = false;
            if (page != null) {
                addItem(page.getList());
                nextPageParam = page.nextPageParam();
            } else {
                // A null page ends paging, so the more row goes away.
                nextPageParam = null;
            }
            notifyDataSetChanged();
        }

        @Override
        public void onError(Throwable e) {
            // The parameter is kept on failure, so the more row stays and a tap asks for the same
            // page again.
            moreLoading = false;
            notifyDataSetChanged();
        }
    }
}
