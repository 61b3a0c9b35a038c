/*
 * Receives the login dialog's outcome: a cancel, a load error, or the redirect parameters.
 */
package com.taldador.login;

import android.os.Bundle;

public interface PortalAuthCallback {

    void onCancel();

    void onError();

    void onSuccess(Bundle bundle);
}
