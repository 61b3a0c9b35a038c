/*
 * Shows another member's profile in one of two modes chosen from intent extras: a request view
 * that offers to send a friend request, or a friend view with shared games, the friend's own
 * games, friends of the friend, achievements, messaging and deletion. initContent reads the extras
 * and calls initViews, which sets visibility and wires adapters and listeners for the chosen mode,
 * then calls loadData. loadData fetches either basic member info or a four-part composite request,
 * whose results the bind methods push into the adapters. Paged lists fetch further pages through
 * OnMoreListener callbacks that append to the same adapter. Outcomes go back to the caller as a
 * result bundle on back press or as result code 1123888 after deletion.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.FriendInfo;
import com.brareno.core.internal.model.FriendRequestResult;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Friend;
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
import com.brareno.ui.widget.PPFriendRequestAdapter;
import com.brareno.ui.widget.PPFriendRequestItem;
import com.brareno.ui.widget.PPGameAdapter;
import com.brareno.ui.widget.PPGameAdapterForMemberShipApp;
import com.brareno.ui.widget.PPGameItem;
import com.brareno.ui.widget.PPPlayerInfo;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPImageCallback;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.List;
import java.util.Map;

public class PPFriendInfo extends PPTitleActivity {
	/**
	 * Stays null until the request-sent or auto-accepted dialog is dismissed; onBackPressed
	 * returns it with RESULT_OK only when it is non-null.
	 */
	Bundle resultExtras;
	PPGameAdapterForMemberShipApp memberShipAdapter;
	private RoundedRectListView memberShipList;
	
	private PPGameAdapter exclusiveGameAdapter;
	private RoundedRectListView exclusiveGameList;
	
	PPFriendRequestAdapter friendRequestAdapter;
	RoundedRectListView friendRequestList;
	
	PPAchievementInfo achievementInfo;
	
	Button requestButton;
	Button messageButton;
	Button deleteButton;
	TextView friendCountText;
	
	long memberId;
	String nickname;
	/**
	 * Holds the inverted IS_FRIEND extra and is set to false after an auto-accepted request, so
	 * the next initViews call builds the friend view.
	 */
	boolean isFriend;		// 친구 여부
	boolean isFriendRequested;	// 친구 신청중
	/**
	 * Defaults to -1 when the LIST_POSITION extra is absent, and is echoed back unchanged in
	 * resultExtras.
	 */
	int listPosition;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; they must differ from one another so
	 * that each id selects its own dialog.
	 */
	final int dialogDelete = 28;
	final int dialogRequestSent = 29;
	final int dialogAutoAccepted = 30;
	final int dialogError = 31;
	/**
	 * Set from the friends-of-friend page total and lowered by one on each successful button
	 * action in the friend adapter.
	 */
	long totalFriendCount = 0;
	
	/**
	 * These keys name the composite items in setupViews and are used again to look up the results
	 * in bindComposite, so both sides must use the same constants.
	 */
	final String friendKey = "frnd";
	final String commonAppsKey = "frnd_common";
	final String uniqueAppsKey = "frnd_uniq";
	final String friendsOfFriendKey = "frnd_frnd";
	
	/**
	 * Loads the first page of friends-of-friend into the adapter and arms paging for later pages.
	 */
	private void appendFriends(PagingList<Friend> pl) {
		totalFriendCount = pl.getTotal();
		
		for (Friend appData : pl.getList()) {
			friendRequestAdapter.add(appData);
		}
		
		// nextPageParam from this page becomes the parameter that the adapter hands to onMore when
		// more items are requested.
		friendRequestAdapter.setPagingParam(pl.nextPageParam());
		friendRequestAdapter.setOnMoreListener(new OnMoreListener() {
			@Override
			public void onMore(PagingParam pagingParam) {
				// MoreApiCallback is an inner class of the adapter, so each fetched page is tied
				// to that adapter; addItem only appends, keeping the earlier rows.
				PPCore.getInstance().listFriendsOfFriends(friendRequestAdapter.new MoreApiCallback<Friend>() {

					@Override
					public void addItem(List<Friend> appList) {
						for (Friend friend : appList) {
							friendRequestAdapter.add(friend);
						}
					}
				}, memberId, pagingParam);
			}
		});
		
		// Fires the DataSetObserver registered in initViews, which writes the friend count text
		// using totalFriendCount and nickname.
		friendRequestAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the composite request but does not send it; loadData passes it to
	 * executeCompositeReq.
	 */
	private CompositeUrlRequest setupViews() {
		CompositeUrlRequest creq = new CompositeUrlRequest(HttpMethod.GET);
		// Asks for every sub-request to succeed; bindComposite reads all four entries without
		// checking for missing ones.
		creq.setShouldAllRequestSuccess(true);

		creq.addReqItem(new CompositeReqItem(friendKey,
				RequestFactory.FRND_INFO, Util
						.newMap("frnd_id", memberId)));
		
		creq.addReqItem(new CompositeReqItem(commonAppsKey,
				RequestFactory.FRND_APPS, Util
						.newMap("frnd_id", memberId,
								"selector", "@common")));
		
		creq.addReqItem(new CompositeReqItem(uniqueAppsKey,
				RequestFactory.FRND_APPS, Util
						.newMap("frnd_id", memberId,
								"selector", "@friendonly")));
		
		creq.addReqItem(new CompositeReqItem(friendsOfFriendKey,
				RequestFactory.FRND_FRNDS, Util
						.newMap("frnd_id", memberId)));
		return creq;
	}
	
	/**
	 * Runs from initContent and again after an auto-accepted request; each run rebuilds the mode's
	 * views and ends by reloading data.
	 */
	private void initViews() {
		requestButton = (Button)findViewById(R.id.fT);
		messageButton = (Button)findViewById(R.id.fU);
		LinearLayout btnLinearLayout = (LinearLayout)findViewById(R.id.di);
		LinearLayout msgLinearLayout = (LinearLayout)findViewById(R.id.dh);
		
		// With isFriend true (the request view), the request button and its layout are shown and
		// the message layout is hidden; false reverses all four.
		if (isFriend) {
			requestButton.setVisibility(View.VISIBLE);
			messageButton.setVisibility(View.GONE);
			
			btnLinearLayout.setVisibility(View.VISIBLE);
			msgLinearLayout.setVisibility(View.GONE);
		} else {
			requestButton.setVisibility(View.GONE);
			messageButton.setVisibility(View.VISIBLE);
			
			btnLinearLayout.setVisibility(View.GONE);
			msgLinearLayout.setVisibility(View.VISIBLE);
		}
		
		if (isFriend) {
			TextView tmp = (TextView)findViewById(R.id.fw);
			
			// A request already pending shows the button in its disabled state, so a second
			// request cannot be sent from this screen.
			if(isFriendRequested){
				requestButton.setText(R.string.bK);
				requestButton.setBackgroundResource(R.drawable.V);
				requestButton.setTextColor(getResources().getColor(R.color.ab));
				requestButton.setEnabled(false);
			}
			
			Utility.setFormattedText(tmp, nickname);
			
			requestButton.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					// Sends the request for memberId; the result decides which dialog is shown and
					// how the button changes.
					PPCore.getInstance().friendRequestDetail(new ApiCallbackAdapter() {
						
						private void handleResult(FriendRequestResult result) {
							if (result.isResult()) {
								// Auto-accept sets isFriend to false and calls initViews again,
								// which swaps to the friend view and runs the composite load.
								if (result.isAutoAccept()) {
									showDialog(dialogAutoAccepted);
									isFriend = false;
									initViews();
								} else {
									// Without auto-accept, the button takes the same disabled look
									// used for an already pending request.
									showDialog(dialogRequestSent);
									requestButton.setText(R.string.bK);
									requestButton.setBackgroundResource(R.drawable.V);
									requestButton.setTextColor(R.color.ab);
									requestButton.setTextColor(getResources().getColor(R.color.ab));
									requestButton.setEnabled(false);
								}
							} else {
								// A result whose isResult is false is handled like a transport
								// error and shows the error dialog.
								showDialog(dialogError);
							}
						}
						
						@Override
						public void onError(Throwable t) {
							showDialog(dialogError);
						}

						@Override
						public void onPrepare() {
						}

						@Override
						public void onSuccess(Object data) {
							FriendRequestResult result = (FriendRequestResult) data;
							handleResult(result);
						}
					}, memberId);
				}
			});
		} else {
			
			// friend adapter
			friendRequestAdapter = new PPFriendRequestAdapter(getApplicationContext()) {

				@Override
				public void onBtnSuccess(PPFriendRequestItem item) {
					totalFriendCount--;
					super.onBtnSuccess(item);
				}
				
			};
			
			friendCountText = (TextView)findViewById(R.id.do_);
			friendRequestList = (RoundedRectListView)findViewById(R.id.dl);
			friendRequestList.setAdapter(friendRequestAdapter);
			friendRequestAdapter.setListViewHeightAutoChange(friendRequestList);
			
			friendRequestAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					// An empty adapter hides the count label instead of showing a zero count.
					if (friendRequestAdapter.isEmpty()) {
						friendCountText.setVisibility(View.GONE);
					} else {
						// getQuantityString needs an int, so the long total goes through
						// Utility.clampToInt; the chosen plural text is then passed to
						// setFormattedText together with nickname and the total.
						String text = getApplicationContext().getResources().getQuantityString(R.plurals.c,Utility.clampToInt(totalFriendCount));
						friendCountText.setText(text);
						Utility.setFormattedText(friendCountText, nickname, totalFriendCount);
					}
				}
			});
			
			// achievement info
			achievementInfo = (PPAchievementInfo) findViewById(R.id.U);
			
			// view delete button
			deleteButton = (Button)findViewById(R.id.br);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(dialogDelete);
				}
			});
			
			// exclusive game
			exclusiveGameAdapter = new PPGameAdapter(getApplicationContext()) {
				
				@Override
				protected boolean showBottom() {
					return false;
				}
				
				@Override
				protected boolean showArrow() {
					return false;
				}
			};
			exclusiveGameList  = (RoundedRectListView) findViewById(R.id.dc);
			exclusiveGameList.setAdapter(exclusiveGameAdapter);
			exclusiveGameAdapter.setListViewHeightAutoChange(exclusiveGameList);
			// Registers the same dd label that bindExclusiveGames fills with the game count.
			exclusiveGameAdapter.addEmptyGoneView(findViewById(R.id.dd));
			exclusiveGameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position,
						long id) {
					App app = ((PPGameItem)exclusiveGameAdapter.getItem(position)).getApp();
					// Games whose Android flag is N only get a notice dialog; any other value
					// offers to open the shop URL.
					if(app.getAndroidYn() == YN.N){
						UIHelper.showConfirmDialog(PPFriendInfo.this, getString(R.string.es), false, null);
					}else{
						UIHelper.showConfirmDialog(PPFriendInfo.this, getString(R.string.ao), true, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The item is read again by position when the positive button
									// is pressed, which is why position is final.
									App app = ((PPGameItem)exclusiveGameAdapter.getItem(position)).getApp();
									UIHelper.openUrlInBrowser(getApplicationContext(), app.getShopUrl());
									break;
								}
							}
						});
						
					}
					
				}
			});
			
		}
		
		// Must stay last: the adapters and views created above have to exist before the load
		// callbacks bind into them.
		loadData();
	}

	@Override
	final int getContentLayoutId() {
		return R.layout.ab;
	}
	
	/**
	 * Fills the player header, achievements, message button and delete button from the friend item
	 * of the composite response; it relies on achievementInfo and deleteButton, which only the
	 * friend-view branch of initViews assigns.
	 */
	final void bindFriendInfo(CompositeRespItem respFriend) {
		final PPPlayerInfo playerInfo = (PPPlayerInfo) findViewById(R.id.dk);
		playerInfo.setNonEditable();
		
		FriendInfo retFriendInfo = (FriendInfo) respFriend.getResultObject();
		final Friend friend = retFriendInfo.getFriend();
		// Overwrites the nickname from the intent with the server value; bindExclusiveGames and
		// the friend count text later read this field.
		nickname = friend.getNickname();
		playerInfo.getNick().setText(nickname);
		String feelText = friend.getFeeling();
		playerInfo.getFeeling().setText(feelText);
		
		final int imageWidth =  getResources().getDimensionPixelSize(R.dimen.J);
		PPUrlImage image = new PPUrlImage(Utility.getDrawableFromResource(R.drawable.dj, getResources()), 
				Utility.getDrawableFromResource(R.drawable.eM, getResources()),  
				friend.getProfileImgUrl()).setCustomImageCoord(new int[] {imageWidth, imageWidth});
		// The placeholder drawable is shown at once, and onImageLoaded replaces it when the
		// profile image arrives.
		playerInfo.getImage().setBackgroundDrawable(image.getIcon(new PPImageCallback() {
			
			@Override
			public void onImageLoaded(BitmapDrawable drawable) {
				playerInfo.getImage().setBackgroundDrawable(drawable);
			}
		}));

		MemberAchvSummary memberAchvSummary = retFriendInfo.getAchv();
		achievementInfo.setPoint(memberAchvSummary.getTotalPoint(), memberAchvSummary.getEarnedPoint())
				.setCount(memberAchvSummary.getTotalCount(), memberAchvSummary.getAchievedCount());
		
		Utility.setEllipsizedText(messageButton, friend.getNickname());
		// Opens the message list for this friend, passing member id and nickname as extras.
		messageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PPFriendInfo.this, PPMessageList.class);
				intent.putExtra("MEMBER_ID", friend.getMemberId());
				intent.putExtra("MEMBER_NAME", friend.getNickname());
				startActivityForResult(intent, 1123777);
			}
		});
		
		Utility.setEllipsizedText(deleteButton, nickname);
	}

	
	@Override
	final void initContent() {
		// Requires the intent to carry extras; getExtras is dereferenced directly on every read.
		nickname = getIntent().getExtras().getString("MEMBER_NAME");
		setTitleText(nickname);
		memberId = getIntent().getExtras().getLong("MEMBER_ID");
		isFriend = getIntent().getExtras().getBoolean("IS_FRIEND");
		isFriendRequested = getIntent().getExtras().getBoolean("IS_FRIEND_REQUESTED");
		listPosition = getIntent().getExtras().getInt("LIST_POSITION", -1);
		// inverted: when true, the friend-request view is shown
		isFriend = !isFriend;
		initViews();
	}
	
	/**
	 * Creates a fresh adapter on each call, so the common-app list and its paging state start
	 * over.
	 */
	final void bindMembershipApps(PagingList<App> data) {
		memberShipAdapter = new PPGameAdapterForMemberShipApp(this);
		memberShipAdapter.clear();
		
		// The plural count text is written to gc, and gc is then registered with addEmptyGoneView
		// below.
		String text = getApplicationContext().getResources().getQuantityString(R.plurals.n,Utility.clampToInt(data.getTotal()));
		((TextView)findViewById(R.id.gc)).setText(text);
		Utility.setFormattedText((TextView)findViewById(R.id.gc), data.getTotal());
		
		for (App appData: data.getList()) {
			memberShipAdapter.add(appData);
		}
		memberShipAdapter.setPagingParam(data.nextPageParam());
			
		memberShipAdapter.setOnMoreListener(new OnMoreListener() {
			@Override
			public void onMore(PagingParam pagingParam) {
				PPCore.getInstance().getCommonGameList(memberShipAdapter.new MoreApiCallback<App>() {

					@Override
					public void addItem(List<App> appList) {
						for (App app : appList) {
							memberShipAdapter.add(app);
						}
					}
				}, memberId, pagingParam);
			}
		});
		
		memberShipList  = (RoundedRectListView) findViewById(R.id.gb);
		memberShipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// Clicks on apps that have neither achievements nor leaderboards do nothing; all
				// others open the comparison screen for this member and app.
				if(memberShipAdapter.getItem(pos).getApp().getAchievementYn() == YN.N &&
						memberShipAdapter.getItem(pos).getApp().getLeaderboardYn() == YN.N){
				}else{
					Intent intent = new Intent(PPFriendInfo.this, PPCompareFriend.class);
					intent.putExtra("MEMBER_ID", memberId);
					intent.putExtra("MEMBER_NAME", nickname);
					intent.putExtra("APP_ID", memberShipAdapter.getItem(pos).getApp().getAppId());
					intent.putExtra("APP_TITLE", memberShipAdapter.getItem(pos).getApp().getAppTitle());
					startActivityForResult(intent, 1123777);
				}
			}
		});
		memberShipList.setAdapter(memberShipAdapter);
		
		//height
		memberShipAdapter.setListViewHeightAutoChange(memberShipList);
		
		memberShipAdapter.addEmptyGoneView(findViewById(R.id.gc));
		memberShipAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Unlike bindMembershipApps, this reuses the adapter created in initViews and clears it, so it
	 * depends on initViews having run in friend-view mode first.
	 */
	final void bindExclusiveGames(PagingList<App> data) {
		exclusiveGameAdapter.clear();
		
		String text = getApplicationContext().getResources().getQuantityString(R.plurals.a,Utility.clampToInt(data.getTotal()));
		((TextView)findViewById(R.id.dd)).setText(text);
		Utility.setFormattedText((TextView)findViewById(R.id.dd), nickname, data.getTotal());
		
		for (App appData: data.getList()) {
			exclusiveGameAdapter.add(appData);
		}
		exclusiveGameAdapter.setPagingParam(data.nextPageParam());
			
		exclusiveGameAdapter.setOnMoreListener(new OnMoreListener() {
			@Override
			public void onMore(PagingParam pagingParam) {
				PPCore.getInstance().getExclusiveGameList(exclusiveGameAdapter.new MoreApiCallback<App>() {

					@Override
					public void addItem(List<App> appList) {
						for (App app : appList) {
							exclusiveGameAdapter.add(app);
						}
					}
				}, memberId, pagingParam);
			}
		});
		
		exclusiveGameAdapter.notifyDataSetChanged();
		}
	
	
	/**
	 * Request view: fetches basic member info only. Friend view: runs the four-part composite
	 * request. Both success paths end with hideLoading, and errors go to handleError.
	 */
	@Override
	protected final void loadData() {
		// Each success path calls hideLoading; the error paths hand the throwable to handleError.
		showLoading();
		if (isFriend) {
			ApiCallbackAdapter cb = new ApiCallbackAdapter() {

				// Only the first member of the returned list is shown; an empty list leaves the
				// header untouched but still hides the loading indicator.
				private void showMemberInfo(List<MemberInfo> data) {
					if (data.size() > 0) {
						final PPPlayerInfo playerInfo = (PPPlayerInfo) findViewById(R.id.dk);
						playerInfo.setNonEditable();
						
						final MemberInfo member = data.get(0);
						nickname = member.getNickname();
						playerInfo.getNick().setText(nickname);
						if (isFriend) {
							playerInfo.getFeeling().setText(R.string.bL);
						}
						
						final int imageWidth =  getResources().getDimensionPixelSize(R.dimen.J);
						PPUrlImage image = new PPUrlImage(Utility.getDrawableFromResource(R.drawable.dj, getResources()),
								Utility.getDrawableFromResource(R.drawable.eM, getResources()),
								member.getProfileImgUrl()).setCustomImageCoord(new int[] {imageWidth, imageWidth});

						playerInfo.getImage().setBackgroundDrawable(image.getIcon(new PPImageCallback() {

							@Override
							public void onImageLoaded(BitmapDrawable drawable) {
								playerInfo.getImage().setBackgroundDrawable(drawable);
							}
						}));
					}
					hideLoading();
				}

				@Override
				public void onError(Throwable e) {
					handleError(e);
				}

				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object data) {
					showMemberInfo((List<MemberInfo>) data);
				}

			};
			// The lookup takes an array, so the single id is wrapped in a one-element array; the
			// local name shadows the field.
			long[] memberId = {this.memberId};
			PPImpl.getInstance().requestMembersByMemberSrls(memberId, cb);
		} else {
			ApiCallbackAdapter cb = new ApiCallbackAdapter() {
				@SuppressWarnings("unchecked")
				private void bindComposite(Map<String, CompositeRespItem> items) {
					// bindFriendInfo runs first because it sets nickname, which bindExclusiveGames
					// and the friend count text then use.
					bindFriendInfo(items.get(friendKey));
					
					PagingList<App> commonApps = (PagingList<App>) items.get(commonAppsKey).getResultObject();
					bindMembershipApps(commonApps);
					
					PagingList<App> uniqueApps = (PagingList<App>)items.get(uniqueAppsKey).getResultObject();
					bindExclusiveGames(uniqueApps);
					
					PagingList<Friend> friends = (PagingList<Friend>)items.get(friendsOfFriendKey).getResultObject();
					appendFriends(friends);
					
					// The total game count is the sum of both list totals, for example 3 common
					// plus 2 exclusive gives 5.
					achievementInfo.setTotalGameCount(commonApps.getTotal() + uniqueApps.getTotal());
					
					hideLoading();
				}
				
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object data) {
					bindComposite((Map<String, CompositeRespItem>) data);
				}

				@Override
				public void onError(Throwable e) {
					handleError(e);
				}
			};
			PPCore core = PPCore.getInstance();
			core.executeCompositeReq(cb, setupViews(), null);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Without a stored bundle, the activity closes with whatever result was set before, and no
		// request extras are returned.
		if (resultExtras!=null) {
			Intent result = new Intent(getApplicationContext(), PPFriendInfo.class);
			result.putExtras(resultExtras);
			setResult(Activity.RESULT_OK, result);
		}
		super.onBackPressed();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the dialog for each id passed to showDialog; unknown ids fall through to the
		// superclass.
		Dialog d = null;
		if (id == dialogDelete) {
			d = UIHelper.createConfirmDialog(this,
					getString(R.string.gn), true,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								PPCore core = PPCore.getInstance();
								ApiCallbackAdapter cb = new ApiCallbackAdapter() {
									
									private void onDeleted() {
										// Deletion reports result code 1123888 and closes the
										// screen, instead of going through onBackPressed and
										// resultExtras.
										setResult(1123888);
										finish();
									}
									
									@Override
									public void onSuccess(Object data) {
										onDeleted();
									}
									
									@Override
									public void onError(Throwable t) {
										handleError(t);
									}
								};
								
								core.deleteFriend(cb, memberId);
								break;
							}
						}
					}, R.string.aj);
		} else if (id == dialogRequestSent) {
			AlertDialog dialog = UIHelper.createConfirmDialog(this, getString(R.string.gt,nickname), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, R.string.aj);
			
			d = dialog;
			
			// The result bundle is stored only when the dialog is dismissed, so a back press while
			// it is still open returns no request extras.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.dismiss();
					
					resultExtras = new Bundle();
					resultExtras.putLong("REQUEST_FRIEND", memberId);
					resultExtras.putInt("LIST_POSITION", listPosition);
				}
			});
			
		} else if (id == dialogAutoAccepted) {
			AlertDialog dialog = UIHelper.createConfirmDialog(this, getString(R.string.gu,nickname), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, R.string.aj);	
			
			d = dialog;
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.dismiss();
					
					resultExtras = new Bundle();
					// Uses the DONE_REQUEST_FRIEND key, which lets the caller tell an
					// auto-accepted request apart from a pending one (REQUEST_FRIEND).
					resultExtras.putLong("DONE_REQUEST_FRIEND", memberId);
					resultExtras.putInt("LIST_POSITION", listPosition);
				}
			});
			
		} else if (id == dialogError) {
			// The error dialog offers only the R.string.aj button, which dismisses it and leaves
			// the screen as it was.
			d = UIHelper.createConfirmDialog(this, getString(R.string.gr), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, R.string.aj);
		} else {
			d = super.onCreateDialog(id);
		}

		return d;		
	}
		
 }
