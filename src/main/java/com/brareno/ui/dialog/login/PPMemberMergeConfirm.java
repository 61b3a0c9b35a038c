/*
 * Confirms an account merge. onCreate reads the email and password (or SNS credentials), the
 * member name and the login flow from the launching intent, then calls initViews. initViews shows
 * the name and a read-only list of apps from LoginControllerDataStore, and wires the buttons.
 * Confirm starts a PPCore login with progress shown; any failure dismisses the progress and shows
 * an error dialog. Cancel, and back in the Merge flow, end the dialog with RESULT_CANCELED.
 */
package com.brareno.ui.dialog.login;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.model.Member;
import com.brareno.core.model.YN;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPCommonAdapter;
import com.brareno.ui.widget.PPGameAdapter;
import com.brareno.ui.widget.PPGameItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.ArrayList;

/**
 * Merge confirm dialog
 */
public class PPMemberMergeConfirm extends PPDialog {

    Button cancelButton;

    Button confirmButton;

    String email;

    String password;

    RoundedRectListView listView;

    /**
     * Read from the "FLOW" extra; it stays null when the extra is absent, and then back does
     * nothing.
     */
    MembershipProcessController.LoginFlow loginFlow;

    String memberName;

    String sns;

    String snsLoginToken;

    String snsLoginTokenSecret;

    PPCommonAdapter<PPGameItem> adapter;

    /**
     * Initialize views.
     */
    private void initViews() {
        // Runs after onCreate has filled the intent fields, because memberName is shown right away
        // and the confirm handler reads sns and the credentials.
        listView = (RoundedRectListView) findViewById(R.id.eE);
        confirmButton = (Button) findViewById(R.id.by);
        cancelButton = (Button) findViewById(R.id.bx);

        ((TextView) findViewById(R.id.eF)).setText(memberName);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This sets RESULT_CANCELED and finishes, so cancel always
                // closes the dialog without logging in.
                cancelMerge();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null SNS extra selects the email login with the email and password extras. Any
                // non-null value selects the external login with the SNS token and secret.
                if (sns == null) {
                    showProgress(PPCore
                            .getInstance()
                            .login(
                                    new DialogUtil.DialogLoginCallback(PPMemberMergeConfirm.this) {
                                        @Override
                                        public final void handleLogin(Member member) {
                                            // The delegate hears of the login only when adult
                                            // authentication isn't required or the logged-in
                                            // member already has it (adult auth Y); otherwise no
                                            // delegate call is made here.
                                            if (!PPCore.getInstance().getConfig().adultAuthRequired
                                                    || PPCore.getInstance().getLoginMember().getAdultAuthYn() == YN.Y) {
                                                PPImpl.getInstance().getDelegate().onLoggedIn(member);
                                            }

                                            // Runs whether or not the delegate was notified, so
                                            // the base callback's handling happens in both cases.
                                            super.handleLogin(member);
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            dismissProgress();
                                            showErrorDialog(t);
                                        }
                                    },
                                    email,
                                    password,
                                    true,
                                    UIHelper.getSuffixText()
                            ));
                }
                else {
                    // Only onError is overridden here, so success is handled entirely by
                    // DialogLoginCallbackExtern; unlike the email path, this path has no
                    // adult-auth check.
                    showProgress(PPCore.getInstance()
                            .externLogin(
                                    new DialogUtil.DialogLoginCallbackExtern(PPMemberMergeConfirm.this) {
                                        @Override
                                        public void onError(Throwable t) {
                                            dismissProgress();
                                            showErrorDialog(t);
                                        }
                                    }, sns, snsLoginToken, snsLoginTokenSecret, true
                            ));
                }
            }
        });

        // The list is for display only: no arrow per row, no choice mode, and it is neither
        // clickable nor focusable.
        adapter = new PPGameAdapter(getApplicationContext()) {
            @Override
            protected boolean showArrow() {
                return false;
            }
        };
        adapter.setListViewHeightAutoChange(listView);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setClickable(false);
        listView.setFocusable(false);

        ArrayList<App> apps = LoginControllerDataStore.getApps();
        BitmapDrawable defaultGameIcon = Utility.getDrawableFromResource(R.drawable.dk, getResources());

        // With null apps the list stays empty but is still notified, so it shows no rows.
        if (apps != null) {
            for (App app : apps) {
                adapter.add(new PPGameItem(app, defaultGameIcon, getResources().getDimensionPixelSize(
                        R.dimen.N)));
            }
        }

        adapter.notifyDataSetChanged();

        // Zeroes only the top padding of the container and keeps the other three sides; the extra
        // layout then lays out its children in a row.
        View container = findViewById(R.id.bO);
        container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(),
                container.getPaddingBottom());
        extraLayout.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Replaces the adapter with a new one and reloads the apps from LoginControllerDataStore, so
     * no rows from the previous adapter carry over.
     */
    private void refreshGameList() {
        adapter = new PPGameAdapter(getApplicationContext()) {
            @Override
            protected boolean showArrow() {
                return false;
            }
        };
        adapter.setListViewHeightAutoChange(listView);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setClickable(false);
        listView.setFocusable(false);

        ArrayList<App> apps = LoginControllerDataStore.getApps();
        BitmapDrawable defaultGameIcon = Utility.getDrawableFromResource(R.drawable.dk, getResources());

        if (apps != null) {
            for (App app : apps) {
                adapter.add(new PPGameItem(app, defaultGameIcon, getResources().getDimensionPixelSize(
                        R.dimen.N)));
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.y;
    }

    @Override
    protected final int getExtraLayoutId() {
        return R.layout.z;
    }

    @Override
    protected final String getDialogTitle() {
        return getString(R.string.cZ);
    }

    /**
     * The caller receives RESULT_CANCELED and no login is attempted.
     */
    protected final void cancelMerge() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * super is not called, so in any flow but Merge the back key leaves the dialog open.
     */
    @Override
    public void onBackPressed() {
        // back only cancels in the merge flow
        if (loginFlow == MembershipProcessController.LoginFlow.Merge) {
            cancelMerge();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The password travels in the "ETC" extra, and the email in "EMAIL".
        this.password = getIntent().getStringExtra("ETC");
        this.email = getIntent().getStringExtra("EMAIL");

        sns = getIntent().getStringExtra("SNS");
        snsLoginToken = getIntent().getStringExtra(
                "SNS_LOGIN_TOKEN");
        snsLoginTokenSecret = getIntent().getStringExtra(
                "SNS_LOGIN_TOKEN_SECRET");

        memberName = getIntent().getStringExtra("MEMBER_NAME");

        // Unchecked cast; a missing extra yields null.
        loginFlow = (MembershipProcessController.LoginFlow) getIntent().getSerializableExtra("FLOW");

        initViews();
    }
}
