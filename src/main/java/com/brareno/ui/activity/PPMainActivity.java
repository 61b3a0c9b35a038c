/*
 * Base for tab screens that places a subclass's content layout inside a shared frame and tracks
 * whether its first load has finished. onCreate sets the frame, inflates getContentLayoutId into
 * it, then calls setupViews, so the subclass views exist before setup looks them up.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PPMainActivity extends PPLoadingActivity {

    /**
     * 로딩 끝났을 때
     */
    final void onLoaded() {
        loaded.set(true);
        loading.set(false);
        hideLoading();
    }

    @Override
    public void onBackPressed() {
        UIHelper.closeAndShowDashboard(this);
    }

    AtomicBoolean loaded = new AtomicBoolean(false);

    /**
     * 내각 부분에 표시될 레이아웃 id
     * 
     * @return
     */
    abstract int getContentLayoutId();

    /**
     * Builds the tab's views and starts its first load, once its content layout is in place.
     */
    abstract void setupViews();

    void scrollToTop() {
        scrollContentToTop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aq);
        final Context context = getApplicationContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout content = (LinearLayout) findViewById(R.id.eC);
        inflater.inflate(getContentLayoutId(), content, true);
        setupViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until onLoaded has run, each resume shows the indicator and jumps to the top. After
        // that, a resume only clears the loading state again.
        if (!loaded.get()) {
            showLoading();
            scrollToTop();
        } else {
            onLoaded();
        }
    }

}
