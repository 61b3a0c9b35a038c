/*
 * Shows game details for the APP_ID and APP_TITLE passed in the intent. It hands data requests,
 * activity results and the SNS login dialog (id 2) to one PPGameInfoController, which setupViews
 * creates once on first use. Each entry point calls setupViews before touching the controller, so
 * the controller is never null when used.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Intent;

import com.brareno.ui.R;

public class PPGameInfo extends PPTitleActivity {
  PPGameInfoController controller;
  
  @Override
  final int getContentLayoutId() {
    return R.layout.af;
  }

  @Override
  final void initContent() {
    setTitleText(getIntent().getExtras().getString("APP_TITLE"));
    setupViews();
    controller.requestData();
  }

  @Override
  protected final void loadData() {
    setupViews();
    controller.requestData();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results with these two codes are dropped here and never reach the controller.
    if (resultCode == 1123899 || resultCode == 1123888) {
      return;
    } else {
      setupViews();
      controller.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    return id == 2 ? controller.createSnsLoginDialog() : null;
  }
  
  private void setupViews() {
    if (controller == null) {
      controller = new PPGameInfoController(this, getIntent().getExtras().getLong("APP_ID")){
        private void unsupportedOperation() {
          throw new UnsupportedOperationException();
        }

        // The controller reports the end of loading and errors back through this activity, and
        // hasNotice always answers false here.
        @Override
        final void onLoaded() {
          PPGameInfo.this.hideLoading();
        }

        @Override
        final void handleError(Throwable ex) {
          PPGameInfo.this.showError(ex);
        }

        @Override
        final boolean hasNotice() {
          return false;
        }
      };
    }
  }
}
