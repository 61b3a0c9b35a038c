/*
 * Shows a page of notices fetched from PPCore as rows that open and close on tap, and fetches
 * later pages through the adapter's more-listener. loadData requests page 0, and showNotices fills
 * NoticeAdapter with NoticeItem wrappers. When an item's expanded flag is false, the adapter shows
 * its content, and the flag starts true, so every row starts closed. A tap flips the flag, closes
 * the previously selected item and notifies the adapter. Through the observer registered in
 * initContent, that notification calls setupViews, which sets the list height to the row count
 * times a fixed row height plus the measured height of the open content.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Notice;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonBaseAdapter;
import com.brareno.ui.widget.PPCommonBaseItem;
import com.brareno.ui.widget.image.PPImage;

import java.util.HashMap;
import java.util.List;

/**
 * The Activity to display notice list
 * 
 */
public class PPNoticeList extends PPTitleActivity {

	/** {@inheritDoc} */
	@Override
	final int getContentLayoutId() {
		return R.layout.ax;
	}

	/** {@inheritDoc} */
	@Override
	final void initContent() {
		setTitleText(getString(R.string.eA));
		listView = (ListView) findViewById(R.id.eo);
		adapter = new NoticeAdapter(this);
		listView.setAdapter(adapter);
		// Every data change resizes the list through setupViews, because the list height is set by
		// hand, not by its content.
		adapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				setupViews();
			}
		});

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		scrollView = (ScrollView) findViewById(R.id.ec);
		contentLayout = (LinearLayout) findViewById(R.id.gm);
		// Runs after the adapter and views are assigned, since showNotices and setupViews use
		// them.
		loadData();
	}

	/**
	 * Interface for common type of notice list.
	 * 
	 */
	interface PPNoticeItem extends PPCommonBaseItem {
		CharSequence getContent();

		/**
		 * Returns the value just stored; the adapter hides the content while this flag is true.
		 */
		boolean setExpanded(boolean b);

		boolean isExpanded();
	}

	/**
	 * Implementation of {@link PPNoticeItem} to display notice list.
	 * 
	 */
	static class NoticeItem implements PPNoticeItem {
		final Notice notice;
		final String formattedDate;
		/**
		 * Starts as true, which the adapter treats as closed with the content view GONE.
		 */
		boolean expanded = true;

		public NoticeItem(Notice notice) {
			this.notice = notice;
			// The date is formatted once here, so getBottomString returns the same text on every
			// bind.
			formattedDate = Utility.formatRelativeDate(notice.getUpdDt());
		}

		@Override
		public final CharSequence getContent() {
			return notice.getContent();
		}

		@Override
		public final boolean setExpanded(boolean expanded) {
			this.expanded = expanded;
			return this.expanded;
		}

		@Override
		public final boolean isExpanded() {
			return expanded;
		}

		@Override
		public PPImage getIcon() {
			// Returns no icon; the notice row layout is bound without one.
			return null;
		}

		@Override
		public CharSequence getTopString() {
			return notice.getTitle();
		}

		@Override
		public CharSequence getBottomString(Context context) {
			return formattedDate;
		}
	}

	class NoticeAdapter extends PPCommonBaseAdapter {

		public NoticeAdapter(Context context) {
			// Backgrounds are built once per adapter, so each bind only picks prebuilt drawables
			// by BgType.
			super(context, R.layout.aY);
			buildBackgrounds();
		}

		/**
		 * Backgrounds shown while an item is pressed or opened.
		 */
		HashMap<BgType, Drawable> pressedBackgrounds = new HashMap<BgType, Drawable>();

		/**
		 * Backgrounds shown while an item is not pressed.
		 */
		HashMap<BgType, Drawable> normalBackgrounds = new HashMap<BgType, Drawable>();

		/**
		 * Builds the same state list that the bind methods build inline: a fixed pressed colour
		 * when disabled, or pressed and unpressed colours otherwise.
		 */
		private StateListDrawable createStateDrawable(BgType type, boolean disabled) {
			StateListDrawable stateDrawable = new StateListDrawable();
			if (!disabled) {
				stateDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedBackgrounds.get(type));
				stateDrawable.addState(new int[] { -android.R.attr.state_pressed }, normalBackgrounds.get(type));
			} else
				stateDrawable.addState(new int[] { android.R.attr.state_enabled }, pressedBackgrounds.get(type));
			return stateDrawable;
		}

		private void buildBackgrounds() {
			pressedBackgrounds = new HashMap<BgType, Drawable>();
			normalBackgrounds = new HashMap<BgType, Drawable>();

			// One corner radius from resources is shared by all four BgType shapes.
			int radius = getResources().getDimensionPixelSize(R.dimen.W);

			for (BgType type : BgType.values()) {
				float[] radii = createCornerRadii(type, radius);
				int[] insets = createInsets(type);
				// normal and selected share one RoundRectShape and differ only in paint colour.
				RoundRectShape rs = new RoundRectShape(radii, null, null);
				ShapeDrawable normal = new ShapeDrawable(rs);
				normal.getPaint().setColor(getResources().getColor(R.color.Q)); //normal

				ShapeDrawable selected = new ShapeDrawable(rs);
				selected.getPaint().setColor(getResources().getColor(R.color.R));

				// Insets follow InsetDrawable order of left, top, right, bottom, so rows in the
				// middle keep 1px side borders and no top or bottom gap.
				normalBackgrounds.put(type, new InsetDrawable(normal, insets[0], insets[1], insets[2], insets[3]));
				pressedBackgrounds.put(type, new InsetDrawable(selected, insets[0], insets[1], insets[2], insets[3]));

			}
		}

		/**
		 * Binds a row the same way as setItemContent, step for step.
		 */
		private void applyItemContent(int position, View view, final PPNoticeItem item) {
			final TextView topTv = (TextView) view.findViewById(R.id.fJ);
			if (topTv != null)
				topTv.setText(item.getTopString());

			TextView bottomTv = (TextView) view.findViewById(R.id.fI);
			if (bottomTv != null && item.getBottomString(getContext()) != null)
				bottomTv.setText(item.getBottomString(getContext()));
			TextView contentTv = (TextView) view.findViewById(R.id.fG);
			if (contentTv != null) {
				CharSequence content = item.getContent();
				if (content != null) {
					contentTv.setText(content);
				}
				if (item.isExpanded()) {
					contentTv.setVisibility(View.GONE);
				} else { //post runnable
					contentTv.setVisibility(View.VISIBLE);
					expandedView = contentTv;
					expandedView.post(new Runnable() {
						@Override
						public void run() {
							int oldH = expandedHeight;
							expandedHeight = expandedView.getMeasuredHeight();
							if (oldH != expandedHeight)
								setupViews();
							int dy = ((View) expandedView.getParent()).getTop() - scrollView.getScrollY();

							if (dy < 0) {
								scrollView.scrollBy(0, dy - 50);
							}
						}
					});
				}
			}
			View expandMark = view.findViewById(R.id.fH);
			View unExpandedMark = view.findViewById(R.id.fK);
			if (item.isExpanded()) // show unexpended
			{
				expandMark.setVisibility(View.VISIBLE);
				unExpandedMark.setVisibility(View.GONE);
			} else {
				expandMark.setVisibility(View.GONE);
				unExpandedMark.setVisibility(View.VISIBLE);
			}

			view.setClickable(true);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					item.setExpanded(!item.isExpanded());
					if (item == selectedItem)
						expandedHeight = 0; // reset selected item view height
					if (selectedItem != null && selectedItem != item) // fold the
																		// selected
																		// item
						selectedItem.setExpanded(true);
					selectedItem = item;
					adapter.notifyDataSetChanged();
				}
			});

			final boolean disabled = !item.isExpanded();
			BgType type;
			if (position == 0 && adapter.getCount() == 1)
				type = BgType.BOTH;
			else if (position == 0)
				type = BgType.TOP;
			else if (position == adapter.getCount() - 1)
				type = BgType.BOTTOM;
			else
				type = BgType.NONE;

			StateListDrawable stateListDrawable = new StateListDrawable();
			{
				if (disabled)
					stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, pressedBackgrounds.get(type));
				else {
					stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedBackgrounds.get(type));
					stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, normalBackgrounds.get(type));
				}
			}
			view.setBackgroundDrawable(stateListDrawable);

		}

		/**
		 * Picks the background by the row's place in the list, as the bind methods do, and applies
		 * the pressed colour for every enabled state when disabled is true.
		 */
		private void applyBackground(int position, View view, final boolean disabled) {
			BgType type;
			if (position == 0 && adapter.getCount() == 1)
				type = BgType.BOTH;
			else if (position == 0)
				type = BgType.TOP;
			else if (position == adapter.getCount() - 1)
				type = BgType.BOTTOM;
			else
				type = BgType.NONE;

			StateListDrawable stateListDrawable = new StateListDrawable();
			{
				if (disabled)
					stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, pressedBackgrounds.get(type));
				else {
					stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedBackgrounds.get(type));
					stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, normalBackgrounds.get(type));
				}
			}
			view.setBackgroundDrawable(stateListDrawable);
		}

		/**
		 * RoundRectShape reads eight values as x and y radius pairs for top-left, top-right,
		 * bottom-right and bottom-left.
		 */
		private float[] createCornerRadii(BgType type, int corner) {
			float radii[];

			switch (type) {
			case BOTH:
				radii = new float[] { corner, corner, corner, corner, corner, corner, corner, corner };
				break;
			case TOP: // rounded corners at top
				// Only the first two corners get the radius, so the top row is rounded above and
				// square where it meets the next row.
				radii = new float[] { corner, corner, corner, corner, 0, 0, 0, 0 };
				break;
			case BOTTOM:
				radii = new float[] { 0, 0, 0, 0, corner, corner, corner, corner };
				break;
			default:
				radii = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
				break;
			}
			return radii;
		}

		/**
		 * A side without an inset lets adjacent rows meet without a gap; for example, TOP leaves
		 * out the bottom inset and BOTTOM leaves out the top one.
		 */
		private int[] createInsets(BgType type) {
			int insets[];
			switch (type) {
			case BOTH:
				insets = new int[] { 1, 1, 1, 1 };
				break;
			case TOP:
				insets = new int[] { 1, 1, 1, 0 };
				break;
			case BOTTOM:
				insets = new int[] { 1, 0, 1, 1 };
				break;
			default:
				insets = new int[] { 1, 0, 1, 0 };
				break;
			}
			return insets;
		}

		@Override
		protected void setItemContent(int position, View view, Object obj) {
			// Called for each row the list binds, including rebinds after notifyDataSetChanged, so
			// any visibility or listener set here replaces what the recycled view had.
			final PPNoticeItem item = (PPNoticeItem) obj;
			final TextView topTv = (TextView) view.findViewById(R.id.fJ);
			if (topTv != null)
				topTv.setText(item.getTopString());

			TextView bottomTv = (TextView) view.findViewById(R.id.fI);
			if (bottomTv != null && item.getBottomString(getContext()) != null)
				bottomTv.setText(item.getBottomString(getContext()));
			TextView contentTv = (TextView) view.findViewById(R.id.fG);
			if (contentTv != null) {
				CharSequence content = item.getContent();
				if (content != null) {
					contentTv.setText(content);
				}
				// A true flag means closed: the content is hidden and the expand mark is shown.
				if (item.isExpanded()) {
					contentTv.setVisibility(View.GONE);
				} else { //post runnable
					contentTv.setVisibility(View.VISIBLE);
					// Keeps the open content view in a shared field so the posted runnable can
					// measure it after layout, when its measured height is known.
					expandedView = contentTv;
					expandedView.post(new Runnable() {
						@Override
						public void run() {
							// A changed measured height resizes the list once. An unchanged height
							// skips setupViews, so the rebinding that follows it cannot loop.
							int oldH = expandedHeight;
							expandedHeight = expandedView.getMeasuredHeight();
							if (oldH != expandedHeight)
								setupViews();
							// If the row top lies above the current scroll position, scrolls up
							// past it by 50 extra px; for example, top 200 and scrollY 300 give dy
							// -100 and a scroll of -150.
							int dy = ((View) expandedView.getParent()).getTop() - scrollView.getScrollY();

							if (dy < 0) {
								scrollView.scrollBy(0, dy - 50);
							}
						}
					});
				}
			}
			View expandMark = view.findViewById(R.id.fH);
			View unExpandedMark = view.findViewById(R.id.fK);
			if (item.isExpanded()) // show unexpended
			{
				expandMark.setVisibility(View.VISIBLE);
				unExpandedMark.setVisibility(View.GONE);
			} else {
				expandMark.setVisibility(View.GONE);
				unExpandedMark.setVisibility(View.VISIBLE);
			}

			view.setClickable(true);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Toggling first means a tap on the open item closes it and a tap on a closed
					// one opens it.
					item.setExpanded(!item.isExpanded());
					if (item == selectedItem)
						expandedHeight = 0; // reset selected item view height
					// Setting the flag to true closes the previously selected row, so at most one
					// row stays open.
					if (selectedItem != null && selectedItem != item) // fold the
																		// selected
																		// item
						selectedItem.setExpanded(true);
					selectedItem = item;
					// The notification rebinds every row and, through the observer, resizes the
					// list.
					adapter.notifyDataSetChanged();
				}
			});

			// disabled is true while the row is open, so the open row keeps the pressed colour
			// with no press feedback.
			final boolean disabled = !item.isExpanded();
			BgType type;
			// With one item, position 0 gets BOTH. Otherwise the first row is TOP, the last is
			// BOTTOM and the rows between are NONE.
			if (position == 0 && adapter.getCount() == 1)
				type = BgType.BOTH;
			else if (position == 0)
				type = BgType.TOP;
			else if (position == adapter.getCount() - 1)
				type = BgType.BOTTOM;
			else
				type = BgType.NONE;

			StateListDrawable stateListDrawable = new StateListDrawable();
			{
				if (disabled)
					stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, pressedBackgrounds.get(type));
				else {
					stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedBackgrounds.get(type));
					stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, normalBackgrounds.get(type));
				}
			}
			view.setBackgroundDrawable(stateListDrawable);

		}
	}

	/**
	 * Picks which corners are rounded and which sides are inset for a row's background.
	 */
	enum BgType {
		TOP, NONE, BOTH, BOTTOM;
	}

	NoticeAdapter adapter;
	ListView listView;
	ScrollView scrollView;
	LinearLayout contentLayout;
	/**
	 * The item tapped most recently, which is closed when another row is tapped.
	 */
	PPNoticeItem selectedItem = null;
	/**
	 * Measured height of the open content in px, added by setupViews to the list height; a tap on
	 * the selected item sets it to 0.
	 */
	int expandedHeight = 0;
	/**
	 * Content view of the row bound open most recently, read by the posted measuring runnable.
	 */
	View expandedView = null;
	PPNoticeItem lastItem = null;

	/**
	 * Load the notices.
	 */
	@Override
	protected final void loadData() {
		// Requests the first page; the callback replaces the adapter content or shows the error.
		PPCore.getInstance().listNotices(new ApiCallbackAdapter() {
			private void showNotices(PagingList<Notice> notices) {
				PPNoticeList.this.showNotices(notices);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object object) {
				// Assumes the success object is a PagingList of Notice; a different type would
				// throw ClassCastException here.
				PagingList<Notice> notices = (PagingList<Notice>) object;
				PPNoticeList.this.showNotices(notices);
			}

			@Override
			public void onError(Throwable ex) {
				PPNoticeList.this.showError(ex);
			}

		}, new PagingParam(0L));
	}

	final void showNotices(PagingList<Notice> notices) {
		// Clears the old items first, so a reload replaces the list.
		adapter.clear();
		adapter.setNotifyOnChange(false);
		for (Notice notice : notices.getList()) {
			NoticeItem item = new NoticeItem(notice);
			adapter.add(item);
		}
		// Stores the next page parameter so the adapter can pass it to onMore when more rows are
		// needed.
		adapter.setPagingParam(notices.nextPageParam());
		adapter.setOnMoreListener(new OnMoreListener() {
			@Override
			public void onMore(final PagingParam pagingParam) {
				// Each later page is appended through the adapter's MoreApiCallback, wrapping each
				// Notice as a closed NoticeItem.
				PPCore.getInstance().listNotices((adapter.new MoreApiCallback<Notice>() {
					@Override
					public void addItem(List<Notice> items) {
						for (Notice notice : items) {
							adapter.add(new NoticeItem(notice));
						}
					}
				}), pagingParam);
			}
		});
		// A single notification after the loop refreshes the rows and resizes the list through the
		// observer.
		adapter.notifyDataSetChanged();
		hideLoading();
	}

	/**
	 * Resize the list to fit its items and the opened notice content.
	 */
	public final void setupViews() {
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Assumes each row has the fixed height given by the dimension resource.
		int childHeight = (int) (getResources().getDimensionPixelSize(R.dimen.aB) * adapter.getCount());
		// For example, a 60px row, 5 items and a 1px divider give 300 + 5 + expandedHeight.
		params.height = childHeight + listView.getDividerHeight() * adapter.getCount() + expandedHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
