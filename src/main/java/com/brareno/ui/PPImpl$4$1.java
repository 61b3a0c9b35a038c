/*
 * Ends the app's own process when run; PPImpl$4 posts it.
 */
package com.brareno.ui;

import android.os.Process;

class PPImpl$4$1 implements Runnable {

    PPImpl$4$1(PPImpl$4 callback) {
    }

    public void run() {
        Process.killProcess(Process.myPid());
    }
}
