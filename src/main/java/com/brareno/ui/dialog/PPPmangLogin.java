/*
 * Runs a portal login screen whose default result is a cancel. onCreate opens the portal login
 * dialog, and its callback either cancels, shows an error, or passes the access token on. When the
 * callback bundle says an agreement is pending, the token and a flag are saved in the private
 * "pp_shared" preferences and an agreement dialog is shown. Its links open PPEula for result, and
 * returning reopens the dialog. Accepting runs an optional adult check and then PPCore's external
 * login, while declining revokes the permission. The status field records the active stage, so
 * onPause and onResume know whether to cancel the agreement or clear saved values.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldador.login.AdultAuthChecker;
import com.taldador.login.PortalAuth;
import com.taldador.login.PortalAuthCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.SnsService;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.activity.PPEula;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

public class PPPmangLogin extends PPBaseActivity {

  /**
   * Receives the portal login outcome. Each path either ends the screen as a cancel or moves on to
   * the agreement dialog, the adult check or an error dialog.
   */
  class PmangoAuthListener implements PortalAuthCallback {

    @Override
    public void onCancel() {
      setCancelResult();
      finish();
    }

    @Override
    public void onSuccess(Bundle bundle) {
      // A non-empty "error" string means the portal reported a failure, which is handled by error
      // code further down.
      String errorText = bundle.getString("error");

      if (TextUtils.isEmpty(errorText)) {
        String token = bundle.getString("access_token");

        if (!TextUtils.isEmpty(token)) {
          // When this flag is true the user still has to accept the agreement, so the token is
          // kept in preferences. onPause reads it back to revoke the permission if the screen is
          // left while the dialog shows.
          boolean isAgreePmangAgreement = bundle.getBoolean(KEY_IS_AGREE_PMANG_AGREEMENT);
          if (isAgreePmangAgreement) {
            // The stored value is the key constant itself, and onResume only checks that it is
            // non-empty.
            savePreference(KEY_PMANG_AGREE, KEY_IS_AGREE_PMANG_AGREEMENT);
            savePreference(KEY_PMANG_TOKEN, token);

            // eula 팝업 !!
            showEulaDialog(token);
          } else {
            // No agreement is pending, so go straight to the adult check or login.
            checkAdultAuthThenLogin(token);
          }
        } else {
          // token을 받지 못하면 취소로 처리한다.
          setCancelResult();
          finish();
        }
      } else {
        String code = bundle.getString("error_code");
        // If "error" is set but "error_code" is empty, no branch runs and the screen stays open.
        if (!TextUtils.isEmpty(code)) {
          // The code OAUTH2.200 ends the screen as a cancel instead of showing an error dialog.
          if (code.equals("OAUTH2.200")) {
            setCancelResult();
            finish();
          } else {
            showLoginErrorDialog(PPPmangLogin.this, code, ERROR_SERVER_MESSAGE);
          }
        }
      }
    }

    @Override
    public void onError() {
      setCancelResult();
      finish();
    }
  }

  /**
   * Id passed to showDialog, for which onCreateDialog builds the progress dialog.
   */
  public static final int DIALOG_PROGRESS = 987;
  private PortalAuth pmangoAuth;
  AlertDialog agreeDialog = null;
  /**
   * Current stage: PMANG during portal login, AGREE while the agreement dialog is the active step,
   * and EULA while a document screen opened from it is in front.
   */
  private PMANGSTATUS status = null;

  private Dialog progressDialog;

  private static final String PREFS_NAME = "pp_shared";
  private static final String KEY_PMANG_AGREE = "pmangagree";
  private static final String KEY_PMANG_TOKEN = "pmangtoken";
  public static final String KEY_IS_AGREE_PMANG_AGREEMENT = "isAgreePmangAgreement";

  /**
   * Request code matched in onActivityResult for the document screen.
   */
  private static final int REQUEST_CODE_EULA = 3424;

  /**
   * Error types that choose the message in showLoginErrorDialog: 990 formats the server code into
   * the text, and 991 uses a fixed adult-check message.
   */
  private static final int ERROR_SERVER_MESSAGE = 990;
  private static final int ERROR_ADULT_AUTH_FAILED = 991;

  private enum PMANGSTATUS {
    PMANG, AGREE, EULA;
  }

  interface PmangConnectorEULAListener {
    public void onTermsLinkClick(String token);

    public void onPrivacyLinkClick(String token);

    public void onThirdPartyLinkClick(String token);
  }

  /**
   * Each link handler sets status to EULA before starting the document screen. This way the
   * onPause caused by leaving for that screen does not count as refusing the agreement.
   */
  private class EULAListener implements PmangConnectorEULAListener {

    @Override
    public void onTermsLinkClick(String token) {
      status = PMANGSTATUS.EULA;
      EulaLinkItem eulalinkitem =
          new EulaLinkItem(R.string.bq, R.string.bG);
      startEulaActivity(PPPmangLogin.this, eulalinkitem, token);
    }

    @Override
    public void onPrivacyLinkClick(String token) {
      status = PMANGSTATUS.EULA;
      EulaLinkItem eulalinkitem =
          new EulaLinkItem(R.string.bC, R.string.bF);
      PPPmangLogin.startEulaActivity(PPPmangLogin.this, eulalinkitem, token);
    }

    @Override
    public void onThirdPartyLinkClick(String token) {
      status = PMANGSTATUS.EULA;
      // The third-party item takes three string resources, where the other items take two.
      EulaLinkItem eulalinkitem = new EulaLinkItem(
          R.string.bt,
          R.string.bu,
          R.string.bv);
      PPPmangLogin.startEulaActivity(PPPmangLogin.this, eulalinkitem, token);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // On first use, showDialog creates the dialog through onCreateDialog, which assigns
    // progressDialog before the isShowing check below.
    this.showDialog(DIALOG_PROGRESS);

    // Set the cancel result first, so any finish without a later setResult reports a cancel.
    setCancelResult();

    status = PMANGSTATUS.PMANG;
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    pmangoAuth = PortalAuth.getInstance();
    PortalAuth.showLoginDialog(PPPmangLogin.this, new PmangoAuthListener());
  }

  @Override
  protected Dialog onCreateDialog(int mode) {
    if (mode == DIALOG_PROGRESS) {
      progressDialog = UIHelper.createProgressDialog(this, R.string.cy);
      return progressDialog;
    }
    // This id is shared with PPFbLogin, and its confirm button ends the screen as a cancel.
    if (mode == PPFbLogin.DIALOG_LOGIN_ERROR_RETRY) {
      return UIHelper.createConfirmDialog(this, getString(R.string.aU), false, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          setCancelResult();
          finish();
        }
      }, -1);
    }
    return null;
  }

  @Override
  protected void onPause() {
    /*
     * 동의 창이 떠 있는 상태로 화면을 벗어나면 동의 거절로 처리
     */

    if (status == PMANGSTATUS.AGREE && agreeDialog != null && agreeDialog.isShowing()) {
      // Leaving while the agreement dialog shows counts as refusal, so the saved token is used to
      // revoke the permission. When no token is saved, the two lines below still end the screen as
      // a cancel.
      agreeDialog.dismiss();
      String token = getPreference(KEY_PMANG_TOKEN);
      if (!TextUtils.isEmpty(token)) {
        cancelAgreement(token);
      }

      setCancelResult();
      finish();
    }

    super.onPause();
  }

  @Override
  protected void onResume() {
    /*
     * 동의 정보가 없으면 저장된 token도 지운다.
     */
    if (status == PMANGSTATUS.PMANG) {
      // Only during portal login: a token saved without the agreement flag is cleared.
      String isAgreePmangAgreement = getPreference(KEY_PMANG_AGREE);
      if (TextUtils.isEmpty(isAgreePmangAgreement)) {
        removePreference(KEY_PMANG_AGREE);
        removePreference(KEY_PMANG_TOKEN);
      }
    }

    super.onResume();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_EULA) {
      // Returning from a document screen puts the flow back at the agreement step, whatever the
      // result code.
      status = PMANGSTATUS.AGREE;

      if (resultCode == RESULT_OK) {
        // The token is read back from the result under the pmangtoken key. Without it the screen
        // ends as a cancel.
        String pmangtoken = data.getStringExtra(KEY_PMANG_TOKEN);
        if (!TextUtils.isEmpty(pmangtoken)) {
          showEulaDialog(pmangtoken);
        } else {
          setCancelResult();
          finish();
        }
      } else {
        setCancelResult();
        finish();
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Shows a message for the given error type, and errorMsg is used only for ERROR_SERVER_MESSAGE.
   * Its single button ends the screen as a cancel.
   */
  private void showLoginErrorDialog(Activity context, String errorMsg, int errorType) {
    AlertDialog dialog = new AlertDialog.Builder(context).create();

    if (errorType == ERROR_SERVER_MESSAGE) {
      dialog.setMessage(context.getResources().getString(R.string.fJ, errorMsg));
    } else if (errorType == ERROR_ADULT_AUTH_FAILED) {
      dialog.setMessage(context.getResources().getString(R.string.fN));
    }

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          setCancelResult();
          finish();
        }
      };
    };
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false lets back and delete get default handling, while every other key is
        // consumed and ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL) {
          return false;
        } else {
          return true;
        }
      }
    });

    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
        context.getString(R.string.fA), clickListener);

    dialog.show();
  }

  private void setStatus(PMANGSTATUS set) {
    status = set;
  }


  /**
   * commit writes synchronously, so the value is stored before onPause or onResume reads it.
   */
  private void savePreference(String key, String value) {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(key, value);
    editor.commit();
  }

  private PMANGSTATUS getStatus() {
    return status;
  }

  /**
   * Starts PPEula for result with REQUEST_CODE_EULA. The token travels under the
   * KEY_IS_AGREE_PMANG_AGREEMENT extra name.
   */
  public static void startEulaActivity(Activity activity, EulaLinkItem item, String pmangId) {
    Intent intent = new Intent(activity, PPEula.class);
    intent.putExtra("eula_item", item);
    intent.putExtra(KEY_IS_AGREE_PMANG_AGREEMENT, pmangId);
    activity.startActivityForResult(intent, REQUEST_CODE_EULA);
  }

  private void checkAdultAuthThenLogin(final String token) {
    // The adult check runs only when the core config requires it. A non-adult result shows the
    // adult-check error dialog, and a check error ends the screen as a cancel.
    if (PPCore.getInstance().getConfig().adultAuthRequired) {
      // token으로 성인 여부를 확인한다.
      AdultAuthChecker.checkAdultStatus(token, new AdultAuthChecker.AdultAuthCallback() {
        @Override
        public void onResult(boolean isAdult) {
          if (isAdult) {
            // 성인임을 확인한 후 pmang 로그인을 계속 진행한다.
            loginWithPmang(token);
          } else {
            // 성인이 아니면 바로 실패 처리을 해준다.
            showLoginErrorDialog(PPPmangLogin.this, "", ERROR_ADULT_AUTH_FAILED);
          }
        }

        @Override
        public void onError() {
          setCancelResult();
          finish();
        }
      });
    } else {
      // adult auth is not required so go login..
      loginWithPmang(token);
    }
  }

  private void showEulaDialog(final String token) {
    // PMANG EULA 화면을 보이게 하는 기능을 수행한다.
    status = PMANGSTATUS.AGREE;

    // The dialog is kept in agreeDialog so that onPause and the link handlers can dismiss it.
    agreeDialog = new AlertDialog.Builder(this).create();
    agreeDialog.setTitle(R.string.fO);

    // create EULA
    PmangConnectorEULAListener linker = new EULAListener();
    LinearLayout layout = createEulaLinksView(this, token, linker);

    agreeDialog.setView(layout);
    // Not cancelable, so back does not close it; only the buttons, a link, or leaving the screen
    // do.
    agreeDialog.setCancelable(false);

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // 동의하고 계속하기 클릭시 flag정보를 지운다.
          removePreference(KEY_PMANG_AGREE);
          removePreference(KEY_PMANG_TOKEN);
          // 성인 인증을 하고 OK 이면 로그인한다.
          checkAdultAuthThenLogin(token);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
          // 취소를 클릭한 경우 동의를 취소하고 flag정보를 지운다.
          cancelAgreement(token);
        }
      }
    };

    agreeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL) {
          return false;
        } else {
          return true;
        }
      }
    });


    // Both buttons share one listener that branches on the button id.
    agreeDialog.setButton(DialogInterface.BUTTON_POSITIVE,
        getString(R.string.fy), clickListener);
    agreeDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        getString(R.string.fz), clickListener);

    agreeDialog.show();
  }

  private LinearLayout createEulaLinksView(Context context, final String pmangId,
      final PmangConnectorEULAListener l) {
    // Builds two rows that mix plain text with underlined links. The same params, with 10 pixel
    // margins set before adding, are used for both rows.
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);

    LinearLayout.LayoutParams params;
    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);

    LinearLayout horizontal1 = new LinearLayout(context);
    horizontal1.setOrientation(LinearLayout.HORIZONTAL);

    LinearLayout horizontal2 = new LinearLayout(context);
    horizontal2.setOrientation(LinearLayout.HORIZONTAL);

    TextView ment1 = new TextView(context);
    ment1.setText(context.getString(R.string.fB));
    TextView clickable1 = new TextView(context);
    clickable1.setText(Html.fromHtml("<u>"
        + Utility.getStringOrEntryName(context.getResources(), R.string.fC) + "</u>"));
    TextView ment2 = new TextView(context);
    ment2.setText(context.getString(R.string.fD));

    TextView clickable2 = new TextView(context);
    clickable2.setText(Html.fromHtml("<u>"
        + Utility.getStringOrEntryName(context.getResources(), R.string.fE) + "</u>"));

    TextView clickable3 = new TextView(context);
    clickable3.setText(Html.fromHtml("<u>"
        + Utility.getStringOrEntryName(context.getResources(), R.string.fF) + "</u>"));
    TextView ment3 = new TextView(context);
    ment3.setText(context.getString(R.string.fG));
    TextView clickable4 = new TextView(context);
    clickable4.setText(Html.fromHtml("<u>"
        + Utility.getStringOrEntryName(context.getResources(), R.string.fH) + "</u>"));
    TextView ment4 = new TextView(context);
    ment4.setText(context.getString(R.string.fI));

    horizontal1.addView(ment1);
    horizontal1.addView(clickable1);
    horizontal1.addView(ment2);
    horizontal1.addView(clickable2);
    horizontal2.addView(clickable3);
    horizontal2.addView(ment3);
    horizontal2.addView(clickable4);
    horizontal2.addView(ment4);

    params.leftMargin = 10;
    params.rightMargin = 10;
    params.topMargin = 10;
    params.bottomMargin = 10;
    layout.addView(horizontal1, params);
    layout.addView(horizontal2, params);

    clickable1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View nvtr) {
        l.onTermsLinkClick(pmangId);
        // The dialog is dismissed after the document screen starts, and onActivityResult builds a
        // new one on return.
        agreeDialog.dismiss();
      }
    });

    clickable2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View nvtr) {
        l.onPrivacyLinkClick(pmangId);
        agreeDialog.dismiss();
      }
    });

    // The first link of the second row also opens the privacy item, just like clickable2.
    clickable3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View nvtr) {
        l.onPrivacyLinkClick(pmangId);
        agreeDialog.dismiss();
      }
    });

    clickable4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View nvtr) {
        l.onThirdPartyLinkClick(pmangId);
        agreeDialog.dismiss();
      }
    });

    return layout;
  }

  private SharedPreferences getSharedPrefs() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  private void cancelAgreement(String accesstoken) {
    // The revoke callbacks do nothing, so preferences are cleared and the screen finishes without
    // waiting for them.
    AdultAuthChecker.cancelPermission(accesstoken, new AdultAuthChecker.AdultAuthListener() {
      @Override
      public void onSuccess() {

      }

      @Override
      public void onError() {

      }

    });

    // 동의하기 window를 취소한 경우 flag 정보를 지우고 finish하도록 한다.
    removePreference(KEY_PMANG_AGREE);
    removePreference(KEY_PMANG_TOKEN);
    setCancelResult();
    finish();
  }

  final void loginWithPmang(String accessToken) {
    // Hands the token to PPCore's external login under the PMANG service name, with a register
    // callback bound to this activity.
    PPCore
        .getInstance()
        .externLogin(
            PPSNSExternLogin.newRegisterCallback(SnsService.PMANG.name(), accessToken, "",
                PPPmangLogin.this), SnsService.PMANG.name(), accessToken, "", false);
  }


  private void removePreference(String key) {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove(key);
    editor.commit();
  }

  private String getPreference(String key) {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    // Returns null when the key is absent, which TextUtils.isEmpty treats as empty.
    return preferences.getString(key, null);
  }

  /**
   * Result is RESULT_CANCELED with the SNS extra set to PMANG, so the caller can tell which
   * service was cancelled.
   */
  protected final void setCancelResult() {
    Intent data = new Intent();
    data.putExtra("SNS", SnsService.PMANG);
    setResult(RESULT_CANCELED, data);
  }

}
