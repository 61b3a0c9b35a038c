/*
 * Hosts a four-tab dashboard, with each tab's content an activity started from an Intent and the
 * Friend tab's indicator showing a message badge count. onCreate fixes the orientation, sets the
 * layout, registers the activity with UIHelper, fills the header, builds the tabs and then starts
 * badge updates. Badge data flows from a "com.brareno.bc.badge.update" broadcast to BadgeReceiver,
 * then requestBadgeCount, then the server callback, then setBadgeCount and the tab widget. The
 * receiver is registered in onCreate and onRestart and unregistered in onStop and finish. The
 * selected tab is kept in currentTab and saved under "DASHBOARD_TAPID".
 */
package com.brareno.ui.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPTabWidget;

import java.util.Map;

public class BrareNoMain extends TabActivity {

    /**
     * Constant names double as TabHost tags via toString and are mapped back with valueOf, so
     * renaming one changes both the tag and the value read from extras or saved state.
     */
    public enum TabId {
        Game, Me, Friend, PP
    }

    /**
     * Together with badgeReceiver, set only by registerBadgeReceiver; a null badgeReceiver means
     * nothing is registered.
     */
    IntentFilter       badgeFilter;
    BadgeReceiver      badgeReceiver;

    /**
     * Receives every setBadgeCount update; addTab replaces it with the widget actually attached to
     * the Friend tab.
     */
    private PPTabWidget tabWidget;
    /**
     * Last known count, seeded into the Friend widget when that tab is built.
     */
    private int        badgeCount = 0;

    /**
     * Set from the launch extra or saved state before the first tab is selected, then tracked by
     * the tab-change listener.
     */
    TabId              currentTab = null;

