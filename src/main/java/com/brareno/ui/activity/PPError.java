/*
 * Error screen that shows the logged-in member's nickname and, for timeout and connection errors,
 * a retry button. onCreate reads the ERROR_TYPE extra and hands it to showError, which sets the
 * layout and wires the buttons. Close and back both go through close(), which either finishes with
 * a result code for white-label launches or hands off to the dashboard helper. Retry finishes with
 * a separate result code.
 */
package com.brareno.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

import java.net.ConnectException;

import org.apache.http.conn.HttpHostConnectException;

/**
 * 에러처리를 위한 액티비티.
 */
public class PPError extends PPBaseActivity {

    /**
     * 기본 에러 타입
     */
    public static String defaultErrorType = "UNKNOWN";

    /**
     * Expects the launch intent to carry extras. When WHITELABEL is true, the activity sets result
     * 1123899, notifies the delegate and finishes itself. Otherwise closeAndShowDashboard handles
     * the exit.
     */
    final void close() {
        Intent launch = getIntent();
        Bundle launchExtra = launch.getExtras();
        boolean whiteLabel = launchExtra.getBoolean("WHITELABEL", false);
        if (whiteLabel) {
            setResult(1123899);
            launchExtra.getSerializable("UI_TYPE");
            PPImpl.getInstance().getDelegate().onUiClosed();
            finish();
        } else {
            UIHelper.closeAndShowDashboard(this);
        }
    }

    /**
     * typeStr must be non-null, because equals is called on it. onCreate passes the ERROR_TYPE
     * extra exactly as received.
     */
    private void showError(String typeStr) {
        setContentView(R.layout.W);
        TextView nickname = (TextView) findViewById(R.id.gs);
        // The nickname view may be absent from the layout, and it is filled only while a member is
        // logged in.
        if (nickname != null) {
            if (PPCore.getInstance().isLoggedIn()) {
                getApplicationContext();
                nickname.setText(UIHelper.getNicknameForDisplay());
            }
        }
        ImageButton closeBtn = (ImageButton) findViewById(R.id.gt);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        // Timeout and connection errors are matched by class name. For these the default content
        // is hidden and a retry button is shown, which returns 1123888 so the caller reloads.
        if (typeStr.equals(TimeoutException.class.getName())
                || typeStr.equals(ConnectException.class.getName())
                || typeStr.equals(HttpHostConnectException.class.getName())) {
            findViewById(R.id.cZ).setVisibility(View.GONE);
            Button retryButton = (Button) findViewById(R.id.aG);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(1123888);
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The window flag and no-title feature are requested before showError calls
        // setContentView, because requestWindowFeature must come before content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String errorType = getIntent().getExtras().getString("ERROR_TYPE");
        showError(errorType);
    }
}
