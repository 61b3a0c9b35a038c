/*
 * Loads and shows a game's info screen: app details, the member's rank and achievement summaries,
 * friends, leaderboard menus and, if the subclass wants them, notices. requestData sends a single
 * composite GET built by buildRequest. On success it stores the App, runs initViews to look up
 * views and wire listeners, and then runs the bind methods. Those methods fill the views and hide
 * sections the app does not support, and onLoaded is called last. The fields app, appTitle,
 * leafMenu and the view references are shared between these steps, so initViews must run before
 * any binding. SNS login results and dialogs go through one shared adapter.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Friend;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.MemberAchvSummary;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.MemberRankSummary;
import com.brareno.core.model.Notice;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.YN;
import com.brareno.ui.R;
import com.brareno.ui.internal.SnsLoginAdapter;
import com.brareno.ui.internal.SnsLoginHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonAdapter;
import com.brareno.ui.widget.PPCommonBaseItem;
import com.brareno.ui.widget.PPFriendItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class PPGameInfoController {

    /**
     * Each key tags one item of the composite request. buildRequest adds the item under the key
     * and requestData reads its response by the same key, so the two must match.
     */
    final String appInfoKey = "app_info";
    final String appMemberKey = "app_mem";
    final String appFriendKey = "app_frnd";
    final String appNoticeKey = "app_notice";
    final String leaderboardMenuKey = "lb_menus";

    /**
     * Read in initViews, buildRequest and onSuccess. It should return the same answer each time,
     * or a notice item is read that was never requested.
     */
    abstract boolean hasNotice();

    /**
     * Shared by onActivityResult and createSnsLoginDialog, so the dialog and the result handling
     * work on one adapter.
     */
    SnsLoginAdapter snsLoginAdapter = new SnsLoginAdapter();

    PPLoadingActivity activity;
    long appId;
    /**
     * Set from the leaderboard menu response only when exactly one root menu comes back. When
     * non-null, tapping the ranking section opens that board directly instead of the board list.
     */
    LeaderboardMenu leafMenu = null;
    String appTitle;
    /**
     * Assigned in onSuccess before initViews runs. The share listener and the adapter's showArrow
     * override created there read it.
     */
    App app;

    ImageView iconView;
    TextView globalRankText, friendRankText, achievedCountText, totalAchvCountText, earnedPointText;
    TextView globalRankPercentText, friendListStatusText, lastLoginText, titleText, leaderboardMenuText;
    Button shareButton;
    /**
     * Re-enables the share button 200 ms after a tap. It is created in initViews just after the
     * share listener that uses it.
     */
    private CountDownTimer cooldownTimer;

    PPCommonAdapter<PPFriendItem> friendAdapter;
    RoundedRectListView friendListView;

    LinearLayout noticeLayout;
    TextView noticeTopText;
    TextView noticeBottomText;
    /**
     * Decoded once in the constructor and passed to every PPFriendItem, so all friend rows share
     * these two drawables.
     */
    BitmapDrawable defaultAvatar = null;
    BitmapDrawable fallbackAvatar = null;

    /**
     * Only stores the activity and id and decodes the avatars. No views are looked up until
     * initViews.
     */
    PPGameInfoController(PPLoadingActivity activity, long appId) {
        this.activity = activity;
        this.appId = appId;
        this.defaultAvatar = Utility.getDrawableFromResource(R.drawable.dn, this.activity.getResources());
        this.fallbackAvatar = Utility.getDrawableFromResource(R.drawable.eP, this.activity.getResources());
    }

    /**
     * Called at the end of a successful load after all binding. If any step throws, handleError
     * runs instead and this is skipped.
     */
    abstract void onLoaded();

    /**
     * Decides which sections stay visible. Ranking is bound only when the leaderboard flag is Y
     * and a rank summary exists, and that outcome is passed on so the achievement block can pick
     * its background.
     */
    private void bindAppInfo(App app, MemberAppInfo memberAppInfo) {
        MemberRankSummary rankSummary = memberAppInfo.getRankSummary();
        boolean hasRankSummary = false;
        // Example: leaderboard Y with a null rank summary hides the ranking section, so
        // hasRankSummary stays false and achievements get the standalone backgrounds.
        if (app.getLeaderboardYn() == YN.Y && rankSummary != null) {
            bindRankSummary(app, memberAppInfo, rankSummary);
            hasRankSummary = true;
        } else {
            activity.findViewById(R.id.gN).setVisibility(View.GONE); // 랭킹
            leaderboardMenuText.setVisibility(View.GONE);
        }

        MemberAchvSummary achvSummary = memberAppInfo.getAchvSummary();
        if (app.getAchievementYn() == YN.Y) {
            bindAchvSummary(achvSummary, hasRankSummary);
        } else {
            activity.findViewById(R.id.c).setVisibility(View.GONE); // 업적
        }

        Utility.setFormattedText(lastLoginText, Utility.formatRelativeDate(memberAppInfo.getLastLoginDt()));

        // Friend comparison is offered only if the app has a leaderboard or achievements.
        // Otherwise the list is disabled, and the adapter's showArrow also returns false for that
        // case.
        if ((app.getLeaderboardYn() == YN.Y)
                || (app.getAchievementYn() == YN.Y)) {
            friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The row is read from the list's current adapter by position, so rows
                    // appended later by paging resolve correctly.
                    Intent intent = new Intent(activity.getApplicationContext(), PPCompareFriend.class);
                    intent.putExtra("MEMBER_ID",
                            ((PPFriendItem) ((PPCommonAdapter) friendListView.getAdapter()).getItem(i)).getFrnd()
                                    .getMemberId());
                    intent.putExtra("MEMBER_NAME",
                            ((PPFriendItem) ((PPCommonAdapter) friendListView.getAdapter()).getItem(i)).getFrnd()
                                    .getNickname());
                    intent.putExtra("APP_ID", appId);
                    intent.putExtra("APP_TITLE", appTitle);
                    // Every screen opened from this controller uses this same request code.
                    activity.startActivityForResult(intent, 1123777);
                }
            });
        } else {
            friendListView.setEnabled(false);
        }
    }

    /**
     * A global rank of zero or below means none exists yet. Then every child of the rank container
     * is hidden and the no-data view is shown instead of the numbers.
     */
    private void bindRankSummary(App app, MemberAppInfo memberAppInfo, MemberRankSummary rankSummary) {

        leaderboardMenuText.setVisibility(View.VISIBLE);

        int globalRank = memberAppInfo.getRankSummary().getGlobalRank();
        // 아직 글로벌 랭킹이 없는 경우.
        if (globalRank <= 0) {
            ViewGroup g = (ViewGroup) activity.findViewById(R.id.dE);
            for (int i = 0; i < g.getChildCount(); i++) {
                g.getChildAt(i).setVisibility(View.GONE);
            }

            activity.findViewById(R.id.fr).setVisibility(View.VISIBLE); // nodata
        } else {
            int globalTotal = memberAppInfo.getRankSummary().getGlobalTotal();
            // The percent and its label both come from Utility helpers fed the rank and the total.
            int globalRankPercent = Utility.toDisplayPercent(globalRank, globalTotal);
            String rankPercentString = Utility.getProgressLabel(globalRank, globalTotal, activity.getResources());

            Utility.setFormattedText(globalRankText, globalRank);
            Utility.setFormattedText(globalRankPercentText, rankPercentString, globalRankPercent);
            // The plural form is chosen from the friend total clamped to int. The next line passes
            // the friend rank and total to Utility.setFormattedText on the same view.
            friendRankText.setText(activity.getApplicationContext().getResources()
                    .getQuantityText(R.plurals.j, Utility.clampToInt(rankSummary.getFriendTotal())));
            Utility.setFormattedText(friendRankText, rankSummary.getFriendRank(), rankSummary.getFriendTotal());
        }

        // With achievements off, the ranking block stands alone and takes different backgrounds.
        if (app.getAchievementYn() == YN.N) {
            activity.findViewById(R.id.dC).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.N));
            ((View) activity.findViewById(R.id.dE).getParent())
                    .setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.eB));
        }
    }

    /**
     * A null summary is replaced by a default-constructed one, so the text views are still set
     * instead of throwing.
     */
    private void bindAchvSummary(MemberAchvSummary achvSummary, boolean hasRankSummary) {
        if (achvSummary == null) {
            achvSummary = new MemberAchvSummary();
        }

        Utility.setFormattedText(achievedCountText, achvSummary.getAchievedCount());
        Utility.setFormattedText(totalAchvCountText, achvSummary.getTotalCount());
        Utility.setFormattedText(earnedPointText, achvSummary.getEarnedPoint(), achvSummary.getTotalPoint());

        // Mirrors the case in bindRankSummary: with no ranking block shown, the achievement views
        // take the standalone backgrounds.
        if (!hasRankSummary) {
            activity.findViewById(R.id.dA).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.N));
            ((View) activity.findViewById(R.id.dB).getParent())
                    .setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.eB));
        }
    }

    /**
     * Replaces the adapter contents with the first page and stores the next page parameter. It
     * registers a listener that fetches later pages with getGameFriendList and appends them. An
     * empty first page hides the list and shows the invite button.
     */
    private void bindFriendList(final PagingList<Friend> friendList, final String appTitle) {
        friendAdapter.clear();

        for (Friend aFriendList : friendList.getList()) {
            friendAdapter.add(new PPFriendItem(aFriendList, defaultAvatar, fallbackAvatar));
        }
        // The adapter keeps this parameter and hands it to onMore when more rows are needed.
        friendAdapter.setPagingParam(friendList.nextPageParam());
        friendAdapter.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMore(PagingParam nextPage) {
                PPCore.getInstance().getGameFriendList(
                        Objects.requireNonNull(friendAdapter).new MoreApiCallback<Friend>() {
                            @Override
                            public void addItem(List<Friend> moreList) {
                                for (Friend aMoreList : moreList) {
                                    friendAdapter.add(new PPFriendItem(aMoreList, defaultAvatar, fallbackAvatar));
                                }
                            }
                        }, appId, nextPage);
            }
        });

        // Notifies once, after the whole first page is added.
        friendAdapter.notifyDataSetChanged();

        if (friendList.getList().size() == 0) {

            friendListView.setVisibility(View.GONE);

            // The resource text is set first and Utility.setFormattedText is applied after it with
            // the app title. The two calls stay in this order.
            friendListStatusText.setText(R.string.bU);
            Utility.setFormattedText(friendListStatusText, appTitle);

            Button inviteFriendButton = (Button) activity.findViewById(R.id.ek);
            inviteFriendButton.setVisibility(View.VISIBLE);
            inviteFriendButton.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View view) {
                    // Uses the same dialog id as the other invite listeners in this class.
                    activity.showDialog(2);
                }
            });
        } else {
            // The total is clamped to int only to choose the plural form. The unclamped total is
            // then passed as a format argument.
            String s = activity.getResources().getQuantityString(R.plurals.d,
                    Utility.clampToInt(friendList.getTotal()));
            friendListStatusText.setText(s);
            Utility.setFormattedText(friendListStatusText, appTitle, friendList.getTotal());
        }
    }

    /**
     * Performs the same steps as the empty-list branch of bindFriendList: hide the list, set the
     * status text and show the invite button.
     */
    private void showEmptyFriends(String appTitle) {
        friendListView.setVisibility(View.GONE);

        friendListStatusText.setText(R.string.bU);
        Utility.setFormattedText(friendListStatusText, appTitle);

        Button inviteFriendButton = (Button) activity.findViewById(R.id.ek);
        inviteFriendButton.setVisibility(View.VISIBLE);
        inviteFriendButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) {
                activity.showDialog(2);
            }
        });
    }

    /**
     * Routes exceptions thrown while binding to the activity's error display.
     */
    void handleError(Throwable e) {
        activity.showError(e);
    }

    /**
     * Only the notice at index 0 of the returned list is shown, and tapping the layout opens the
     * full notice list for this app. An empty list hides both the notice layout and R.id.eY.
     */
    final void bindNotice(PagingList<Notice> appNotices) {

        if (appNotices.getList().size() > 0) {
            final Notice latestNotice = appNotices.getList().get(0);
            PPNoticeList.NoticeItem noticeItem = new PPNoticeList.NoticeItem(latestNotice);

            noticeTopText.setText(noticeItem.getTopString());
            noticeBottomText.setText(noticeItem.getBottomString(activity.getApplicationContext()));
            noticeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity.getApplicationContext(), PPNoticeList.class);
                    intent.putExtra("appID", appId);
                    activity.startActivity(intent);
                }
            });
        } else {
            noticeLayout.setVisibility(View.GONE);
            activity.findViewById(R.id.eY).setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view, wires the click listeners and builds the friend adapter. It runs inside
     * onSuccess each time data loads, after app is set and before any bind method reads these
     * fields.
     */
    @SuppressWarnings("deprecation")
    final void initViews() {
        iconView = (ImageView) activity.findViewById(R.id.em);
        globalRankText = (TextView) activity.findViewById(R.id.er);
        friendRankText = (TextView) activity.findViewById(R.id.eq);
        achievedCountText = (TextView) activity.findViewById(R.id.eh);
        totalAchvCountText = (TextView) activity.findViewById(R.id.eg);
        earnedPointText = (TextView) activity.findViewById(R.id.ep);

        globalRankPercentText = (TextView) activity.findViewById(R.id.es);
        friendListStatusText = (TextView) activity.findViewById(R.id.el);
        lastLoginText = (TextView) activity.findViewById(R.id.en);
        titleText = (TextView) activity.findViewById(R.id.eu);
        leaderboardMenuText = (TextView) activity.findViewById(R.id.ei);

        shareButton = (Button) activity.findViewById(R.id.et);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disables the button, then cancels and restarts the timer, so repeated taps
                // within 200 ms are ignored and each tap restarts the countdown.
                shareButton.setEnabled(false);
                cooldownTimer.cancel();
                cooldownTimer.start();
                // Subject and body come from format resources filled with the app's title, short
                // shop URL, long description and the logged-in member's nickname.
                String title = activity.getString(R.string.gl, app.getAppTitle());
                String body = activity.getString(R.string.gk, PPCore
                                .getInstance().getLoginMember().getNickname(),
                        app.getAppTitle(), app.getShortShopUrl(),
                        app.getLongDesc());
                UIHelper.sendEmail(activity, title, body);
            }
        });

        // A single 200 ms interval; onTick does nothing and only onFinish matters.
        cooldownTimer = new CountDownTimer(200L, 200L) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                shareButton.setEnabled(true);
            }
        };

        // Registered here as well as in the empty-friends paths, so the button responds whichever
        // path makes it visible.
        Button inviteFriendButton = (Button) activity.findViewById(R.id.ek);
        inviteFriendButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) {
                activity.showDialog(2);
            }
        });

        friendListView = (RoundedRectListView) activity.findViewById(R.id.ej);

        // Hides row arrows when both achievements and leaderboard are off, which matches the
        // disabled list in bindAppInfo. Each row's R.id.dj image is set to a fixed drawable.
        friendAdapter = new PPCommonAdapter<PPFriendItem>(activity, R.layout.aM) {

            @Override
            protected boolean showArrow() {
                if (app.getAchievementYn() == YN.N && app.getLeaderboardYn() == YN.N) {
                    return false;
                }
                return super.showArrow();
            }

            @Override
            protected void setItemContent(int position, View v, PPFriendItem item) {
                // The default content is bound first and the image is set after it, so the fixed
                // drawable is what remains.
                super.setItemContent(position, v, (PPFriendItem) item);
                ((ImageView) v.findViewById(R.id.dj)).setImageResource(R.drawable.de);
            }

            // Repeats the same two steps as setItemContent for one row.
            private void bindFriendItem(int position, View v, final PPFriendItem item) {
                super.setItemContent(position, v, item);
                ((ImageView) v.findViewById(R.id.dj)).setImageResource(R.drawable.de);
            }
        };

        friendListView.setAdapter(friendAdapter);
        friendListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        friendAdapter.setListViewHeightAutoChange(friendListView);

        noticeLayout = (LinearLayout) activity.findViewById(R.id.eX);
        noticeTopText = (TextView) activity.findViewById(R.id.fJ);
        noticeBottomText = (TextView) activity.findViewById(R.id.fI);

        if (!hasNotice()) { // 공지 정보 없애기
            activity.findViewById(R.id.eY).setVisibility(View.GONE);
            noticeLayout.setVisibility(View.GONE);
        }

        // Only visibility is set here. The notice texts and click target are filled later by
        // bindNotice.
        if (hasNotice()) { // 공지 정보 전시
            noticeLayout.setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.eY).setVisibility(View.GONE);
            noticeLayout.setVisibility(View.GONE);
        }

        // With a single leaf menu known, opens that board directly with WHITELABEL false.
        // Otherwise it mirrors the pressed state onto R.id.dE and opens the board list.
        activity.findViewById(R.id.gN).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (leafMenu != null) {
                    Intent intent = new Intent(activity.getApplicationContext(), PPLeaderBoard.class);

                    intent.putExtra("APP_ID", appId);
                    intent.putExtra("BOARD", leafMenu);
                    intent.putExtra("WHITELABEL", false);
                    activity.startActivityForResult(intent, 1123777);
                } else {
                    activity.findViewById(R.id.dE).setPressed(v.isPressed());

                    Intent intent = new Intent(activity.getApplicationContext(), PPLeaderBoardList.class);
                    intent.putExtra("APP_ID", appId);
                    activity.startActivityForResult(intent, 1123777);
                }
            }
        });

        // Opens the achievement screen for this app with the shared request code.
        activity.findViewById(R.id.c).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(activity.getApplicationContext(), PPAchievementMain.class);
                intent.putExtra("APP_ID", appId);
                activity.startActivityForResult(intent, 1123777);
            }
        });
    }

    private CompositeUrlRequest buildRequest() {
        Map<String, Object> params = Util.newMap("app_id", appId, "member_id", "@self");
        PagingParam pg = new PagingParam(0L);
        Map<String, Object> pgMap = pg.toMap();
        pgMap.putAll(params);
        @SuppressWarnings("deprecation") CompositeUrlRequest compositeReq = new CompositeUrlRequest(HttpMethod.GET);

        // Added to the shared map, so menu_id is sent with the friend and notice items as well as
        // the leaderboard list.
        pgMap.put("menu_id", "@top");
        compositeReq.addReqItem(new CompositeReqItem(appInfoKey, RequestFactory.APP_INFO, params));
        compositeReq.addReqItem(new CompositeReqItem(appMemberKey, RequestFactory.MEMBER_APP_INFO, params));
        compositeReq.addReqItem(new CompositeReqItem(appFriendKey, RequestFactory.MEMBER_APP_FRNDS, pgMap));
        compositeReq.addReqItem(new CompositeReqItem(leaderboardMenuKey, RequestFactory.APP_LB_LIST, pgMap));
        if (hasNotice()) {
            compositeReq.addReqItem(new CompositeReqItem(appNoticeKey, RequestFactory.APP_NOTICES, pgMap));
        }
        return compositeReq;
    }

    /**
     * Does nothing while the activity's loading flag is set. Otherwise it sets the flag and shows
     * loading before sending the request.
     */
    final void requestData() {

        if (!activity.loading.get()) {
            activity.loading.set(true);
            activity.showLoading();
            PPCore brareNo = PPCore.getInstance();

            brareNo.executeCompositeReq(new ApiCallbackAdapter() {
                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(Object result) {
                    // The result maps each request key to its response item.
                    Map<String, CompositeRespItem> compositeRespData = (Map<String, CompositeRespItem>) result;
                    // Everything from reading items to onLoaded is inside this try. A missing
                    // item, a null result or a failed cast goes to handleError, and onLoaded is
                    // skipped.
                    try {
                        CompositeRespItem appInfoItem = compositeRespData.get(appInfoKey);
                        app = (App) appInfoItem.getResultObject();

                        // Must follow the assignment of app, since listeners and the adapter read
                        // it, and precede the bind calls, which use the view fields it sets.
                        initViews();

                        appTitle = app.getAppTitle();
                        titleText.setText(appTitle);
                        // The icon loads asynchronously at the pixel size of dimension H and is
                        // set when the bitmap arrives.
                        ImageGetter.getImage(new ImageCallbackAdapter() {
                            @Override
                            public void onLoad(Bitmap bitmap) {
                                iconView.setImageBitmap(bitmap);
                            }
                        }, app.getImageUrl(activity.getResources().getDimensionPixelSize(R.dimen.H)), true);

                        CompositeRespItem appMemInfoItem = compositeRespData.get(appMemberKey);
                        MemberAppInfo memberAppInfo = (MemberAppInfo) appMemInfoItem.getResultObject();

                        CompositeRespItem appFriendItem = compositeRespData.get(appFriendKey);
                        PagingList<Friend> friendList = (PagingList<Friend>) appFriendItem.getResultObject();

                        bindAppInfo(app, memberAppInfo);
                        bindFriendList(friendList, appTitle);

                        if (hasNotice()) {
                            CompositeRespItem appNoticeItem = compositeRespData.get(appNoticeKey);
                            PagingList<Notice> appNotices = (PagingList<Notice>) appNoticeItem.getResultObject();
                            bindNotice(appNotices);
                        }

                        CompositeRespItem leaderboardMenusItem = compositeRespData.get(leaderboardMenuKey);
                        List<LeaderboardMenu> rootMenus = (List<LeaderboardMenu>) leaderboardMenusItem.getResultObject();

                        // leafMenu changes only when exactly one root menu comes back: it is set
                        // if that menu is a leaf, cleared if not. With zero or several menus the
                        // previous value stays.
                        if (rootMenus != null && rootMenus.size() == 1) {
                            if (rootMenus.get(0).isLeaf()) {
                                leafMenu = rootMenus.get(0);
                            } else {
                                leafMenu = null;
                            }
                        }

                        // The first root menu marked default supplies the label. If none is
                        // marked, the label keeps its current text.
                        if (rootMenus != null) {
                            for (LeaderboardMenu rootMenu : rootMenus) {
                                if (rootMenu.isDefault()) {
                                    leaderboardMenuText.setText(rootMenu.getMenuName());
                                    break;
                                }
                            }
                        }

                        // Sharing is hidden when the app's Android flag is N. Otherwise the button
                        // shows the ellipsized title.
                        if (app.getAndroidYn() == YN.N) {
                            shareButton.setVisibility(View.GONE);
                        } else {
                            Utility.setEllipsizedText(shareButton, appTitle);
                        }

                        onLoaded();
                    } catch (Throwable e) {
                        handleError(e);
                    }
                }

                // Request failures are shown directly, without going through handleError.
                @Override
                public void onError(Throwable error) {
                    activity.showError(error);
                }
            }, buildRequest(), null);
        }
    }

    /**
     * Delegates to SnsLoginHelper with the shared adapter and returns its result.
     */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return SnsLoginHelper.handleActivityResult(requestCode, resultCode, data, activity, snsLoginAdapter);
    }

    /**
     * Built with the same adapter that onActivityResult uses.
     */
    public final Dialog createSnsLoginDialog() {
        return UIHelper.createSnsLoginDialog(activity, snsLoginAdapter);
    }
}
