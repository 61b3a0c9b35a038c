/*
 * Shows a two-row menu whose second row carries a message count fetched from the server.
 * setupViews builds the adapter and list, then calls loadData, which sends a composite GET
 * request. Its callback stores the count in messageCount and calls refreshList, which rebuilds
 * both rows and the click handler. On return from a child screen, the result code decides whether
 * to only broadcast a badge update or to reload the count and then broadcast.
 */
package com.brareno.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPCommonAdapter;
import com.brareno.ui.widget.PPLinkItem;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPStaticImage;

import java.util.Map;

public class PPMainFriend extends PPMainActivity {
	/**
	 * Set only by the loadData callback; it stays zero until the first response, and zero hides
	 * the count suffix in the second row.
	 */
	private int messageCount = 0;

	PPCommonAdapter<PPLinkItem> adapter;
	RoundedRectListView listView;

	final String friendCountKey = "cnt_friend";
	final String messageCountKey = "cnt_message";

	@Override
	final void setupViews() {
		adapter = new PPCommonAdapter<PPLinkItem>(this);
		listView = (RoundedRectListView) findViewById(R.id.fS);
		listView.setAdapter(adapter);
		adapter.setListViewHeightAutoChange(listView);

		loadData();
	}

	@Override
	final int getContentLayoutId() {
		return R.layout.an;
	}

	@Override
	protected final void loadData() {
		CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);

		// This key must equal the one read back in handleResponse, because the composite response
		// map is keyed by it.
		req.addReqItem(new CompositeReqItem(messageCountKey, RequestFactory.MSG_COUNT,
				Util.newMap("friend_id", "@all")));

		ApiCallbackAdapter callback = new ApiCallbackAdapter() {

			@Override
			public void onSuccess(Object retObj) {
				@SuppressWarnings("unchecked")
				Map<String, CompositeRespItem> map = (Map<String, CompositeRespItem>) retObj;
				handleResponse(map);
			}

			@Override
			public void onError(Throwable e) {
				handleError(e);
			}

			private void handleResponse(Map<String, CompositeRespItem> map) {
				messageCount = (Integer) map.get(messageCountKey).getResultObject();

				refreshList();
				onLoaded();
			}
		};

		PPCore.getInstance().executeCompositeReq(callback, req, null);
	}

	private void refreshList() {
		adapter.clear();

		adapter.add(new PPLinkItem(new PPStaticImage(Utility.getDrawableFromResource(
				R.drawable.cF, getResources())), getString(R.string.bQ)));
		// Example: with messageCount 3 the label is string dj followed by string cx formatted with
		// 3; with 0 or less only dj is shown.
		adapter.add(new PPLinkItem(new PPStaticImage(Utility.getDrawableFromResource(
				R.drawable.cJ, getResources())), new StringBuilder().append(getString(R.string.dj))
				.append(messageCount > 0 ? getString(R.string.cx, messageCount) : "").toString()));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				// Positions follow the order of the two add calls above: 0 opens PPFriendsFriends
				// and 1 opens PPMessageMain.
				switch (position) {
				case 0:
					intent = new Intent(getApplicationContext(), PPFriendsFriends.class);
					break;
				case 1:
					intent = new Intent(getApplicationContext(), PPMessageMain.class);
					break;
				default:
					break;
				}
				startActivityForResult(intent, 1123777);
			}
		});

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1123888 still sends the badge broadcast, even though it returns below without
		// reloading.
		if (resultCode == 1123888) {
			sendBadgeUpdate();
		}
		// these two result codes need no reload
		if (resultCode == 1123899)
			return;
		if (resultCode == 1123888) {
			return;
		}
		// Only result codes other than the two above reach here; anything thrown while starting
		// the reload goes to handleError.
		try {
			loadData();
			sendBadgeUpdate();
		} catch (Throwable e) {
			handleError(e);
		}
	}

	private void sendBadgeUpdate() {
		// The broadcast carries no extras, so receivers only learn that badge state may have
		// changed.
		Intent broadcastIntent = new Intent("com.brareno.bc.badge.update");
		getApplicationContext().sendBroadcast(broadcastIntent);
	}

}
