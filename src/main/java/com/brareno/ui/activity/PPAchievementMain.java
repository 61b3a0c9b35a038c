/*
 * Shows the achievements of the app whose id comes in the "APP_ID" intent extra, with a count and
 * point summary header for logged-in members. initContent sets up the list and its adapter, loads
 * three shared status icons, shows a join button only for anonymous logged-in members, and then
 * calls loadData. For a logged-in member, loadData sends one composite GET that carries both the
 * member's app info and the achievement list; otherwise it fetches the list alone. Both paths end
 * in showAchievements, which refills the adapter. A successful merge result runs initContent
 * again, which rebuilds the screen and reloads the data.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.MemberAchvSummary;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.YN;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPAchievementInfoNoHeader;
import com.brareno.ui.widget.image.PPAchvImage;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;

import java.util.List;
import java.util.Map;

public class PPAchievementMain extends PPWhiteLabelSupportingActivity {
	/**
	 * onActivityResult matches this code to know that the merge screen has returned.
	 */
	private static final int REQUEST_CODE_MERGE = 1123925;

	AchievementAdapter adapter;
	ListView listView;
	long appId;

	/**
	 * Each PPAchvImage receives these three icons, so they must be loaded before showAchievements
	 * builds items; initContent loads them before it calls loadData.
	 */
	BitmapDrawable defaultIcon;
	BitmapDrawable lockedIcon;
	BitmapDrawable doneIcon;

	@Override
	final int getContentLayoutId() {
		return R.layout.e;
	}

	@Override
	final PPDelegate.UIType getUiType() {
		return PPDelegate.UIType.ACHIEVEMENT;
	}

	@Override
	final boolean canExit() {
		return true;
	}

	@Override
	final void initContent() {
		setTitleText(getString(R.string.hj));
		// The launching intent must carry extras; if the APP_ID key is missing, getLong gives 0.
		appId = getIntent().getExtras().getLong("APP_ID");
		listView = (ListView) findViewById(R.id.ac);
		adapter = new AchievementAdapter(this,
				R.layout.aF);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// With change notification off, the adds in showAchievements do not each refresh the list;
		// showAchievements calls notifyDataSetChanged once after its loop.
		adapter.setNotifyOnChange(false);
		// The rows are only displayed, and the list is disabled.
		listView.setEnabled(false);
		defaultIcon = Utility.getDrawableFromResource(R.drawable.do_, getResources());
		lockedIcon = Utility.getDrawableFromResource(R.drawable.cy, getResources());
		doneIcon = Utility.getDrawableFromResource(R.drawable.dk, getResources());

		Button joinButton = (Button) findViewById(R.id.ad);
		// Clicking the join button starts the merge screen with the current nickname, and its
		// result comes back through onActivityResult under REQUEST_CODE_MERGE.
		if (setupViews()) {
			joinButton.setVisibility(View.VISIBLE);
			joinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIHelper.startMemberMerge(PPAchievementMain.this, REQUEST_CODE_MERGE, PPCore.getInstance().getLoginMember().getNickname());
				}
			});
		} else {
			joinButton.setVisibility(View.GONE);
		}

		loadData();
	}

	// true when the logged-in member is anonymous
	private static boolean setupViews() {
		return PPCore.getInstance().isLoggedIn() && PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y;
	}

	@Override
	protected final void loadData() {
		// Each success path calls hideLoading only after the rows are shown.
		showLoading();
		if (PPCore.getInstance().isLoggedIn()) {

			// The labels "achv_sum" and "achv_list" name the two sub-requests, and handleComposite
			// reads the results back by these same keys, so both sides must keep them equal.
			CompositeUrlRequest request = new CompositeUrlRequest(HttpMethod.GET);
			request.addReqItem(new CompositeReqItem("achv_sum", RequestFactory.MEMBER_APP_INFO, Util.newMap("app_id", appId, "member_id", "@self")));
			request.addReqItem(new CompositeReqItem("achv_list", RequestFactory.APP_ACHV_LIST_LOGIN, Util.newMap("app_id", appId)));

			PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter() {
				@Override
				public void onSuccess(Object result) {
					handleComposite((Map<String, CompositeRespItem>) result);
				}

				@Override
				public void onError(Throwable e) {
					handleError(e);
				}

				private void handleComposite(Map<String, CompositeRespItem> result) {
					PPAchievementInfoNoHeader header = (PPAchievementInfoNoHeader) findViewById(R.id.a);
					header.setVisibility(View.VISIBLE);

					// The summary result is cast to MemberAppInfo; when it has no summary, the
					// header is hidden instead of being filled.
					MemberAchvSummary summary = ((MemberAppInfo) result.get("achv_sum").getResultObject()).getAchvSummary();
					if (summary != null) {
						header.setCount(summary.getTotalCount(), summary.getAchievedCount());
						header.setPoint(summary.getTotalPoint(), summary.getEarnedPoint());
					} else {
						header.setVisibility(View.GONE);
					}

					List<Achievement> achievements = (List<Achievement>) result.get("achv_list").getResultObject();
					showAchievements(achievements);
					hideLoading();
				}
			}, request, null);
		} else {
			// Without a login, only the achievement list for appId is requested, and the summary
			// header is not touched.
			PPCore.getInstance().getAchievements(new ApiCallbackAdapter() {
				@Override
				public void onSuccess(Object result) {
					List<Achievement> achievements = (List<Achievement>) result;
					handleAchievements(achievements);
				}

				@Override
				public void onError(Throwable e) {
					hideLoading();
					handleError(e);
				}

				private void handleAchievements(List<Achievement> achievements) {
					showAchievements(achievements);
					hideLoading();
				}
			}, appId);
		}

	}

	/**
	 * Clearing before the adds means a reload after a merge replaces the rows instead of adding
	 * them twice. When the list ends up empty, for example with zero achievements, the list is
	 * hidden and view R.id.ab is shown in its place. Otherwise Utility.setListViewHeight resizes
	 * the list.
	 */
	private void showAchievements(List<Achievement> achievements) {
		adapter.clear();
		for (Achievement a : achievements) {
			AchvItem item = new AchvItem(a);
			adapter.add(item);
		}
		adapter.notifyDataSetChanged();
		if (adapter.isEmpty()) {
			listView.setVisibility(View.GONE);
			findViewById(R.id.ab).setVisibility(View.VISIBLE);
		} else {
			Utility.setListViewHeight(listView, true);
		}
	}

	/**
	 * Each item builds its image once, so an icon that has loaded stays with the item across
	 * getView calls.
	 */
	class AchvItem {
		Achievement achievement;
		PPImage image;

		boolean selected;

		AchvItem(Achievement achievement) {
			this.achievement = achievement;
			this.image = new PPAchvImage(doneIcon, lockedIcon, defaultIcon, achievement);
		}
	}

	private class AchievementAdapter extends ArrayAdapter<AchvItem> {

		public AchievementAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Tag tag;
			if (convertView == null) {
				LayoutInflater li = LayoutInflater.from(getApplicationContext());
				convertView = li.inflate(R.layout.aF, parent, false);
				tag = new Tag(convertView);
				convertView.setTag(tag);
			} else {
				tag = (Tag) convertView.getTag();
			}
			AchvItem item = getItem(position);
			if (item != null) {
				tag.titleView.setText(item.achievement.getTitle());
				tag.descView.setText(item.achievement.getDesc());
				tag.pointView.setText(getString(R.string.j, item.achievement.getPoint()));
				tag.iconView.setBackgroundDrawable(item.image.getIcon(new PPImageCallback() {
					@Override
					public void onImageLoaded(BitmapDrawable drawable) {
						notifyDataSetInvalidated();
					}
				}));
				// Both branches set the check mark and the point colour, so a recycled row never
				// keeps the state of the row it showed before. DONE shows the check; any other
				// status hides it.
				if (item.achievement.getStatus() == Achievement.Status.DONE) {
					tag.checkView.setVisibility(View.VISIBLE);
					tag.pointView.setTextColor(getResources().getColor(R.color.W));
				} else {
					tag.checkView.setVisibility(View.GONE);
					tag.pointView.setTextColor(getResources().getColor(R.color.ab));
				}
			}
			// The icon follows the pressed state of its row.
			tag.iconView.setPressed(convertView.isPressed());
			return convertView;
		}

	}

	/**
	 * Looks up the child views once for each inflated row; the holder is stored as the row's tag.
	 */
	class Tag {
		final ImageView iconView;
		final TextView titleView;
		final TextView descView;
		final TextView pointView;
		final ImageView checkView;

		Tag(View view) {
			iconView = (ImageView) view.findViewById(R.id.dz);
			titleView = (TextView) view.findViewById(R.id.eT);
			descView = (TextView) view.findViewById(R.id.bs);
			pointView = (TextView) view.findViewById(R.id.fj);
			checkView = (ImageView) view.findViewById(R.id.R);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After a successful merge, the nickname view is updated if it exists, and any exception
		// from that is ignored. initContent then reads the intent again, builds a new adapter and
		// reloads the data. Any other result goes to the superclass.
		if (requestCode == REQUEST_CODE_MERGE && resultCode == RESULT_OK) {
			TextView nicknameView = (TextView) findViewById(R.id.gs);
			if (nicknameView != null) {
				try {
					getApplicationContext();
					nicknameView.setText(UIHelper.getNicknameForDisplay());
				} catch (Exception ignored) {
				}
			}
			initContent();
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
