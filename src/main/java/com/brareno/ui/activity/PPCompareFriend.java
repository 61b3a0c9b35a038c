/*
 * Shows how the logged-in member compares with one friend in one app: profile images, nicknames,
 * leaderboard ranks, achievement counts and points, and a list of achievements. initContent reads
 * the member and app from the launching intent, sets up the views and calls loadCompareData. That
 * sends one composite GET for the app info, the friend comparison and the top leaderboard menus.
 * On success the app's achievement and leaderboard flags are stored first, because bindCompare and
 * updateCompareStatus both read them to choose which sections to show and which summary to build.
 * The summary is kept in compareSummary and handed to PPMessageList by the message button.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.FriendCompare;
import com.brareno.core.internal.model.FriendCompare.AchievementCompare;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.YN;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPCommonBaseAdapter;
import com.brareno.ui.widget.PPTitle;
import com.brareno.ui.widget.image.PPAchvImage;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.List;
import java.util.Map;

/**
 * Final view of comparison.
 */
public class PPCompareFriend extends PPTitleActivity {

	ImageView winIcon;
	ImageView loseIcon;
	TextView menuNameText;
	Button messageButton;

	BitmapDrawable defaultAchvIcon;
	BitmapDrawable doneAchvIcon;
	BitmapDrawable pendingAchvIcon;
	AchvCompareAdapter achvAdapter;
	ListView achvListView;
	LayoutInflater inflater;

	long memberId;
	String memberName;
	long appId;
	String appTitle;
	/**
	 * Both flags stay false until a response arrives; onSuccess sets them from the app info before
	 * anything is bound.
	 */
	private boolean achvEnabled = false;
	private boolean leaderboardEnabled = false;
	BitmapDrawable loadingProfileIcon = null;
	BitmapDrawable errorProfileIcon = null;

	/**
	 * Stays empty until updateCompareStatus runs, so tapping the message button before the first
	 * response sends an empty summary.
	 */
	String compareSummary = "";

	@Override
	final int getContentLayoutId() {
		return R.layout.h;
	}

