/*
 * Broadcast receiver that turns Wi-Fi state and Wi-Fi network-state broadcasts into this class's
 * own int codes and passes each code to a single listener. The constructor fetches the Wi-Fi and
 * connectivity services, and onReceive reads the current state from those services rather than
 * from the intent's extras. Any other action is ignored, and every broadcast is dropped while no
 * listener is set.
 */
package com.zalvenix.ray;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class DMRNetworkState extends BroadcastReceiver {
    /**
     * Codes 0 to 4 report the Wi-Fi radio's state and codes 5 to 10 the Wi-Fi connection's state;
     * they are this class's own values, not the platform's.
     */
    public static final int WIFI_DISABLED = 0;
    public static final int WIFI_DISABLING = 1;
    public static final int WIFI_ENABLED = 2;
    public static final int WIFI_ENABLING = 3;
    public static final int WIFI_UNKNOWN = 4;
    public static final int NETWORK_CONNECTED = 5;
    public static final int NETWORK_CONNECTING = 6;
    public static final int NETWORK_DISCONNECTED = 7;
    public static final int NETWORK_DISCONNECTING = 8;
    public static final int NETWORK_SUSPENDED = 9;
    public static final int NETWORK_UNKNOWN = 10;
    
    private WifiManager wifiManager = null;
    private ConnectivityManager connectivityManager = null;
    
    /**
     * Only one listener is held; setListener replaces it, and null turns reporting off.
     */
    private StateListener listener = null;
    
    public interface StateListener
    {
        public void onStateChanged(int state);
    };
    
    public final void setListener(StateListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * The services are taken from the given context once and reused for every broadcast.
     */
    public DMRNetworkState(Context context) 
    {
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        if (listener != null)
        {
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                // A Wi-Fi state outside these five cases reports nothing.
                switch (wifiManager.getWifiState()) 
                {
                case WifiManager.WIFI_STATE_DISABLED:
                    listener.onStateChanged(WIFI_DISABLED);
                break;
                case WifiManager.WIFI_STATE_DISABLING:
                    listener.onStateChanged(WIFI_DISABLING);
                break;
                case WifiManager.WIFI_STATE_ENABLED:
                    listener.onStateChanged(WIFI_ENABLED);
                break;
                case WifiManager.WIFI_STATE_ENABLING:
                    listener.onStateChanged(WIFI_ENABLING);
                break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    listener.onStateChanged(WIFI_UNKNOWN);
                break;
                }
            }
            else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                // Nothing is reported when the Wi-Fi network info is null or not available,
                // whatever its state.
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info != null && info.isAvailable()) 
                {
                    // Each platform connection state maps to the matching code; for example,
                    // CONNECTED gives 5.
                    if (info.getState() == NetworkInfo.State.CONNECTED)
                        listener.onStateChanged(NETWORK_CONNECTED);
                    else if (info.getState() == NetworkInfo.State.CONNECTING)
                        listener.onStateChanged(NETWORK_CONNECTING);
                    else if (info.getState() == NetworkInfo.State.DISCONNECTED)
                        listener.onStateChanged(NETWORK_DISCONNECTED);
                    else if (info.getState() == NetworkInfo.State.DISCONNECTING)
                        listener.onStateChanged(NETWORK_DISCONNECTING);
                    else if (info.getState() == NetworkInfo.State.SUSPENDED)
                        listener.onStateChanged(NETWORK_SUSPENDED);
                    else if (info.getState() == NetworkInfo.State.UNKNOWN)
                        listener.onStateChanged(NETWORK_UNKNOWN);
                }
            }
        }
    }
}
