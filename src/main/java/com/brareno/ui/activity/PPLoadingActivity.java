/*
 * Base for screens that load data asynchronously. It shows and hides a loading panel, routes load
 * failures to an error screen or the dashboard, and retries or closes according to result codes
 * sent back by screens it started. setContentView is overridden so each layout set here gets a
 * tiled background, a lookup of its loading panel and the user's nickname. Subclasses supply
 * loadData, and the shared loading flag is cleared on error, cancel and pause. While the activity
 * exists, a receiver resets the external storage cache root on media mount, unmount or eject.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Cache;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PPLoadingActivity extends PPBaseActivity {


    /**
     * Shared with subclasses; this class only ever sets it false.
     */
    AtomicBoolean loading = new AtomicBoolean(false);

    protected abstract void loadData();

    /**
     * 로딩 표시를 켜거나 끔
     */
    private void setLoading(boolean isLoading) {
        // Does nothing unless setContentView found the loading panel and its progress bar, so
        // layouts without them skip the indicator.
        if (loadingProgressBar != null) {
            if (isLoading) {
                loadingContainer.setVisibility(View.VISIBLE);
            } else {
                final ScrollView scrollView = (ScrollView) findViewById(R.id.ec);
                if (scrollView != null) {
                    // Posting runs the jump to the top later on the UI thread, after work already
                    // queued, and hides the panel only after that scroll.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.setSmoothScrollingEnabled(false);
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                            loadingContainer.setVisibility(View.GONE);
                        }
                    });
                } else {
                    loadingContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    void scrollContentToTop() {
        final ScrollView scrollView = (ScrollView) findViewById(R.id.ec);
        if (scrollView != null) {
            scrollView.setSmoothScrollingEnabled(false);
            scrollView.post(new Runnable() {

                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            });
        }
    }

    /**
     * 로딩 중임을 사용자에게 표시
     */
    public void showLoading() {
        setLoading(true);
    }

    /**
     * 로딩 중임을 더이상 표시하지 않음
     */
    public void hideLoading() {
        setLoading(false);
    }

    /**
     * Closes this screen.
     */
    public void close() {
        finish();
    }

    /**
     * Result 1123899 makes a PPLoadingActivity that started this one for a result finish as well,
     * in onActivityResult.
     */
    public void cancelLoading() {
        loading.set(false);
        setResult(1123899);
    }

    protected final void showError(Throwable e) {
        // API and request failures get the specific message (dialog 911); any other throwable,
        // null included, gets the generic one (912).
        if (e instanceof ApiFailException || e instanceof RequestFailException) {
            showDialog(errorDialogId);
        } else {
            showDialog(unknownErrorDialogId);
        }
    }

    public final void handleError(Throwable t) {
        loading.set(false);

        Log.w("pplus", "error in activity!", t);

        // An expired token goes straight back to the dashboard. Any other failure opens PPError
        // with the exception's class name, or with the default type when the throwable is null.
        if (t instanceof TokenExpiredException) {
            UIHelper.closeAndShowDashboard(this);
        } else {
            Intent intent = new Intent(this, PPError.class);
            if (t != null) {
                intent.putExtra("ERROR_TYPE", t.getClass().getName());
            } else {
                intent.putExtra("ERROR_TYPE", PPError.defaultErrorType);
            }

            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("WHITELABEL", false)) {
                intent.putExtra("WHITELABEL", true);
                // White-label screens report ACHIEVEMENT only from PPAchievementMain and
                // LEADERBOARD from every other class. Other screens report DASHBOARD.
                PPDelegate.UIType uiType = getClass().equals(PPAchievementMain.class) ? PPDelegate.UIType.ACHIEVEMENT : PPDelegate.UIType.LEADERBOARD;
                intent.putExtra("UI_TYPE", uiType);
            } else {
                intent.putExtra("UI_TYPE", PPDelegate.UIType.DASHBOARD);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 1123888);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both branches test the result code, not the request code. 1123899 is the cancel result
        // from cancelLoading. 1123888 retries loadData, and anything it throws goes through
        // handleError again.
        if (resultCode == 1123899) {
            finish();
        } else if (resultCode == 1123888) {
            try {
                loadData();
            } catch (Throwable t) {
                handleError(t);
            }
        }
    }

    BroadcastReceiver mediaReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intent = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intent.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intent.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Cache.resetExtStoreRoot();
            }
        };
        // Media broadcasts carry the volume as a file: URI, so the filter needs that scheme.
        intent.addDataScheme("file");
        // This registration is paired with the unregister in onDestroy.
        registerReceiver(mediaReceiver, intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mediaReceiver);
        super.onDestroy();
    }

    final int errorDialogId = 911;
    final int unknownErrorDialogId = 912;

    @Override
    protected Dialog onCreateDialog(int id) {
        int strId;
        switch (id) {
            // These fields are constant finals, which lets them serve as case labels. Unknown ids
            // fall back to the generic message.
            case errorDialogId:
                strId = R.string.bm;
                break;
            case unknownErrorDialogId:
                strId = R.string.aQ;
                break;
            default:
                strId = R.string.aQ;
                break;
        }
        return UIHelper.createSimpleDialog(this, getString(strId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, menuHomeId, 0, R.string.dc).setIcon(R.drawable.cG);
        menu.add(0, menuLogoutId, 0, R.string.db).setIcon(R.drawable.cE);

        return super.onCreateOptionsMenu(menu);
    }

    private final int menuHomeId = Menu.FIRST;
    private final int menuLogoutId = Menu.FIRST + 1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case menuHomeId:
                Intent intent = new Intent(this, BrareNoMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("DASHBOARD_TAPID", BrareNoMain.TabId.Game);
                startActivity(intent);
                finish();
                break;
            case menuLogoutId:
                // Sets the cancel result before leaving, so a waiting parent screen of this class
                // finishes too.
                cancelLoading();
                UIHelper.closeAndShowDashboard(this);
                break;

        }
        // Any item id is reported as handled here.
        return true;
    }

    @Override
    protected void onPause() {
        loading.set(false);
        super.onPause();
        ImageGetter.resetExecutor();
    }

    private View loadingContainer;
    private ProgressBar loadingProgressBar;


    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);
        // Every layout passed here must hold a LinearLayout with id o for the tiled background.
        // The loading panel and nickname views are optional.
        LinearLayout contentArea = (LinearLayout) this.findViewById(R.id.o);

        BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.L);
        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        contentArea.setBackgroundDrawable(bg);

        loadingContainer = findViewById(R.id.ed);
        loadingProgressBar = (ProgressBar) (loadingContainer != null ? loadingContainer.findViewById(R.id.ee) : null);

        TextView nickname = (TextView) findViewById(R.id.gs);
        if (nickname != null && PPCore.getInstance().isLoggedIn()) {
            // Failures while filling in the nickname are swallowed, so they cannot stop the screen
            // from being set up.
            try {
                getApplicationContext();
                nickname.setText(UIHelper.getNicknameForDisplay());
            } catch (Throwable t) {
                // ignore
            }
        }
    }
}
