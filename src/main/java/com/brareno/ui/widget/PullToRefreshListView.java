/*
 * Adds a non-selectable header text as the list's first row and watches touches for a downward
 * pull. A pull counts only if it starts while the first row is visible. Moving further than
 * pullThreshold shows the release text, and lifting there sets refreshing and calls onRefresh. The
 * caller ends the refresh with onRefreshComplete; while refreshing, or once no older rows are
 * left, pulls are ignored.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.ui.R;

import java.util.Date;

/**
 * A list with a header row at position 0. Pulling the list down from its top asks the listener
 * for a refresh (older rows); the header tells whether a pull will fetch anything.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    final TextView header;
    OnRefreshListener onRefreshListener;
    boolean refreshing = false;
    boolean hasOlder = true;
    /**
     * Y of the touch-down when the gesture began at the top, or -1 when it cannot refresh.
     */
    float downY = -1;
    /**
     * In pixels, read from a dimension resource.
     */
    final int pullThreshold;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullThreshold = getResources().getDimensionPixelSize(R.dimen.pp_pull_threshold);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        int pad = getResources().getDimensionPixelSize(R.dimen.pp_more_row_padding);
        header.setPadding(pad, pad, pad, pad);
        header.setTextColor(getResources().getColor(R.color.pp_more_row_text));
        // Added as not selectable, so taps on the header are not list item clicks.
        addHeaderView(header, null, false);
        updateHeader(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Ends a refresh; the list keeps offering older rows.
     */
    public void onRefreshComplete() {
        refreshing = false;
        updateHeader(false);
    }

    /**
     * Ends a refresh; a null cursor means no older rows are left to fetch.
     */
    public void onRefreshComplete(Date before) {
        // Once false, no pull refreshes until a later call passes a non-null date.
        hasOlder = before != null;
        onRefreshComplete();
    }

    /**
     * Loading takes priority over no-more, which takes priority over the release and hint texts.
     */
    private void updateHeader(boolean releaseToRefresh) {
        if (refreshing) {
            header.setText(R.string.pp_pull_loading);
        } else if (!hasOlder) {
            header.setText(R.string.pp_pull_no_more);
        } else if (releaseToRefresh) {
            header.setText(R.string.pp_pull_release);
        } else {
            header.setText(R.string.pp_pull_hint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && !refreshing && hasOlder) {
                    updateHeader(ev.getY() - downY > pullThreshold);
                }
                break;
            case MotionEvent.ACTION_UP:
                // For example, with a 60 px threshold a gesture from y=100 to y=170 refreshes,
                // while one ending at y=150 only resets the header.
                if (downY >= 0 && ev.getY() - downY > pullThreshold && !refreshing && hasOlder) {
                    refreshing = true;
                    updateHeader(false);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                } else {
                    updateHeader(false);
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                updateHeader(false);
                break;
        }
        // The event still goes to ListView, so scrolling and clicks work as normal.
        return super.onTouchEvent(ev);
    }
}
