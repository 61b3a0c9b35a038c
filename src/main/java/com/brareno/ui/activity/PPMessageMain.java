/*
 * Lists the friends the user has message activity with, fetched page by page through
 * PPCore.listMsgFrnds and shown in a RoundedRectListView. initContent sets the title, builds the
 * adapter and list wiring in setupViews, then starts the first load, so the adapter exists before
 * the load callback adds rows to it. Each row shows an icon that may arrive later, a title, a date
 * with the recent app title, and a new-message badge. Tapping a row clears its new-message flag in
 * memory and opens PPMessageList for that member, while an adapter observer shows or hides an
 * empty-state view.
 */
package com.brareno.ui.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Friend;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.YN;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonBaseAdapter;
import com.brareno.ui.widget.PPFriendItem;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;

import java.util.List;

public class PPMessageMain extends PPTitleActivity {

	RoundedRectListView listView;
	PPCommonBaseAdapter<PPFriendItem> adapter;
	/**
	 * Holds only the latest first-page result; later pages go straight into the adapter and are
	 * not added here.
	 */
	PagingList<Friend> friendList;

	/**
	 * Handed to every PPFriendItem built in loadData, both for the first page and for each page
	 * appended later.
	 */
	BitmapDrawable defaultIcon;
	BitmapDrawable fallbackIcon;

	@Override
	final int getContentLayoutId() {
		return R.layout.au;
	}

	@Override
	final void initContent() {
		setTitleText(getString(R.string.dj));

		listView = (RoundedRectListView) findViewById(R.id.eM);
		setupViews();
		loadData();

		defaultIcon = Utility.getDrawableFromResource(R.drawable.dn, super.getResources());
		fallbackIcon = Utility.getDrawableFromResource(R.drawable.eP, super.getResources());
	}

	private void setupViews() {
		adapter = new PPCommonBaseAdapter<PPFriendItem>(getApplicationContext(), R.layout.aU) {
			// Caches a row's child views in the view's tag, so a reused row view runs findViewById
			// once rather than on every bind.
			final class Tag {
				final ImageView iconView;
				final ImageView backgroundView;
				final TextView titleView;
				final TextView timeView;
				final ImageView newMsgBadge;

				Tag(View view) {
					iconView = (ImageView) view.findViewById(R.id.dj);
					backgroundView = (ImageView) view.findViewById(R.id.dF);
					titleView = (TextView) view.findViewById(R.id.eT);
					timeView = (TextView) view.findViewById(R.id.dJ);
					newMsgBadge = (ImageView) view.findViewById(R.id.eN);
				}
			}

			private void bindView(View view, final PPFriendItem item) {
				Tag tag = (Tag) view.getTag();
				if (tag == null) {
					tag = new Tag(view);
					view.setTag(tag);
				}

				// Reset on every bind because row views are reused and would otherwise keep the
				// previous row's image.
				tag.iconView.setImageResource(R.drawable.de);
				final PPImage icon = item.getIcon();
				final ImageView background = tag.backgroundView;
				// getIcon supplies a drawable to show now; when loading finishes, the callback
				// swaps in the loaded image and invalidates the whole adapter so the list redraws.
				background.setBackgroundDrawable(icon.getIcon(new PPImageCallback() {
					public void onImageLoaded(BitmapDrawable result) {
						background.setBackgroundDrawable(result);
						notifyDataSetInvalidated();
					}
				}));
				tag.titleView.setText(item.getTopString());
				Utility.setFormattedText(tag.timeView, Utility.formatDate(item.getFrnd().getLastMsgDt()), item.getFrnd().getRecentAppTitle());
				// The badge shows only when the flag equals YN.Y; any other value, null included,
				// hides it.
				if (item.getFrnd().getNewMsgYn() == YN.Y)
					tag.newMsgBadge.setVisibility(View.VISIBLE);
				else
					tag.newMsgBadge.setVisibility(View.GONE);
			}

			@Override
			protected void setItemContent(int position, View view, PPFriendItem item) {
				bindView(view, item);
			}
		};
		listView.setAdapter(adapter);
		adapter.setListViewHeightAutoChange(listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The flag is cleared on the in-memory Friend before the new screen opens, and the
				// invalidation redraws the list so the badge disappears.
				adapter.getItem(position).getFrnd().setNewMsgYn(YN.N);
				adapter.notifyDataSetInvalidated();
				Intent i = new Intent(getApplicationContext(), PPMessageList.class);
				i.putExtra("MEMBER_ID", adapter.getItem(position).getFrnd().getMemberId());
				i.putExtra("MEMBER_NAME", adapter.getItem(position).getFrnd().getNickname());
				startActivityForResult(i, 1123777);
			}
		});

		// Fires on notifyDataSetChanged but not on notifyDataSetInvalidated, which calls
		// onInvalidated instead, so the empty view is rechecked after each load, not after a
		// click.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (adapter.isEmpty()) {
					findViewById(R.id.cV).setVisibility(View.VISIBLE);
					return;
				}

				findViewById(R.id.cV).setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected final void loadData() {
        showLoading();
        PPCore.getInstance().listMsgFrnds(new ApiCallbackAdapter() {
            private void showFriends(PagingList<Friend> friendList) {
                // Clearing first makes a repeated loadData replace the rows instead of appending a
                // second copy.
                adapter.clear();
                PPMessageMain.this.friendList = friendList;
                for (Friend frnd : PPMessageMain.this.friendList.getList())
                    adapter.add(new PPFriendItem(frnd, defaultIcon, fallbackIcon));
                adapter.setPagingParam(PPMessageMain.this.friendList.nextPageParam());
                // The adapter calls onMore with the next page's parameter, and each response is
                // appended through addItem.
                adapter.setOnMoreListener(new OnMoreListener() {
                    @Override
                    public void onMore(PagingParam p) {
                        PPCore.getInstance().listMsgFrnds(adapter.new MoreApiCallback<Friend>() {
                            public void addItem(List<Friend> list) {
                                for (Friend frnd : list)
                                    adapter.add(new PPFriendItem(frnd, defaultIcon, fallbackIcon));
                            }
                        }, p);
                    }
                });
                adapter.notifyDataSetChanged();
                hideLoading();
            }

            public void onError(Throwable error) {
                PPMessageMain.this.handleError(error);
            }

            public void onSuccess(Object result) {
                // Unchecked cast: a result that is not a PagingList throws ClassCastException
                // here, and hideLoading is then never reached.
                showFriends((PagingList<Friend>) result);
            }
        }, new PagingParam(0L));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setResult(RESULT_OK);
	}
}
