/*
 * Base class for titled screens. onCreate sets the frame layout, inflates the subclass content and
 * an optional extra bar, fills the title views, wires the back button and finally calls
 * initContent. A Throwable from initContent goes to handleError. A child returning result code
 * 1123899 makes this activity return the same code and finish, so a whole stack of screens closes.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPTitle;

public abstract class PPTitleActivity extends PPLoadingActivity {

    PPTitle titleView;

    /**
     * Frame layout for onCreate; it must hold views gl, gm, gn and gt, which are looked up there.
     */
    int layoutResId = R.layout.bd;

    /**
     * @throws Exception 사용자에게 내용을 보여주기 위해 데이터를 취득하다가 실패한 경우 Exception 이 발생할 수 있습니다.
     *
     */
    abstract void initContent();

    abstract int getContentLayoutId();

    boolean hasExtraBar() {
        return false;
    }

    boolean hasMainContent() {
        return true;
    }

    public int getExtraLayoutId() {
        return -1;
    }

    public final void setTitleText(final String text) {
        titleView.setText(text);
    }

    private void setupViews() {
        titleView = (PPTitle) findViewById(R.id.gl);
        final TextView tv = (TextView) findViewById(R.id.gs);
        // The nickname is set only when logged in, and any error is ignored so the screen still
        // opens. onRestart repeats this so a changed login shows on return.
        if (tv != null && PPCore.getInstance().isLoggedIn()) {
            try {
                getApplicationContext();
                tv.setText(UIHelper.getNicknameForDisplay());
            } catch (Throwable e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        // Content is inflated into container gm before setupViews and initContent, so subclasses
        // can find their views in initContent.
        if (hasMainContent()) {
            LayoutInflater.from(getApplicationContext()).inflate(getContentLayoutId(),
                    (LinearLayout) findViewById(R.id.gm));
        }

        // The bar container is shown only when a subclass returns true here; getExtraLayoutId must
        // then be overridden, since its default is -1.
        if (hasExtraBar()) {
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.gn);
            layout.setVisibility(View.VISIBLE);
            LayoutInflater.from(getApplicationContext()).inflate(getExtraLayoutId(), layout);
        }

        setupViews();

        final ImageButton b = (ImageButton) findViewById(R.id.gt);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack(PPTitleActivity.this);
            }
        });

        try {
            initContent();
        } catch (Throwable e) {
            handleError(e);
        }
    }

    /**
     * 타이틀의 back 버튼 눌렀을 때 기본동작은 대시보드를 보여줌
     */
    protected void navigateBack(Activity activity) {
        UIHelper.closeAndShowDashboard(activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1123899 is passed up instead of handled, so every PPTitleActivity in the stack finishes
        // in turn.
        if (resultCode == 1123899) {
            setResult(1123899);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onRestart() {
        // Refreshes the title and nickname when the user comes back to this screen.
        super.onRestart();
        setupViews();
    }
}