	@Override
	final void initContent() {

		loadingProfileIcon = Utility.getDrawableFromResource(R.drawable.dm, getResources());
		errorProfileIcon = Utility.getDrawableFromResource(R.drawable.eO, getResources());

		memberId = getIntent().getExtras().getLong("MEMBER_ID");
		memberName = getIntent().getExtras().getString("MEMBER_NAME");
		PPTitle titleView = (PPTitle) findViewById(R.id.gl);
		titleView.setText(memberName);
		// appId must be set before isTapSonic is first called a few lines down, since that check
		// depends on it.
		appId = getIntent().getExtras().getLong("APP_ID");
		appTitle = getIntent().getExtras().getString("APP_TITLE");

		winIcon = (ImageView) findViewById(R.id.aW);
		loseIcon = (ImageView) findViewById(R.id.aU);
		// Both icons start hidden; updateCompareStatus shows at most one of them once the
		// comparison arrives.
		winIcon.setVisibility(View.GONE);
		loseIcon.setVisibility(View.GONE);

		menuNameText = (TextView) findViewById(R.id.bj);
		// On TapSonic the menu name is never shown, and onSuccess skips the lb_menus result to
		// match.
		if (isTapSonic()) {
			menuNameText.setVisibility(View.GONE);
		}

		achvListView = (ListView) findViewById(R.id.aK);
		achvAdapter = new AchvCompareAdapter(getApplicationContext());
		// The header is added before setAdapter, which ListView requires on older Android
		// versions.
		achvListView.addHeaderView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.g, null));
		achvListView.setAdapter(achvAdapter);
		achvAdapter.setListViewHeightAutoChange(achvListView);

		messageButton = (Button) findViewById(R.id.bf);
		messageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the friend's id and name, the current compareSummary as "ETC" and the app
				// id; 1123777 is only the request code for the result.
				Intent intent = new Intent(PPCompareFriend.this, PPMessageList.class);
				intent.putExtra("MEMBER_ID", memberId);
				intent.putExtra("MEMBER_NAME", memberName);
				intent.putExtra("ETC", compareSummary);
				intent.putExtra("APP_ID", appId);
				startActivityForResult(intent, 1123777);
			}
		});

		// The logged-in member's own image, sized to a square of dimen K; getIcon's return value
		// is the background at once, and the callback swaps in the loaded bitmap later.
		final ImageView profileIcon = (ImageView) findViewById(R.id.aV);
		int size = getResources().getDimensionPixelSize(R.dimen.K);
		PPUrlImage image = new PPUrlImage(loadingProfileIcon, errorProfileIcon, PPCore.getInstance().getLoginMember()
				.getProfileImgUrl()).setCustomImageCoord(new int[] { size, size });
		profileIcon.setBackgroundDrawable(image.getIcon(new PPImageCallback() {
			@Override
			public void onImageLoaded(BitmapDrawable icon) {
				profileIcon.setBackgroundDrawable(icon);
			}
		}));

		// These three icons are set before loadCompareData, so every AchvCompareItem built from
		// the response gets non-null icons.
		defaultAchvIcon = Utility.getDrawableFromResource(R.drawable.do_, getResources());
		doneAchvIcon = Utility.getDrawableFromResource(R.drawable.cy, getResources());
		pendingAchvIcon = Utility.getDrawableFromResource(R.drawable.di, getResources());

		loadCompareData(memberId);
	}

	@Override
	final protected void loadData() {
		showLoading();
		loadCompareData(memberId);
	}

	private void loadCompareData(long friendId) {
		// Shared by the appinfo item and the leaderboard menu item; both use "@self" as member_id,
		// while the friend item below sends friendId instead.
		Map<String, Object> param = Util.newMap("app_id", appId //
				, "member_id", "@self" //
				, "device_cd", "ANDROID");
		CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);
		req.addReqItem(new CompositeReqItem("appinfo", RequestFactory.APP_INFO, param));
		req.addReqItem(new CompositeReqItem("friend", RequestFactory.APP_COMPARE_FRND, //
				Util.newMap("member_id", friendId, "app_id", appId)));

		// Page 0 paging keys are merged with param; putAll lets param's values win on any shared
		// key, and menu_id asks for the top menu.
		PagingParam pageParam = new PagingParam(0L);
		Map<String, Object> pp = pageParam.toMap();
		pp.putAll(param);
		pp.put("menu_id", "@top");
		req.addReqItem(new CompositeReqItem("lb_menus", RequestFactory.APP_LB_LIST, pp));

		// The response map is keyed by the names given to each CompositeReqItem: "appinfo",
		// "friend" and "lb_menus".
		PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter() {

			// Uses the first menu marked default; if none is, the text is left unchanged.
			private void setDefaultMenu(List<LeaderboardMenu> menuList) {
				for (LeaderboardMenu x : menuList) {
					if (x.isDefault()) {
						menuNameText.setText(x.getMenuName());
						break;
					}
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object obj) {

				Map<String, CompositeRespItem> resp = (Map<String, CompositeRespItem>) obj;
				App app = (App) resp.get("appinfo").getResultObject();
				// These flags must be set before bindCompare and updateCompareStatus, which both
				// branch on them.
				achvEnabled = YN.getBoolean(app.getAchievementYn());
				leaderboardEnabled = YN.getBoolean(app.getLeaderboardYn());

				CompositeRespItem compItem = resp.get("friend");
				bindCompare((FriendCompare) compItem.getResultObject());
				updateCompareStatus((FriendCompare) compItem.getResultObject());
				if (!isTapSonic()) {
					CompositeRespItem menuItem = resp.get("lb_menus");
					List<LeaderboardMenu> menuList = (List<LeaderboardMenu>) menuItem.getResultObject();
					setDefaultMenu(menuList);
				}

				hideLoading();
			}

			@Override
			public void onError(Throwable e) {
				handleError(e);
			}
		}, req, null);

	}

	/**
	 * Fills every part of the screen from one comparison: friend image, nicknames, rank rows,
	 * achievement list and totals, then the shaded backgrounds whose corners depend on which
	 * sections are shown.
	 */
	private void bindCompare(FriendCompare compare) {
		final ImageView profileIcon = (ImageView) findViewById(R.id.aT);
		int size = getResources().getDimensionPixelSize(R.dimen.K);
		PPUrlImage image = new PPUrlImage(loadingProfileIcon, errorProfileIcon, compare.getFriendProfileImgUrl())
				.setCustomImageCoord(new int[] { size, size });
		profileIcon.setBackgroundDrawable(image.getIcon(new PPImageCallback() {
			@Override
			public void onImageLoaded(BitmapDrawable icon) {
				profileIcon.setBackgroundDrawable(icon);
			}
		}));

		((TextView) findViewById(R.id.bb)).setText(compare.getMemberNickname());
		((TextView) findViewById(R.id.aP)).setText(compare.getFriendNickname());
		// The message button's label is the friend's name, cut short by setEllipsizedText if it
		// does not fit.
		Utility.setEllipsizedText(messageButton, memberName);

		if (leaderboardEnabled) {
			// 랭킹
			if (compare.getMyRank() == 0 || compare.getRankTotal() == 0) {
				// A zero rank or zero total means there is no rank: fp is hidden and fq shown in
				// its place, so setRankViews only gets nonzero values.
				findViewById(R.id.fp).setVisibility(View.GONE);
				findViewById(R.id.fq).setVisibility(View.VISIBLE);
			} else {
				setRankViews(R.id.bc, R.id.be, R.id.bd, compare.getMyRank(), compare.getRankTotal());
			}

			// Same rule for the friend's rank, using the friend's own pair of views.
			if (compare.getFriendRank() == 0 || compare.getRankTotal() == 0) {
				findViewById(R.id.fn).setVisibility(View.GONE);
				findViewById(R.id.fo).setVisibility(View.VISIBLE);
			} else {
				setRankViews(R.id.aQ, R.id.aS, R.id.aR, compare.getFriendRank(), compare.getRankTotal());
			}

			Utility.setFormattedText((TextView) findViewById(R.id.bk), compare.getRankTotal());
		} else {
			((TableRow) findViewById(R.id.bh)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.aX)).setVisibility(View.GONE);
		}

		// 업적
		if (achvEnabled) {
			int achvTotal = 0;
			long achvMine = 0;
			long achvOthers = 0;
			long achvPointOthers = 0;
			long achvPointMine = 0;
			// achvTotal adds up points, not achievements; the count comes from getAchvs().size().
			// With points 10, 20 and 30, and this member done with the first and third, achvMine
			// is 2, achvPointMine is 40 and achvTotal is 60.
			// A reload replaces the rows instead of adding them again.
			achvAdapter.clear();
			for (AchievementCompare achieve : compare.getAchvs()) {
				achvAdapter.add(new AchvCompareItem(achieve));
				achvTotal += achieve.getPoint();
				if (achieve.getMyYn() == YN.Y) {
					achvMine++;
					achvPointMine += achieve.getPoint();
				}

				if (achieve.getFriendYn() == YN.Y) {
					achvOthers++;
					achvPointOthers += achieve.getPoint();
				}
			}
			// One notify after the whole batch instead of one per added row.
			achvAdapter.notifyDataSetChanged();
			// aL shows the achievement count, aM the point total.
			Utility.setFormattedText((TextView) findViewById(R.id.aL), compare.getAchvs().size());
			Utility.setFormattedText((TextView) findViewById(R.id.aM), achvTotal);
			((TextView) findViewById(R.id.aN)).setText(Long.toString(achvOthers));
			Utility.setFormattedText((TextView) findViewById(R.id.aO), achvPointOthers);

			((TextView) findViewById(R.id.aZ)).setText(Long.toString(achvMine));
			// Counts use Long.toString, while point sums go through setFormattedText.
			Utility.setFormattedText((TextView) findViewById(R.id.ba), achvPointMine);
		} else {
			((TableRow) findViewById(R.id.bg)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.aY)).setVisibility(View.GONE);
			// With achievements off, the whole list, header included, is hidden.
			achvListView.setVisibility(View.GONE);

		}

		// 뒷배경
		View listHeader = findViewById(R.id.bi);
		// RoundRectShape takes eight radii, as x and y pairs for top-left, top-right, bottom-right
		// and bottom-left. On TapSonic roundedCorners rounds the top only and onlyHeaderCorners
		// all four; otherwise the first is square and the second rounds the bottom only.
		float[] roundedCorners = null;
		float[] onlyHeaderCorners = null;
		Resources resources = getResources();
		int roundRadius = resources.getDimensionPixelSize(R.dimen.W);
		if (isTapSonic()) {
			roundedCorners = new float[] { roundRadius, roundRadius, roundRadius, roundRadius, 0, 0, 0, 0 };
			onlyHeaderCorners = new float[] { roundRadius, roundRadius, roundRadius, roundRadius, roundRadius,
					roundRadius, roundRadius, roundRadius };
		} else {
			roundedCorners = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			onlyHeaderCorners = new float[] { 0, 0, 0, 0, roundRadius, roundRadius, roundRadius, roundRadius };
		}
		RoundRectShape rr = null;
		float[] bottomRounded = new float[] { 0, 0, 0, 0, roundRadius, roundRadius, roundRadius, roundRadius };
		// With neither section shown the header is the last shaded block and takes
		// onlyHeaderCorners; for example, off TapSonic with both flags false it rounds only its
		// bottom two corners.
		if (achvEnabled || leaderboardEnabled) {
			rr = new RoundRectShape(roundedCorners, null, null);
		} else {
			rr = new RoundRectShape(onlyHeaderCorners, null, null);
		}
		ShapeDrawable headerBg = new ShapeDrawable(rr);
		headerBg.getPaint().setColor(getResources().getColor(R.color.R));
		listHeader.setBackgroundDrawable(headerBg);

		if (leaderboardEnabled) {
			View rankBg = findViewById(R.id.bh);
			// When achievements are off the rank row is the last shaded block and takes the bottom
			// rounding; otherwise it stays square and the achievement row gets it.
			float[] rankRounded = !achvEnabled ? bottomRounded : new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			rr = new RoundRectShape(rankRounded, null, null);
			ShapeDrawable rankBackgroundDrawable = new ShapeDrawable(rr);
			rankBackgroundDrawable.getPaint().setColor(getResources().getColor(R.color.Q));
			rankBg.setBackgroundDrawable(rankBackgroundDrawable);
		}

		if (achvEnabled) {
			View achvBg = findViewById(R.id.bg);
			float[] achvRounded = bottomRounded;
			rr = new RoundRectShape(achvRounded, null, null);
			ShapeDrawable achvBgDrawable = new ShapeDrawable(rr);
			achvBgDrawable.getPaint().setColor(getResources().getColor(R.color.Q));
			achvBg.setBackgroundDrawable(achvBgDrawable);
		}

	}

	/**
	 * Looks up a TextView under parent, sets its text and returns it for further changes.
	 */
	private static TextView findAndSetText(View parent, int id, CharSequence text) {
		TextView view = (TextView) parent.findViewById(id);
		view.setText(text);
		return view;
	}

	/**
	 * Rows use layout aK; each row's views are looked up once and cached in the view's tag.
	 */
	class AchvCompareAdapter extends PPCommonBaseAdapter {
		public AchvCompareAdapter(Context context) {
			super(context, R.layout.aK);
		}

		@Override
		protected void setItemContent(int pos, View view, Object data) {
			bindItemView(view, (AchvCompareItem) data);
		}

		private void bindItemView(View view, AchvCompareItem item) {

			// A recycled row view already carries its tag, so lookups happen only the first time a
			// view is bound.
			AchvCompareTag tag = (AchvCompareTag) view.getTag();
			if (tag == null) {
				tag = new AchvCompareTag(view);
				view.setTag(tag);
			}

			view.setClickable(true);

			final ImageView icon = tag.icon;
			// When the image finishes loading, notifyDataSetInvalidated makes the list redraw with
			// the new bitmap.
			icon.setBackgroundDrawable(item.image.getIcon(new PPImageCallback() {
				@Override
				public void onImageLoaded(BitmapDrawable image) {
					icon.setBackgroundDrawable(image);
					notifyDataSetInvalidated();
				}
			}));
			tag.titleText.setText(item.achievement.getAchievement().getTitle());
			// The description is hidden when null or empty; otherwise it is made visible again,
			// since a recycled row may have been hidden earlier.
			if (item.achievement.getAchievement().getDesc() == null || item.achievement.getAchievement().getDesc().length() <= 0) {
				tag.descText.setVisibility(View.GONE);
			} else {
				tag.descText.setVisibility(View.VISIBLE);
				tag.descText.setText(item.achievement.getAchievement().getDesc());
			}
			Utility.setFormattedText(tag.pointText, item.achievement.getPoint());
			// Each mark shows only when that side's flag is YN.Y.
			tag.doneMark.setVisibility(item.achievement.getMyYn() == YN.Y ? View.VISIBLE : View.GONE);
			tag.friendDoneMark
					.setVisibility(item.achievement.getFriendYn() == YN.Y ? View.VISIBLE : View.GONE);
		}

		/**
		 * Holds the six row views so bindItemView avoids repeated findViewById calls.
		 */
		class AchvCompareTag {
			final ImageView icon;
			final TextView titleText;
			final TextView descText;
			final TextView pointText;
			final ImageView doneMark;
			final ImageView friendDoneMark;

			AchvCompareTag(View view) {
				icon = (ImageView) view.findViewById(R.id.dz);

				titleText = (TextView) view.findViewById(R.id.eT);
				descText = (TextView) view.findViewById(R.id.bs);
				pointText = (TextView) view.findViewById(R.id.fj);
				doneMark = (ImageView) view.findViewById(R.id.T);
				friendDoneMark = (ImageView) view.findViewById(R.id.S);
			}
		}
	}

	/**
	 * Pairs one achievement with its image; being an inner class, it reads the activity's three
	 * achievement icons when it is built.
	 */
	class AchvCompareItem {
		PPImage image = null;
		AchievementCompare achievement = null;

		public AchvCompareItem(AchievementCompare achievement) {
			this.achievement = achievement;
			image = new PPAchvImage(pendingAchvIcon, doneAchvIcon, defaultAchvIcon, achievement);
		}
	}

	/**
	 * Fills one rank block: the formatted rank, the percent from toDisplayPercent as plain digits,
	 * and the label from getProgressLabel, all for the same rank and total.
	 */
	private void setRankViews(int laeficonResId, int percentResId, int descResId, long rank, long total) {
		TextView rankText = (TextView) findViewById(laeficonResId);
		Utility.setFormattedText(rankText, rank);
		TextView rankPercentText = (TextView) findViewById(percentResId);
		rankPercentText.setText(Integer.toString(Utility.toDisplayPercent(rank, total)));
		((TextView) findViewById(descResId)).setText(Utility.getProgressLabel(rank, total, getResources()));
	}

	/**
	 * Picks the win or lose icon and builds the text sent with a message, storing it in
	 * compareSummary.
	 */
	private void updateCompareStatus(FriendCompare compare) {
		winIcon.setVisibility(View.GONE);
		loseIcon.setVisibility(View.GONE);

		// A positive result shows the win icon, a negative one the lose icon, and zero leaves both
		// hidden.
		long diff = compare.getCompareResult();
		if (diff > 0) {
			winIcon.setVisibility(View.VISIBLE);
		} else if (diff < 0) {
			loseIcon.setVisibility(View.VISIBLE);
		}

		StringBuilder strForMessage = new StringBuilder();
		// Leaderboard text wins: with both flags on only the rank sentence goes in, and with
		// neither on only the result sentence does.
		if (leaderboardEnabled) { // 리더보드
			long myRank = compare.getMyRank();
			long friendRank = compare.getFriendRank();
			long rankTotal = compare.getRankTotal();

			strForMessage.append(getString(R.string.af, //
					Utility.getProgressLabel(myRank, rankTotal, getResources()), //
					formatRankPercent(myRank, rankTotal), //
					Utility.getProgressLabel(friendRank, rankTotal, getResources()), //
					formatRankPercent(friendRank, rankTotal) //
					));
		} else if (achvEnabled) { // 업적
			long achvsEnd = 0;
			long achvsEendFriend = 0;
			// the list items were already added in bindCompare; only count here
			for (final AchievementCompare achv : compare.getAchvs()) {
				if (achv.getMyYn() == YN.Y) {
					achvsEnd++;
				}
				if (achv.getFriendYn() == YN.Y) {
					achvsEendFriend++;
				}
			}

			strForMessage.append(getString(R.string.ac, //
					achvsEnd, achvsEendFriend));
		}

		// Appends ag on a win, ae on a loss and ad on a tie, and sets the icons again to the same
		// outcome.
		if (diff > 0) {
			winIcon.setVisibility(View.VISIBLE);
			loseIcon.setVisibility(View.GONE);
			strForMessage.append(getString(R.string.ag));
		} else if (diff < 0) {
			winIcon.setVisibility(View.GONE);
			loseIcon.setVisibility(View.VISIBLE);
			strForMessage.append(getString(R.string.ae));
		} else {
			strForMessage.append(getString(R.string.ad));
		}

		// Read later by the message button's click handler.
		compareSummary = strForMessage.toString();
	}

	/**
	 * Depends on the configured target server and appId, so it only gives a meaningful answer once
	 * initContent has read APP_ID.
	 */
	private boolean isTapSonic() {
		return Util.isTapSonic(PPCore.getInstance().getConfig().targetServer, appId);
	}

	/**
	 * Builds the same text as updateCompareStatus but returns it instead of storing it, and also
	 * appends one adapter row for each achievement.
	 */
	private String buildCompareSummary(FriendCompare compare) {
		// winner
		StringBuilder strForMessage = new StringBuilder();
		if (leaderboardEnabled) { // 리더보드
			long myRank = compare.getMyRank();
			long friendRank = compare.getFriendRank();
			long rankTotal = compare.getRankTotal();

			strForMessage.append(getString(R.string.af, //
					Utility.getProgressLabel(myRank, rankTotal, getResources()), //
					formatRankPercent(myRank, rankTotal), //
					Utility.getProgressLabel(friendRank, rankTotal, getResources()), //
					formatRankPercent(friendRank, rankTotal) //
					));

		} else if (achvEnabled) { // 업적
			long achvsEnd = 0;
			long achvsEendFriend = 0;
			for (final AchievementCompare achv : compare.getAchvs()) {
				achvAdapter.add(new AchvCompareItem(achv));
				if (achv.getMyYn() == YN.Y) {
					achvsEnd++;
				}
				if (achv.getFriendYn() == YN.Y) {
					achvsEendFriend++;
				}
			}

			strForMessage.append(getString(R.string.ac, //
					achvsEnd, achvsEendFriend));
		}

		long diff = compare.getCompareResult();
		if (diff > 0) {
			winIcon.setVisibility(View.VISIBLE);
			loseIcon.setVisibility(View.GONE);
			strForMessage.append(getString(R.string.ag));
		} else if (diff < 0) {
			winIcon.setVisibility(View.GONE);
			loseIcon.setVisibility(View.VISIBLE);
			strForMessage.append(getString(R.string.ae));
		} else {
			strForMessage.append(getString(R.string.ad));
		}

		return strForMessage.toString();
	}

	/**
	 * A rank of 0 yields an empty string, so the summary shows no percent; otherwise the
	 * toDisplayPercent digits get a "%" suffix, so a value of 5 gives "5%".
	 */
	private static String formatRankPercent(long my, long total) {
		return my == 0 ? "" : new StringBuilder(String.valueOf(Utility.toDisplayPercent(my, total))).append("%")
				.toString();
	}

	/**
	 * Applies the same background shading as the end of bindCompare; it reads both flags, so it
	 * only matches the data once a response has set them.
	 */
	private void setupViews() {
		// 뒷배경
		View listHeader = findViewById(R.id.bi);
		float[] roundedCorners = null;
		float[] onlyHeaderCorners = null;
		Resources resources = getResources();
		int roundRadius = resources.getDimensionPixelSize(R.dimen.W);
		if (isTapSonic()) {
			roundedCorners = new float[] { roundRadius, roundRadius, roundRadius, roundRadius, 0, 0, 0, 0 };
			onlyHeaderCorners = new float[] { roundRadius, roundRadius, roundRadius, roundRadius, roundRadius,
					roundRadius, roundRadius, roundRadius };
		} else {
			roundedCorners = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			onlyHeaderCorners = new float[] { 0, 0, 0, 0, roundRadius, roundRadius, roundRadius, roundRadius };
		}
		RoundRectShape rr = null;
		float[] bottomRounded = new float[] { 0, 0, 0, 0, roundRadius, roundRadius, roundRadius, roundRadius };
		if (achvEnabled || leaderboardEnabled) {
			rr = new RoundRectShape(roundedCorners, null, null);
		} else {
			rr = new RoundRectShape(onlyHeaderCorners, null, null);
		}
		ShapeDrawable headerBg = new ShapeDrawable(rr);
		headerBg.getPaint().setColor(getResources().getColor(R.color.R));
		listHeader.setBackgroundDrawable(headerBg);

		if (leaderboardEnabled) {
			View rankBg = findViewById(R.id.bh);
			float[] rankRounded = !achvEnabled ? bottomRounded : new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			rr = new RoundRectShape(rankRounded, null, null);
			ShapeDrawable rankBackgroundDrawable = new ShapeDrawable(rr);
			rankBackgroundDrawable.getPaint().setColor(getResources().getColor(R.color.Q));
			rankBg.setBackgroundDrawable(rankBackgroundDrawable);
		}

		if (achvEnabled) {
			View achvBg = findViewById(R.id.bg);
			float[] achvRounded = bottomRounded;
			rr = new RoundRectShape(achvRounded, null, null);
			ShapeDrawable achvBgDrawable = new ShapeDrawable(rr);
			achvBgDrawable.getPaint().setColor(getResources().getColor(R.color.Q));
			achvBg.setBackgroundDrawable(achvBgDrawable);
		}
	}
}
