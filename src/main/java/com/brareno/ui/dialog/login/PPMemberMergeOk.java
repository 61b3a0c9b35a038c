/*
 * Reports a completed merge. onCreate reads the login flow, wires the buttons, and picks one of
 * two layouts. When LoginControllerDataStore holds apps, it shows a count message, the logged-in
 * member's email and a read-only game list. When there are none, it restyles the extra layout
 * instead. Confirm, or a successful SNS login routed through onActivityResult and the dialog built
 * for id 1, finishes with LoginController.RESULT_COMPLETE. Cancel (hidden in the Merge flow)
 * finishes with RESULT_CANCELED, and back is ignored.
 */
package com.brareno.ui.dialog.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.SnsLoginAdapter;
import com.brareno.ui.internal.SnsLoginHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPCommonAdapter;
import com.brareno.ui.widget.PPGameAdapter;
import com.brareno.ui.widget.PPGameItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.ArrayList;

/**
 * Merging account successful
 *
 */
public class PPMemberMergeOk extends PPDialog {
    TextView titleText;
    TextView messageText;
    TextView emailText;
    RoundedRectListView gameListView;
    PPCommonAdapter<PPGameItem> adapter;

    MembershipProcessController.LoginFlow loginFlow;

    /**
     * A successful SNS login finishes with RESULT_COMPLETE, the same code the confirm button returns.
     */
    SnsLoginAdapter snsLoginAdapter = new SnsLoginAdapter() {
        @Override
        public final void onLoginSuccess() {
            setResult(LoginController.RESULT_COMPLETE);
            finish();
        }
    };

    /**
     * Same value as the case that onCreateDialog maps to the SNS login dialog.
     */
    private final int dialogId = 1;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SnsLoginHelper returns false for results that aren't its own, and only those reach the
        // superclass.
        if (!SnsLoginHelper.handleActivityResult(requestCode, resultCode, data, this, snsLoginAdapter)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Repeats the button wiring that onCreate performs inline.
     */
    private void setUpButtons() {
        Button cancelButton = (Button) findViewById(R.id.cE);

        // In the Merge flow the cancel button is removed, so confirm, which returns
        // RESULT_COMPLETE, is the only way out.
        if (MembershipProcessController.LoginFlow.Merge == loginFlow) {
            cancelButton.setVisibility(View.GONE);
        }
        else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        View confirmButton = findViewById(R.id.cD);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(LoginController.RESULT_COMPLETE);
                finish();
            }
        });
    }

    protected final int getContentLayoutId() {
        return R.layout.A;
    }

    @Override
    protected final int getExtraLayoutId() {
        return R.layout.T;
    }

    @Override
    protected final String getDialogTitle() {
        return getString(R.string.gY);
    }

    /**
     * Empty and doesn't call super, so back never closes this dialog.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleText = (TextView) findViewById(R.id.eI);
        messageText = (TextView) findViewById(R.id.eJ);
        emailText = (TextView) findViewById(R.id.eK);
        gameListView = (RoundedRectListView) findViewById(R.id.eH);

        loginFlow = (MembershipProcessController.LoginFlow) getIntent().getSerializableExtra("FLOW");

        Button cancelButton = (Button) findViewById(R.id.cE);
        // Hiding cancel in the Merge flow leaves confirm as the only exit.
        if (MembershipProcessController.LoginFlow.Merge == loginFlow) {
            cancelButton.setVisibility(View.GONE);
        }
        else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        View confirmButton = findViewById(R.id.cD);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(LoginController.RESULT_COMPLETE);
                finish();
            }
        });

        // Holds the container's bottom padding; only the apps branch leaves it non-zero.
        int actionBtmPadding = 0;
        View container = findViewById(R.id.bO);

        ArrayList<App> apps = LoginControllerDataStore.getApps();

        if (apps != null) {
            // Email of the member currently logged in, shown above the list of apps.
            String memberEmail = PPCore.getInstance().getLoginMember().getEmail();

            titleText.setVisibility(View.GONE);
            // Picks the plural form from the app count, for example the one-app form versus the
            // several-apps form.
            String plural = getApplicationContext().getResources().getQuantityString(R.plurals.g,
                    Utility.clampToInt(apps.size()));
            messageText.setText(plural);

            // Runs after setText, so it acts on the chosen plural string using the same count.
            Utility.setFormattedText(messageText, apps.size());
            messageText.setVisibility(View.VISIBLE);
            emailText.setVisibility(View.VISIBLE);
            gameListView.setVisibility(View.VISIBLE);

            emailText.setText(memberEmail);

            adapter = new PPGameAdapter(getApplicationContext()) {
                @Override
                protected boolean showArrow() {
                    return false;
                }
            };

            adapter.setListViewHeightAutoChange(gameListView);
            gameListView.setAdapter(adapter);
            gameListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            gameListView.setClickable(false);
            gameListView.setFocusable(false);

            BitmapDrawable defaultGameIcon = Utility.getDrawableFromResource(R.drawable.dk,
                    getResources());
            for (App app : apps) {
                adapter.add(new PPGameItem(app, defaultGameIcon, getResources().getDimensionPixelSize(
                        R.dimen.N)));
            }
            adapter.notifyDataSetChanged();
            // With apps present, the container keeps its own bottom padding.
            actionBtmPadding = container.getPaddingBottom();
        }
        else {
            // The padding is saved first and reapplied after setBackgroundResource, because a new
            // background drawable can replace the view's padding.
            actionBtmPadding = extraLayout.getPaddingBottom();
            extraLayout.setBackgroundResource(R.drawable.aM);
            extraLayout.setPadding(extraLayout.getPaddingLeft(), extraLayout.getPaddingTop(),
                    extraLayout.getPaddingRight(), actionBtmPadding);

            // The extra layout now carries the bottom spacing, so the container gets none.
            actionBtmPadding = 0;
        }

        // The top padding is always cleared; the bottom padding is either the container's own
        // value or 0.
        container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(),
                actionBtmPadding);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return UIHelper.createSnsLoginDialog(this, snsLoginAdapter);
            default:
                // Any id other than 1 gets no dialog.
                return null;
        }
    }
}
