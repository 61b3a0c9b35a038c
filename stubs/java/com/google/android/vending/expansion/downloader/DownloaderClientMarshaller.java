// Stand-in for the APK expansion downloader library's DownloaderClientMarshaller: carries the service's messages to the client.
package com.google.android.vending.expansion.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderClientMarshaller {
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    static final int MSG_ONDOWNLOADPROGRESS = 11;

    /** Sends the service's state and progress to a client's messenger. */
    public static void sendState(Messenger client, int state) {
        // The state travels in arg1 here, while the library puts it in the message's Bundle.
        send(client, Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
    }

    public static void sendProgress(Messenger client, DownloadProgressInfo progress) {
        Message msg = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
        Bundle b = new Bundle();
        b.putLong("total", progress.a);
        b.putLong("progress", progress.b);
        b.putLong("remaining", progress.c);
        b.putFloat("speed", progress.d);
        msg.setData(b);
        send(client, msg);
    }

    private static void send(Messenger client, Message msg) {
        try {
            client.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
                    Bundle b = msg.getData();
                    client.onDownloadProgress(new DownloadProgressInfo(b.getLong("total"), b.getLong("progress"),
                            b.getLong("remaining"), b.getFloat("speed")));
                }
            }
        });
        return new IStub() {
            private boolean bound;
            private final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (service != null) {
                        client.onServiceConnected(new Messenger(service));
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void a(Context c) {
                bound = c.bindService(new Intent(c, downloaderService), connection, Context.BIND_DEBUG_UNBIND);
            }

            @Override
            public void b(Context c) {
                if (bound) {
                    c.unbindService(connection);
                    bound = false;
                }
            }
        };
    }
}
