/*
 * Holds the OAuth endpoints and client credentials, and starts an implicit-grant login. It clears
 * WebView cookies, builds the authorize URL and shows an AuthDialog, which parses the token from
 * the redirect to CALLBACK_URL. AdultAuthChecker uses the credentials with ME_URL and
 * CANCEL_PERMISSION_URL, sending both through resolve. Constructing an instance installs
 * process-wide HTTPS defaults.
 */
package com.taldador.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class PortalAuth {

    public static final String AUTHORIZE_URL = "https://secure.m.portal.example/Oauth2/authorize";
    public static final String TOKEN_URL = "https://secure.m.portal.example/Oauth2/access_token";
    public static final String AGREE_URL = "https://secure.m.portal.example/Oauth2/agree";

    /**
     * AuthDialog intercepts any URL starting with this prefix before the WebView loads it.
     */
    public static final String CALLBACK_URL = "http://portalplus.example/mobile/externs/PORTAL/callback";
    public static final String ME_URL = "https://secure.m.portal.example/Api/me";
    public static final String CANCEL_PERMISSION_URL = "https://secure.m.portal.example/Api/permission/cancel";

    /** system property naming a base url (e.g. http://127.0.0.1:8080) that the portal API calls (ME_URL, CANCEL_PERMISSION_URL) go to */
    public static final String PORTAL_URL_PROPERTY = "taldador.portal.url";

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static final String CLIENT_ID_KEY = "client_id";
    private static final String REDIRECT_URI_KEY = "redirect_uri";
    private static final String RESPONSE_TYPE_KEY = "response_type";
    private static final String SCOPE_KEY = "scope";
    private static final String PRESENT_KEY = "present";

    /**
     * getInstance replaces this on every call.
     */
    private static PortalAuth instance = null;

    private HostnameVerifier hostnameVerifier;

    /**
     * This sets the default socket factory and hostname verifier for every HttpsURLConnection the
     * process creates afterwards. init with null managers uses the platform's default key and
     * trust managers. If the TLS context cannot be built, the existing factory stays.
     */
    private PortalAuth() {
        // Platform trust store and standard hostname verification
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
        } catch (GeneralSecurityException e) {
        }

        if (sslContext != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }

        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    public static synchronized PortalAuth getInstance() {
        // Each call builds a new instance and installs the defaults again.
        instance = new PortalAuth();
        return instance;
    }

    /** The address on the base url set in taldador.portal.url (same path), or as it is when none is set. */
    static String resolve(String url) {
        String base = System.getProperty(PORTAL_URL_PROPERTY);
        // The path starts at the first '/' after the scheme. For ME_URL, /Api/me is appended to
        // the base. Without the property set, the URL is returned unchanged.
        return base == null || base.length() == 0 ? url : base + url.substring(url.indexOf('/', "https://".length()));
    }

    private static String toQueryString(Bundle params) {
        if (params == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String key : params.keySet()) {
            if (first) {
                first = false;
            } else {
                builder.append("&");
            }
            try {
                // Keys and values are UTF-8 form-encoded, so the redirect URI's ':' and '/' become
                // %3A and %2F and the scope's commas become %2C. Pair order follows the Bundle's
                // key iteration.
                builder.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(params.getString(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return builder.toString();
    }

    private static String buildAuthorizeUrl(String redirectUri) {
        Bundle params = new Bundle();
        params.putString(CLIENT_ID_KEY, CLIENT_ID);
        params.putString(REDIRECT_URI_KEY, redirectUri);
        params.putString(RESPONSE_TYPE_KEY, "token");
        params.putString(SCOPE_KEY, "auth,offline_access,termination,isadult,moderation");
        params.putString(PRESENT_KEY, "qs");
        // This gives AUTHORIZE_URL, then '?', then the encoded client_id, redirect_uri,
        // response_type, scope and present pairs.
        return AUTHORIZE_URL + "?" + toQueryString(params);
    }

    public static void showLoginDialog(Activity activity, PortalAuthCallback listener) {
        // CookieSyncManager must exist before CookieManager on older Android. Removing all cookies
        // makes the authorize page start without any earlier session.
        CookieSyncManager.createInstance(activity);
        Context context = activity;
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();

        Bundle params = new Bundle();
        params.putString(CLIENT_ID_KEY, CLIENT_ID);
        params.putString(REDIRECT_URI_KEY, CALLBACK_URL);
        // The "token" response type makes the server return the token in the redirect, where
        // AuthDialog reads it.
        params.putString(RESPONSE_TYPE_KEY, "token");
        params.putString(SCOPE_KEY, "auth,offline_access,termination,isadult,moderation");
        params.putString(PRESENT_KEY, "qs");

        String url = AUTHORIZE_URL + "?" + toQueryString(params);

        AuthDialog dialog = new AuthDialog(activity, url, listener);
        dialog.show();
    }

    /**
     * AuthDialog ends the flow only on URLs starting with CALLBACK_URL, whatever redirect URI is
     * passed here.
     */
    private static void showLoginDialogWithRedirect(Activity activity, PortalAuthCallback listener, String redirectUri) {
        CookieSyncManager.createInstance(activity);
        Context context = activity;
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();

        Bundle params = new Bundle();
        params.putString(CLIENT_ID_KEY, CLIENT_ID);
        params.putString(REDIRECT_URI_KEY, redirectUri);
        params.putString(RESPONSE_TYPE_KEY, "token");
        params.putString(SCOPE_KEY, "auth,offline_access,termination,isadult,moderation");
        params.putString(PRESENT_KEY, "qs");

        String url = AUTHORIZE_URL + "?" + toQueryString(params);

        AuthDialog dialog = new AuthDialog(activity, url, listener);
        dialog.show();
    }

    private static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
}
