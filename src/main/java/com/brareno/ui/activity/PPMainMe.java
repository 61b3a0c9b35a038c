/*
 * Shows the signed-in member's own page in one of two modes, chosen by the member's anonymous
 * flag. For anonymous members, setupViews wires an email contact link and a merge button and
 * finishes loading at once. For other members, loadData fills the header from the cached login
 * member and sends one composite GET request. That request returns member info and the first page
 * of games, which bindMemberInfo and bindGames apply. The feeling field carries the latest feeling
 * into onResume, and activity results trigger a profile image upload or a reload after a merge.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.ImageLibraryItem;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.core.model.MemberAchvSummary;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.YN;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPAchievementInfo;
import com.brareno.ui.widget.PPGameAdapter;
import com.brareno.ui.widget.PPGameItem;
import com.brareno.ui.widget.PPPlayerInfo;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPImageCallback;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.List;
import java.util.Map;

public class PPMainMe extends PPMainActivity {

	PPGameAdapter gameAdapter;

	private RelativeLayout anonymousLayout;
	private LinearLayout memberLayout;
	/**
	 * Set only in the anonymous branch of setupViews, where the email click handler uses it.
	 */
	Activity activity;
	PPPlayerInfo playerInfo;
	PPAchievementInfo achievementInfo;
	RoundedRectListView gameList;
	
	// last known feeling, shown again in onResume
	String feeling = null;

	/**
	 * Reads the cached login member on each call, so the mode follows whatever member PPCore
	 * currently holds.
	 */
	private static boolean isAnonymous() {
		return PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y;
	}

	/**
	 * Exactly one of the two layouts is visible after each call.
	 */
	private void setAnonymousMode(boolean anonymous) {
		if (anonymous) {
			memberLayout.setVisibility(View.GONE);
			anonymousLayout.setVisibility(View.VISIBLE);
		} else {
			memberLayout.setVisibility(View.VISIBLE);
			anonymousLayout.setVisibility(View.GONE);
		}
	}

	@Override
	final void setupViews() {
		memberLayout = (LinearLayout) findViewById(R.id.ev);
		anonymousLayout = (RelativeLayout) findViewById(R.id.ex);

		setAnonymousMode(isAnonymous());

		playerInfo = (PPPlayerInfo) findViewById(R.id.eA);

		achievementInfo = (PPAchievementInfo) findViewById(R.id.ew);

		gameList = (RoundedRectListView) findViewById(R.id.ey);
		gameList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// The anonymous subclass only turns on the row arrow; rows open PPGameInfo through
		// GameItemClickListener.
		gameAdapter = new PPGameAdapter(getApplicationContext()) {

			@Override
			protected boolean showArrow() {
				return true;
			}
		};
		gameAdapter.setListViewHeightAutoChange(gameList);
		gameList.setAdapter(gameAdapter);
		gameAdapter.addEmptyGoneView(findViewById(R.id.ez));

		PPPlayerInfo ppPlayerInfo = (PPPlayerInfo) findViewById(R.id.eA);
		ppPlayerInfo.setContext(this);
		
		// A successful edit only records the new text in feeling; onResume writes it back into the
		// header.
		playerInfo.setFeelingUpdateListener(new PPPlayerInfo.PlayerFeelingUpdateListener() {

			@Override
			public void onFeelingUpdate(String updatedFeeling) {
				feeling = updatedFeeling;
			}

			@Override
			public void onFeelingUpdateFail(Throwable e) {
				UIHelper.showSimpleAlert(PPMainMe.this, getString(R.string.bg));
			}

			@Override
			public void prepareFeelingUpdate() {
			}
		});

		findViewById(R.id.eB).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PPMainMe.this, PPMemberSetting.class);
				startActivityForResult(intent, 1223200);
			}
		});

		gameList.setOnItemClickListener(new GameItemClickListener());

		if (isAnonymous()) {
			activity = PPMainMe.this;

			// The contact rows are filled only when string K is non-empty; otherwise they keep
			// their layout defaults.
			String merge_email = getString(R.string.K);
			if (merge_email.length() > 0) {
				TextView tv = (TextView) findViewById(R.id.ah);
				tv.setText(new StringBuilder().append(getString(R.string.N)).append(" : ")
						.append(PPCore.getInstance().getMemerId()).toString());

				tv = (TextView) findViewById(R.id.af);
				tv.setText(new StringBuilder().append(getString(R.string.M)).append(" ")
						.append(getString(R.string.K)).toString());
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Builds an email share of type message/rfc822, with the recipient from
						// string K, the subject from string L and the member id in the body,
						// offered through a chooser.
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("message/rfc822");
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.L));
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.K) });
						intent.putExtra(
								Intent.EXTRA_TEXT,
								new StringBuilder().append(getString(R.string.N)).append(" : ")
										.append(PPCore.getInstance().getMemerId()).append("\n")
										.toString());
						activity.startActivity(Intent.createChooser(intent,
								activity.getString(R.string.gM)));
					}
				});
			}

			findViewById(R.id.aj).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// onActivityResult answers request code 1122000 with loadData, which re-reads
					// the anonymous flag, so the layout can switch after a merge.
					UIHelper.startMemberMerge(PPMainMe.this, 1122000,
							PPCore.getInstance().getLoginMember().getNickname());
				}
			});
			// Anonymous mode sends no request, so loading is marked finished here directly.
			onLoaded();
		} else {
			loadData();
		}
	}

	@Override
	final int getContentLayoutId() {
		return R.layout.ao;
	}

	@Override
	protected final void loadData() {
		// While loading is set, further calls return immediately, so a second call during a
		// pending request does nothing.
		if (loading.get())
			return;

		setAnonymousMode(isAnonymous());
		// Both flags change before the request goes out; this method does not clear loading
		// itself.
		loading.set(true);
		loaded.set(false);

		PPImpl.getInstance().clearCache();

		Member loginMember = PPCore.getInstance().getLoginMember();
		// The header image starts as the drawable that getIcon returns, and the callback replaces
		// it once the image at the profile URL has loaded.
		playerInfo
				.getImage()
				.setBackgroundDrawable(
						new PPUrlImage(Utility.getDrawableFromResource(R.drawable.dj, getResources()), Utility
								.getDrawableFromResource(R.drawable.eM, getResources()), loginMember.getProfileImgUrl())
								.setCustomImageCoord(Utility.getSquareDimens(getResources())).getIcon(
										new PPImageCallback() {

											@Override
											public void onImageLoaded(BitmapDrawable idrawable) {
												playerInfo.getImage().setBackgroundDrawable(idrawable);
											}
										}));
		playerInfo.getNick().setText(loginMember.getNickname());
		// This feeling comes from the cached login member; the server value fetched below only
		// reaches the feeling field and is shown in onResume.
		playerInfo.getFeeling().setText(loginMember.getFeeling());

		CompositeUrlRequest req = new CompositeUrlRequest(HttpMethod.GET);

		// Paging starts at 0 and member_id @self is added; this map is for the games item, while
		// the info item gets its own map holding only member_id.
		Map<String, Object> param = new PagingParam(0L).toMap();
		param.putAll(Util.newMap("member_id", "@self"));
		req.addReqItem(new CompositeReqItem("my_info", RequestFactory.MEMBER_INFO,
				Util.newMap("member_id", "@self")));
		req.addReqItem(new CompositeReqItem("my_games", RequestFactory.MEMBER_APPS, param));

		PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter() {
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

			@SuppressWarnings("unchecked")
			private void handleResponse(Map<String, CompositeRespItem> map) {
				// Each lookup key must match a key passed to addReqItem above.
				MemberInfo memberInfo = (MemberInfo) map.get("my_info").getResultObject();
				bindMemberInfo(memberInfo);

				CompositeRespItem gamesResp = map.get("my_games");
				PagingList<App> gameList = (PagingList<App>) gamesResp.getResultObject();
				bindGames(gameList);

				onLoaded();
			}
		}, req, null);
	}

	private void bindMemberInfo(MemberInfo memberInfo) {
		feeling = memberInfo.getFeeling();

		MemberAchvSummary summary = memberInfo.getSummary();
		// Points are passed as total then earned, and counts as total then achieved.
		achievementInfo.setPoint(summary.getTotalPoint(), summary.getEarnedPoint());
		achievementInfo.setCount(summary.getTotalCount(), summary.getAchievedCount());
	}

	private void bindGames(PagingList<App> gameList) {
		// The placeholder and icon size are built once and captured by the more-loader, so later
		// pages reuse them.
		final BitmapDrawable placeHolder = new BitmapDrawable(BitmapFactory.decodeResource(
				getResources(), R.drawable.dk));
		final int iconSize = getResources().getDimensionPixelSize(R.dimen.F);

		gameAdapter.clear();
		for (App app : gameList.getList()) {
			gameAdapter.add(new PPGameItem(app, placeHolder, iconSize));
		}
		gameAdapter.setPagingParam(gameList.nextPageParam());

		gameAdapter.setOnMoreListener(new OnMoreListener() {

			@Override
			public void onMore(PagingParam nextPageParam) {
				// Each further page is fetched with -1L and the PagingParam given to onMore, and
				// addItem appends its apps after the rows already shown.
				PPCore.getInstance().getMemberAppList(gameAdapter.new MoreApiCallback<App>() {
					@Override
					public void addItem(List<App> items) {
						for (App app : items) {
							gameAdapter.add(new PPGameItem(app, placeHolder, iconSize));
						}
					}
				}, -1L, nextPageParam);
			}
		});

		gameAdapter.notifyDataSetChanged();

		// The plural form is chosen from the total narrowed to an int, and setFormattedText then
		// fills in the full long total; for example, a total of 1 and a total of 5 can select
		// different forms.
		String gameCount = getApplicationContext().getResources().getQuantityString(R.plurals.f,
				Utility.clampToInt(gameList.getTotal()));
		((TextView) findViewById(R.id.ez)).setText(gameCount);

		Utility.setFormattedText((TextView) findViewById(R.id.ez), new Object[] { Long.valueOf(gameList.getTotal()) });
		achievementInfo.setTotalGameCount(gameList.getTotal());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled or failed result ends here, so neither the image upload nor the reload after
		// a merge runs.
		if (resultCode != Activity.RESULT_OK)
			return;

		// A capture result is turned into an image item; if none comes back an alert is shown,
		// otherwise the image is uploaded for playerInfo and only a failure shows an alert.
		if (UIHelper.isCaptureRequest(requestCode)) {
			ImageLibraryItem imgItem = UIHelper.getImageFromResult(this, intent, requestCode);
			if (imgItem == null) {
				UIHelper.showSimpleAlert(this, getString(R.string.bh));
			} else {
				UIHelper.uploadProfileImage(imgItem, this, new ApiCallbackAdapter<Boolean>() {
					@Override
					public void onError(Throwable e) {
						UIHelper.showSimpleAlert(PPMainMe.this, getString(R.string.bh));
					}
				}, playerInfo);
			}
		} else if (requestCode == 1122000) {
			loadData();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 1 and 4 build the profile and feeling edit dialogs; any other id returns null.
		if (id == 1) {
			return playerInfo.makeProfileEditDialog();
		} else if (id == 4) {
			return playerInfo.makeFeelingEditDialog(this);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Android calls onPrepareDialog before each showing of a managed dialog, so the feeling
		// dialog is refreshed every time it opens.
		if (id == 4) {
			playerInfo.prepareEditFeelingDialog(dialog);
		}
	}

	class GameItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			Intent intent = new Intent(PPMainMe.this, PPGameInfo.class);
			// The row position indexes the adapter directly, and its App supplies the id and title
			// extras for PPGameInfo.
			App items = ((PPGameItem) gameAdapter.getItem(position)).getApp();
			intent.putExtra("APP_ID", items.getAppId());
			intent.putExtra("APP_TITLE", items.getAppTitle());
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only members get the header refresh: a feeling saved through the listener appears here,
		// and the player info receives this activity as its context again.
		if (!isAnonymous()) {
			if(feeling != null) playerInfo.getFeeling().setText(feeling);
			
			PPPlayerInfo ppPlayerInfo = (PPPlayerInfo) findViewById(R.id.eA);
			ppPlayerInfo.setContext(this);
		}
	}
}