    /**
     * Exceptions from the nickname lookup are swallowed so header setup cannot abort onCreate or
     * onResume; running again on resume refreshes the nickname.
     */
    private void initHeader() {
        TextView nick = ((TextView) findViewById(R.id.gs));
        if (nick != null) {
            try {
                nick
                .setText(UIHelper.getNicknameForDisplay());
            } catch (Exception e) {
            }
        }

        ImageButton btn_back = (ImageButton) findViewById(R.id.gt);
        // Each call replaces the listener set by the previous call.
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UIHelper.closeAndShowDashboard(BrareNoMain.this);
            }
        });
    }

    /**
     * The tab tag is the enum name and the content is an Intent for clazz; only the Friend tab
     * gets a count-capable indicator, the others get an image stretched with FIT_XY.
     */
    private void addTab(Context context, TabHost tabHost, final TabId tabId, int imageResourceId, Class<?> clazz) {

        View indicator;
        if (tabId == TabId.Friend) {
        // Overwrites the widget created in setupTabs so later setBadgeCount calls reach the
        // visible indicator.
        tabWidget = new PPTabWidget(context);
        tabWidget.setImage(getResources().getDrawable(imageResourceId));
        tabWidget.setCount(badgeCount);
            indicator = tabWidget;
        } else {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageDrawable(getResources().getDrawable(imageResourceId));
            indicator = imageView;
        }


        Intent intent = new Intent(context, clazz);

        tabHost.addTab(tabHost.newTabSpec(tabId.toString()).setIndicator(indicator)
            .setContent(intent));
    }

    private void setupTabs(Bundle savedInstanceState) {
        Context context = getApplicationContext();
        TabHost tabHost = getTabHost();

        tabWidget = new PPTabWidget(context);

        // Call order sets tab order: Game, Me, Friend, PP.
        addTab(context, tabHost, TabId.Game, R.drawable.er, PPMainGame.class);

        addTab(context, tabHost, TabId.Me, R.drawable.eu, PPMainMe.class);

        addTab(context, tabHost, TabId.Friend, R.drawable.eo, PPMainFriend.class);

        addTab(context, tabHost, TabId.PP, R.drawable.ex, PPMainPP.class);

        if (getIntent() != null && getIntent().getExtras() != null) {
            currentTab = (TabId) getIntent().getExtras().getSerializable("DASHBOARD_TAPID");
        }

        // Read after the intent extra so a restored selection wins, e.g. launched on Me, switched
        // to PP, then recreated: PP is shown.
        if (savedInstanceState != null) {
            currentTab = (TabId) savedInstanceState.getSerializable("DASHBOARD_TAPID");
        }

        tabHost.setCurrentTabByTag(currentTab.toString());

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {

                // valueOf throws for a tag with no matching constant, which falls back to Game.
                try {
                    currentTab = TabId.valueOf(tabId);
                } catch (Exception e) {
                    currentTab = TabId.Game;
                }

                // Every tab switch triggers a badge refetch through BadgeReceiver while it is
                // registered.
                Intent intent = new Intent().setAction("com.brareno.bc.badge.update");
                getApplicationContext().sendBroadcast(intent);
            }
        });
    }

    class BadgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched ignoring case.
            if (intent.getAction().toString().equalsIgnoreCase("com.brareno.bc.badge.update")) {
                //Badge 갱신 요청
                requestBadgeCount();
            }
        }
    }

    private void startBadgeUpdates() {
        registerBadgeReceiver();
    }

    /**
     * Sends one composite GET item named "cnt_message" for all friends; onSuccess looks up the
     * response by the same name, so both keys must match. Errors are ignored and the badge keeps
     * its previous value.
     */
    private void requestBadgeCount() {
        CompositeUrlRequest cReq = new CompositeUrlRequest(HttpMethod.GET);
        cReq.addReqItem(new CompositeReqItem("cnt_message", RequestFactory.MSG_COUNT, Util.newMap("friend_id", "@all")));

        PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter() {
            @Override
            public void onSuccess(Object result) {
                Map<String, ?> comReq = (Map<String, ?>) result;
                // The result object is cast to Integer; passing it to setBadgeCount(int) unboxes
                // it.
                Integer cnt = (Integer) ((CompositeRespItem) comReq.get("cnt_message")).getResultObject();
                setBadgeCount(cnt);
            }

            private void showBadgeCount(Map<String, CompositeRespItem> result) {
                CompositeRespItem resp = result.get("cnt_message");
                Integer cnt = (Integer) resp.getResultObject();
                BrareNoMain.this.setBadgeCount(cnt);
            }

            @Override
            public void onError(Throwable err) {
            }

        }, cReq, null);
    }

    /**
     * Unregistering first avoids a second registration of the same activity; the immediate request
     * makes the badge current without waiting for a broadcast.
     */
    private void registerBadgeReceiver() {
        if (this.badgeReceiver != null) {
            unregisterBadgeReceiver();
        }

        badgeReceiver = new BadgeReceiver();
        badgeFilter = new IntentFilter("com.brareno.bc.badge.update");
        registerReceiver(badgeReceiver, badgeFilter);

        requestBadgeCount();
    }

    private void unregisterBadgeReceiver() {
        if (badgeReceiver != null) {
            try {
                unregisterReceiver(badgeReceiver);
            } catch (Exception e) {
                Log.w("pplus", "receiver unregister failed", e);
            }
            badgeReceiver = null;
        }
    }

    /**
     * Stores the count and pushes it to the Friend tab widget.
     */
    protected final void setBadgeCount(int count) {
        badgeCount = count;
        tabWidget.setCount(badgeCount);
    }

    @Override
    public void finish() {
        // Unregisters and clears UIHelper's main-activity reference before finishing.
        unregisterBadgeReceiver();
        UIHelper.clearMainActivity();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This code is set by PPWhiteLabelSupportingActivity.finishWhiteLabel; it closes the whole
        // dashboard instead of reaching the default handling.
        if (resultCode == 1123899) {
            UIHelper.closeAndShowDashboard(this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Replaces the reported orientation with UIHelper's before the superclass sees the change.
        int orientation = UIHelper.getOrientation(this);
        if (newConfig.orientation != orientation) {
            newConfig.orientation = orientation;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.setOrientation(this, UIHelper.getOrientation(this));

        // The layout must be set before initHeader looks up views, and setupTabs must create
        // tabWidget before startBadgeUpdates can call setBadgeCount.
        setContentView(R.layout.a);

        UIHelper.setMainActivity(this);
        initHeader();

        setupTabs(savedInstanceState);
        startBadgeUpdates();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop unregistered the receiver, so it is registered again here, which also refetches
        // the count.
        registerBadgeReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initHeader();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same key setupTabs reads on recreation.
        outState.putSerializable("DASHBOARD_TAPID", currentTab);
    }

    @Override
    protected void onStop() {
        // Stops badge broadcasts from being handled while the activity is not visible.
        unregisterBadgeReceiver();
        super.onStop();
    }

}
