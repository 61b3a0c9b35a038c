/*
 * Callback through which a paging adapter asks its owner to load the next page.
 */
package com.brareno.ui.widget;

import com.brareno.core.model.PagingParam;

/**
 * Asked for the next page when the user taps a list's "more" row.
 */
public interface OnMoreListener {
    void onMore(PagingParam nextPageParam);
}
