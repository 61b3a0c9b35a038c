/*
 * Handles a list of App records from an API call. It asks the package manager whether each app's
 * package has a launch intent. On the first installed match it shows a toast and schedules
 * PPImpl$4$1 to end the process after five seconds.
 */
package com.brareno.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.model.App;

import java.util.Iterator;
import java.util.List;

class PPImpl$4 extends ApiCallbackAdapter {

    private final Context context;
    private final Handler handler;

    PPImpl$4(PPImpl impl, Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void onError(Throwable error) {
        super.onError(error);
    }

    public void onSuccess(Object result) {
        List apps = (List)result;
        super.onSuccess(apps);
        Log.d("pplus", "App : " + apps);
        PackageManager packageManager = this.context.getPackageManager();
        Iterator iterator = apps.iterator();

        while(iterator.hasNext()) {
            App app = (App)iterator.next();
            // getMobileLaunchInfo is passed as a package name, and a non-null launch intent means
            // that app is installed and launchable.
            if(packageManager.getLaunchIntentForPackage(app.getMobileLaunchInfo()) != null) {
                Toast.makeText(this.context, String.valueOf(app.getAppTitle()) + "은 게임에 지장을 줄 수 있습니다.\n해당 앱을 삭제 하신 후에 게임을 다시 실행하시기 바랍니다.", 1).show();
                this.handler.postDelayed(new PPImpl$4$1(this), 5000L);
                // Stops at the first match, so only one toast and one kill task are posted.
                break;
            }
        }

    }
}
