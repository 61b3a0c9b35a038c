/*
 * Keeps an ordered list of items and shows each one through a single inflated row layout that
 * subclasses fill in setItemContent. A "more" row follows whenever the paging base reports
 * hasMore. Mutators change the list and notify observers unless notification has been switched
 * off. Two observer hooks let a list inside a scroll view grow to its full height and let another
 * view hide while the list is empty.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter holding items of type T, one row layout each, filled by setItemContent. Works like
 * an ArrayAdapter, and adds a "more" row at the end while a further page can be fetched.
 */
public abstract class PPCommonBaseAdapter<T> extends PPPagingBaseAdapter {

    /**
     * Row view types, so the ListView recycles item rows and the more row separately and never
     * passes the more row's TextView to setItemContent.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_MORE = 1;

    private final Context context;
    protected final LayoutInflater layoutInflater;
    protected final int rowLayoutId;
    private final List<T> items = new ArrayList<T>();
    /**
     * While false, the mutators skip notification; notifyDataSetChanged sets it back to true.
     */
    private boolean notifyOnChange = true;

    public PPCommonBaseAdapter(Context context, int rowLayoutId) {
        this.context = context;
        this.rowLayoutId = rowLayoutId;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Fills a row view (new or recycled) with the item at position.
     */
    protected abstract void setItemContent(int position, View view, T item);

    public Context getContext() {
        return context;
    }

    public void add(T item) {
        items.add(item);
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void insert(T item, int index) {
        // Throws IndexOutOfBoundsException for an index below zero or above the item count.
        items.add(index, item);
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void remove(T item) {
        // Removes only the first equal item, and notifies even when no item matched.
        items.remove(item);
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        if (notifyOnChange) notifyDataSetChanged();
    }

    public int getPosition(T item) {
        return items.indexOf(item);
    }

    /**
     * As in ArrayAdapter, a later notifyDataSetChanged turns automatic notification back on.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Turning notification off, adding three items and then calling this gives one refresh
        // instead of three.
        notifyOnChange = true;
    }

    /**
     * Redraws the rows, e.g. once an icon has been loaded.
     */
    public void requestInvalidate() {
        notifyDataSetChanged();
    }

    /**
     * Number of items, without the "more" row.
     */
    public int getItemCount() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        // Counts only the items, so a list showing just the more row is still empty.
        return items.isEmpty();
    }

    @Override
    public int getCount() {
        // Three items with a further page give a count of 4, and position 3 is the more row.
        return items.size() + (hasMore() ? 1 : 0);
    }

    @Override
    public T getItem(int position) {
        // The more row has no item, so it gives null.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_ITEM : TYPE_MORE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every position past the items is the more row.
        if (position >= items.size()) {
            return getMoreView(convertView, parent);
        }
        View view = convertView;
        // Because of the view types, a reused view was always inflated from rowLayoutId.
        if (view == null) {
            view = layoutInflater.inflate(rowLayoutId, parent, false);
        }
        setItemContent(position, view, items.get(position));
        return view;
    }

    private View getMoreView(View convertView, ViewGroup parent) {
        TextView more = (TextView) convertView;
        // The row is built in code on first use, and recycled more rows keep their click listener.
        if (more == null) {
            more = new TextView(context);
            int pad = context.getResources().getDimensionPixelSize(R.dimen.pp_more_row_padding);
            more.setPadding(pad, pad, pad, pad);
            more.setGravity(Gravity.CENTER);
            more.setTextColor(context.getResources().getColor(R.color.pp_more_row_text));
            more.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestMore();
                }
            });
        }
        // The text is reset on every bind, because moreLoading flips between requestMore and the
        // page's callback.
        more.setText(moreLoading ? R.string.pp_more_loading : R.string.pp_more);
        return more;
    }

    /**
     * Keeps the list as tall as all its rows, for lists placed inside a ScrollView.
     */
    public void setListViewHeightAutoChange(final ListView listView) {
        // Each call adds one more observer, and the rows are measured again after every change.
        registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                fitListViewHeight(listView);
            }

            @Override
            public void onInvalidated() {
                fitListViewHeight(listView);
            }
        });
        fitListViewHeight(listView);
    }

    void fitListViewHeight(ListView listView) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            return;
        }
        // Before layout the width is zero or less, so rows are measured with no width limit.
        int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
        int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        int count = getCount();
        for (int i = 0; i < count; i++) {
            // Rows are built fresh, without recycling, and filled through setItemContent; the more
            // row is included.
            View row = getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        if (count > 1) {
            // Dividers lie only between rows, so three rows of 40 px with a 1 px divider give 122
            // px before padding.
            height += listView.getDividerHeight() * (count - 1);
        }
        params.height = height + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }

    /**
     * Hides the view while the adapter holds no item and shows it otherwise.
     */
    public void addEmptyGoneView(final View view) {
        if (view == null) {
            return;
        }
        // Only onChanged is handled, so an invalidation leaves the visibility as it was.
        registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                view.setVisibility(isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        view.setVisibility(isEmpty() ? View.GONE : View.VISIBLE);
    }
}
