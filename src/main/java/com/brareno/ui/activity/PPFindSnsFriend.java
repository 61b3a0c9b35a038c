/*
 * Shows, for one social network named by the launching intent, two lists: friends who are already
 * PP users and friends who are not, and each friend in the second list can be sent an invite
 * message. initContent wires the views, adapters and count observers, then loadData sends one
 * composite GET whose three items (PP users, non-PP users, app info) come back keyed by the key
 * fields. The success path fills both adapters and stores the app info that the invite text needs.
 * When the server reports that friend mapping is still running, a background thread fills a
 * progress bar one step per second and then repeats the request; a second such report shows a
 * retry button instead. The two total fields drive the count labels through data set observers.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.SnsRegInfo;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.PagingParam;
import com.brareno.core.model.SnsService;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.OnMoreListener;
import com.brareno.ui.widget.PPCommonButtonAdapter;
import com.brareno.ui.widget.PPCommonButtonItem;
import com.brareno.ui.widget.PPFriendRequestAdapter;
import com.brareno.ui.widget.PPFriendRequestItem;
import com.brareno.ui.widget.PPTitle;
import com.brareno.ui.widget.RoundedRectListView;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.List;
import java.util.Map;

public class PPFindSnsFriend extends PPTitleActivity {
    /**
     * Set from the "SNS" extra in initContent. It picks the label, is sent as sns_cd, and is
     * passed to every paging and invite call.
     */
    SnsService snsService;
    BitmapDrawable defaultProfileImage;
    BitmapDrawable defaultIcon;

    /**
     * Display name of the network, used in the title and in the non-PP count line; the switch in
     * initContent sets it.
     */
    String snsLabel = null;
    Map<String, SNSFriendItem> friendItems = Util.newMap();

    /**
     * False until the first countdown starts. After that, a repeat of the mapping error shows the
     * retry button instead of counting down again.
     */
    boolean retryWaiting = false;
    /**
     * These tags name each part of the composite request, and requestFriendLists reads the
     * response map by the same tags, so request and response must use identical strings.
     */
    final String ppUsersKey = "pp_users";
    final String nonPpUsersKey = "non_pp_users";
    final String appInfoKey = "app_info";

    RoundedRectListView ppUsersList;
    PPFriendRequestAdapter friendAdapter;
    TextView ppUsersCountText;
    TextView nonPpUsersCountText;
    /**
     * These are server totals, not the number of rows loaded. Loading another page leaves them
     * unchanged, while a successful friend request or invite lowers them by one.
     */
    long ppUsersTotal;
    long nonPpUsersTotal;

    RoundedRectListView nonPpUsersList;
    PPCommonButtonAdapter<SNSFriendItem> nonPpUsersAdapter;

    View.OnClickListener inviteClickListener;
    /**
     * Null until the first successful load. The invite listener reads its title and short shop
     * URL.
     */
    App appInfo;

    View loadingLayout;

    @Override
    final int getContentLayoutId() {
        return R.layout.Y;
    }

    @Override
    final void initContent() {
        setTitle(R.string.bH);
        defaultProfileImage = Utility.getDrawableFromResource(R.drawable.dn, getResources());
        defaultIcon = Utility.getDrawableFromResource(R.drawable.eP, getResources());

        Bundle bundle = getIntent().getExtras();
        snsService = (SnsService) bundle.get("SNS");
        // Switching on an enum throws NullPointerException when the value is null, so the "SNS"
        // extra must be present.
        switch (snsService) {
            case TWT:
                snsLabel = getString(R.string.hf);
                break;
            case WEIBO:
                snsLabel = getString(R.string.hg);
                break;
            case KAIXIN:
                snsLabel = getString(R.string.he);
                break;
            // Any service without its own case gets the generic label string.
            default:
                snsLabel = getString(R.string.hc);
                break;
        }

        PPTitle title = (PPTitle) findViewById(R.id.gl);
        title.setText(getString(R.string.bP, snsLabel));

        ppUsersList = (RoundedRectListView) findViewById(R.id.dl);
        ppUsersCountText = (TextView) findViewById(R.id.fm);
        nonPpUsersCountText = (TextView) findViewById(R.id.de);
        nonPpUsersList = (RoundedRectListView) findViewById(R.id.gi);
        loadingLayout = findViewById(R.id.gd);

        // The total is lowered before super runs, so any change notification that follows already
        // sees the new count.
        friendAdapter = new PPFriendRequestAdapter(getApplicationContext()) {
            @Override
            public void onBtnSuccess(PPFriendRequestItem item) {
                // update ui
                ppUsersTotal--;
                super.onBtnSuccess(item);
            }
        };

        friendAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // At zero the label is hidden. Otherwise the plural form is chosen from the total,
                // and setFormattedText then fills the number into that text.
                if (ppUsersTotal == 0) {
                    ppUsersCountText.setVisibility(View.GONE);
                } else {
                    // getQuantityString takes an int, so the long total is clamped first.
                    String tmpstr = getApplicationContext().getResources().getQuantityString(R.plurals.i, Utility.clampToInt(ppUsersTotal));
                    ppUsersCountText.setText(tmpstr);

                    Utility.setFormattedText(ppUsersCountText, ppUsersTotal);
                }
            }
        });
        ppUsersList.setAdapter(friendAdapter);
        friendAdapter.setListViewHeightAutoChange(ppUsersList);

        inviteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the row's SNSFriendItem, because getButtonTagInfo returns the item
                // itself.
                final SNSFriendItem tag = (SNSFriendItem) v.getTag();
                // The row is marked busy and the list invalidated so it redraws in that state
                // until the callback clears the flag.
                tag.setProcessing(true);
                nonPpUsersAdapter.notifyDataSetInvalidated();

                String nickname = PPCore.getInstance().getLoginMember().getNickname();
                // Rows exist only after a successful load, and the same callback sets appInfo, so
                // appInfo is set by the time a row's button can be clicked.
                String message = getString(R.string.hd, nickname
                        , appInfo.getAppTitle()
                        , appInfo.getShortShopUrl());
                PPCore.getInstance().inviteSnsFriend(new ApiCallbackAdapter() {

                    // On success the friend leaves the list and the total drops by one.
                    // notifyDataSetChanged then runs the count observer, which hides the label
                    // once the total reaches zero.
                    private void removeItem() {
                        tag.setProcessing(false);
                        nonPpUsersAdapter.remove(tag);
                        nonPpUsersTotal--;
                        nonPpUsersAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the row stays in place with its busy flag cleared, and an
                        // alert is shown.
                        tag.setProcessing(false);
                        nonPpUsersAdapter.notifyDataSetInvalidated();
                        UIHelper.showSimpleAlert(PPFindSnsFriend.this, getString(R.string.gr));
                    }

                    @Override
                    public void onSuccess(Object result) {
                        removeItem();
                    }

                }, snsService, tag.regInfo.getSnsUserSrl(), message);
            }
        };

        nonPpUsersAdapter = new PPCommonButtonAdapter<SNSFriendItem>(getApplicationContext(), getString(
                R.string.bM));

        nonPpUsersList.setAdapter(nonPpUsersAdapter);
        nonPpUsersAdapter.setListViewHeightAutoChange(nonPpUsersList);
        // This observer, unlike the PP-user one, sets the label visible again before filling in
        // the text.
        nonPpUsersAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Hidden at a total of 0 and shown again at any other. A successful invite lowers
                // the total and notifies, so this line follows each removal.
                if (nonPpUsersTotal == 0) {
                    nonPpUsersCountText.setVisibility(View.GONE);
                } else {
                    nonPpUsersCountText.setVisibility(View.VISIBLE);
                    String tmpstr = getApplicationContext().getResources().getQuantityString(R.plurals.b, Utility.clampToInt(nonPpUsersTotal));
                    nonPpUsersCountText.setText(tmpstr);

                    Utility.setFormattedText(nonPpUsersCountText, snsLabel, nonPpUsersTotal);
                }
            }
        });

        loadData();
    }

    @Override
    protected final void loadData() {
        showLoading();
        requestFriendLists();
    }

    private void requestFriendLists() {
        PPCore core = PPCore.getInstance();
        // The final null argument is passed unchanged to executeCompositeReq.
        core.executeCompositeReq(new ApiCallbackAdapter() {
                                     @Override
                                     public void onSuccess(Object result) {
                                         // The result maps each request item's key to its response
                                         // item.
                                         Map<String, CompositeRespItem> respMap = (Map<String, CompositeRespItem>) result;

                                         // Both totals are summed. For example, 0 PP users plus 0
                                         // non-PP users gives 0, which shows the empty-state view
                                         // with the network's name.
                                         long memberCnt = 0;

                                         PagingList<MemberInfo> ppUsers = (PagingList<MemberInfo>) respMap.get(ppUsersKey).getResultObject();
                                         memberCnt += ppUsers.getTotal();
                                         showPpUsers(ppUsers);

                                         PagingList<SnsRegInfo> nonPPUsers = (PagingList<SnsRegInfo>) respMap.get(nonPpUsersKey).getResultObject();
                                         memberCnt += nonPPUsers.getTotal();
                                         showNonPpUsers(nonPPUsers);

                                         appInfo = (App) respMap.get(appInfoKey).getResultObject();

                                         // The loading layout is swapped for the content container
                                         // only while it is visible, as on the first load or after
                                         // a countdown.
                                         if (loadingLayout.getVisibility() == View.VISIBLE) {
                                             findViewById(R.id.gf).setVisibility(View.VISIBLE);
                                             loadingLayout.setVisibility(View.GONE);
                                         }
                                        if ( memberCnt == 0 ) {
                                             String snsName = UIHelper.getSnsName(PPFindSnsFriend.this, snsService);
                                             TextView tv = (TextView) findViewById(R.id.cW);
                                             Utility.setFormattedText(tv, snsName);
                                             findViewById(R.id.cV).setVisibility(View.VISIBLE);
                                         }
                                         hideLoading();
                                     }

                                     @Override
                                     public void onError(Throwable e) {
                                         if (e instanceof ApiFailException) {
                                             ApiFailException ae = (ApiFailException) e;

                                             switch (ae.resultCode) {
                                                 case API_ERR_REQ_SNS_MAPPING_FRIENDS:
                                                     // 카운트 다운
                                                     try {
                                                         // The wait in seconds comes from the "delay" error
                                                         // parameter. A missing or non-numeric value throws,
                                                         // is caught, and the break then leads to showError.
                                                         int delay = Integer.parseInt(ae.errorParams.get("delay").toString());
                                                         // The first mapping error starts the countdown. A
                                                         // later one, with retryWaiting already true, offers
                                                         // the retry button with the same delay.
                                                         if (!retryWaiting) {
                                                             hideLoading();
                                                             startCountdown(delay);
                                                         } else {
                                                             showRetryButton(delay);
                                                         }
                                                         // Returning here skips showError while a countdown
                                                         // or retry is pending.
                                                         return;
                                                     } catch (Throwable ignored) {
                                                     }
                                                     break;
                                                 case API_ERR_REQ_SNS_REGISTER:
                                                     // The SNS status is updated, and the break then
                                                     // falls through to showError.
                                                     PPCore.getInstance().updateSnsStatusByError(snsService);
                                                     break;
                                                 // Any other API code reaches showError, and a
                                                 // non-API throwable also reaches it.
                                                 default:
                                                     // other API failures are shown too
                                                     break;
                                             }
                                         }
                                         showError(e);
                                     }

                                 }, createFriendRequest(),
                null);
    }

    private CompositeUrlRequest createFriendRequest() {
        // pp users
        Map<String, Object> ppUserParam = (new PagingParam(0L)).toMap();
        ppUserParam.put("sns_cd", snsService.name());

        CompositeUrlRequest compositeRequest = new CompositeUrlRequest(HttpMethod.GET);
        // Every item is required to succeed; the success callback reads all three entries without
        // checking for null.
        compositeRequest.setShouldAllRequestSuccess(true);
        CompositeReqItem ppUserReq = new CompositeReqItem(ppUsersKey, RequestFactory.EXTERN_PP_USERS, ppUserParam);

        compositeRequest.addReqItem(ppUserReq);

        // sns friends (same paging parameters as pp users)
        CompositeReqItem nonPpUserReq = new CompositeReqItem(nonPpUsersKey, RequestFactory.EXTERN_NON_PP_USERS, ppUserParam);
        compositeRequest.addReqItem(nonPpUserReq);

        // app info
        Map<String, Object> appParams = Util.newMap();
        appParams.put("app_id", PPCore.getInstance().getConfig().appId);
        appParams.put("device_cd", "ANDROID");
        CompositeReqItem appReqItem = new CompositeReqItem(appInfoKey, RequestFactory.APP_INFO, appParams);
        compositeRequest.addReqItem(appReqItem);

        return compositeRequest;
    }

    /**
     * Hides both the loading layout and the content and shows the retry container. Each call sets
     * a new click listener on the button, which replaces the old one and restarts the countdown
     * with the same number of seconds.
     */
    private void showRetryButton(final int seconds) {
        loadingLayout.setVisibility(View.GONE);

        findViewById(R.id.gf).setVisibility(View.GONE);
        findViewById(R.id.gg).setVisibility(View.VISIBLE);

        Button retryBtn = (Button) findViewById(R.id.gh);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCountdown(seconds);
            }
        });
    }

    Thread countdownThread = null;

    protected final void startCountdown(final int seconds) {
        retryWaiting = true;

        // If the retry button or content was showing, it is swapped back to the loading layout.
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            findViewById(R.id.gf).setVisibility(View.GONE);
            findViewById(R.id.gg).setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ge);
        // Each step of the bar stands for one second, counted up from 0 to the delay.
        progressBar.setMax(seconds);
        progressBar.setProgress(0);
        // The loop rereads max and progress from the bar on each pass, and the increments are
        // posted to the bar's UI thread. For example, with seconds = 5 it runs while progress is
        // 0, 1, 2 or 3, so it waits about four seconds and then calls requestFriendLists from this
        // thread.
        countdownThread = new Thread(new Runnable() {
            public void run() {
                int max = progressBar.getMax();
                int progress = progressBar.getProgress();

                while (max - progress > 1) {
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.incrementProgressBy(1);
                        }
                    });
                    try {
                        // An interrupted sleep is ignored and the loop simply continues.
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    max = progressBar.getMax();
                    progress = progressBar.getProgress();
                }
                requestFriendLists();
            }
        });
        countdownThread.start();
    }

    @SuppressWarnings("unchecked")
    protected final void showPpUsers(PagingList<MemberInfo> list) {
        // The adapter is cleared first, so a reload replaces the rows instead of adding to them.
        friendAdapter.clear();
        if (list != null) {
            ppUsersTotal = list.getTotal();
            List<MemberInfo> items = list.getList();

            for (MemberInfo item : items) {
                friendAdapter.add(item);
            }
        }

        // The adapter keeps the next page's parameters for its next "more" request.
        friendAdapter.setPagingParam(list.nextPageParam());
        friendAdapter.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMore(PagingParam pagingParam) {
                // Each further page from listExternPPMember is appended through addItem. The total
                // is left as the server first reported it.
                PPCore.getInstance().listExternPPMember(friendAdapter.new MoreApiCallback<MemberInfo>() {
                    @Override
                    public void addItem(List<MemberInfo> result) {
                        for (MemberInfo item : result) {
                            friendAdapter.add(item);
                        }
                    }
                }, snsService, pagingParam);
            }
        });

        // This notification runs the count observer, which updates the PP-user label.
        friendAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    protected final void showNonPpUsers(PagingList<SnsRegInfo> list) {
        // Mirrors showPpUsers, but wraps each SnsRegInfo in an SNSFriendItem so the row gets an
        // invite button.
        nonPpUsersAdapter.clear();
        if (list != null) {
            nonPpUsersTotal = list.getTotal();
            List<SnsRegInfo> items = list.getList();

            for (SnsRegInfo item : items) {
                SNSFriendItem pitem = new SNSFriendItem(item);
                nonPpUsersAdapter.add(pitem);
            }
        }

        nonPpUsersAdapter.setPagingParam(list.nextPageParam());
        nonPpUsersAdapter.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMore(PagingParam pagingParam) {
                // Further pages from listExternNonPPMember are wrapped and appended in the same
                // way as the first page.
                PPCore.getInstance().listExternNonPPMember(nonPpUsersAdapter.new MoreApiCallback<SnsRegInfo>() {
                    @Override
                    public void addItem(List<SnsRegInfo> result) {
                        for (SnsRegInfo item : result) {
                            SNSFriendItem pitem = new SNSFriendItem(item);
                            nonPpUsersAdapter.add(pitem);
                        }
                    }
                }, snsService, pagingParam);

            }
        });

        nonPpUsersAdapter.notifyDataSetChanged();
    }

    /**
     * Row model for a non-PP friend: the registration info, a busy flag that the invite flow
     * toggles, and the profile image with the two default drawables.
     */
    class SNSFriendItem implements PPCommonButtonItem {
        SnsRegInfo regInfo;
        boolean processing;
        PPUrlImage icon;

        public SNSFriendItem(SnsRegInfo info) {
            this.regInfo = info;
            icon = new PPUrlImage(defaultProfileImage, defaultIcon, info.getSnsProfileImgUrl());
        }

        @Override
        public PPImage getIcon() {
            return icon;
        }

        @Override
        public CharSequence getTopString() {
            return regInfo.getSnsName();
        }

        @Override
        public CharSequence getBottomString(Context context) {
            // Returning null leaves the row without a second line of text.
            return null;
        }

        @Override
        public int getItemId() {
            // The row id is the hash of the SNS user serial, so two different serials can map to
            // the same id.
            return regInfo.getSnsUserSrl().hashCode();
        }


        @Override
        public Object getButtonTagInfo() {
            // Returning the item itself lets the invite listener cast the view's tag back to
            // SNSFriendItem.
            return this;
        }

        @Override
        public View.OnClickListener getButtonClickListener() {
            // All rows share one listener, which tells the rows apart by the view's tag.
            return inviteClickListener;
        }

        @Override
        public boolean isProcessing() {
            return processing;
        }

        @Override
        public void setProcessing(boolean loading) {
            processing = loading;
        }

    }
}
