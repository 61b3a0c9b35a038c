// Stand-in for the APK expansion downloader library's DownloaderServiceMarshaller: carries the client's requests to the service.
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            private void send(Message msg) {
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void b() {
                send(Message.obtain(null, MSG_REQUEST_PAUSE_DOWNLOAD));
            }

            @Override
            public void c() {
                send(Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.replyTo = clientMessenger;
                send(msg);
            }
        };
    }

    /** The service's side: turns the proxy's messages back into calls. */
    public static Messenger CreateStub(final IDownloaderService service) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REQUEST_PAUSE_DOWNLOAD:
                        service.b();
                        break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD:
                        service.c();
                        break;
                    case MSG_SET_DOWNLOAD_FLAGS:
                        service.setDownloadFlags(msg.arg1);
                        break;
                    case MSG_REQUEST_CLIENT_UPDATE:
                        service.onClientUpdated(msg.replyTo);
                        break;
                }
            }
        });
    }
}
