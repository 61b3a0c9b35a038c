/*
 * Close button handler: reports onCancel, then dismisses, which does not fire the cancel listener
 * again.
 */
package com.taldador.login;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    final AuthDialog dialog;

    CloseClickListener(AuthDialog d) {
        dialog = d;
    }

    @Override
    public final void onClick(View v) {
        dialog.loginListener.onCancel();
        dialog.dismiss();
    }
}
