/*
 * Checks whether an access token belongs to an adult user, and revokes an app's permission, by
 * posting the token as a multipart form on a background AsyncTask. Both tasks send through
 * postRequest, which builds the body with buildMultipartBody and reads the reply with readStream.
 * The raw reply goes into the static lastResponse, and checkAdultStatus reads that field in
 * onPostExecute instead of the task's return value. isAdult turns the JSON reply into a yes or no.
 * Parse failures, including the empty reply left when the request fails, become onError.
 */
package com.taldador.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.brareno.core.LogLevel;
import com.brareno.core.internal.PPCore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdultAuthChecker {

    /**
     * Both tasks write this one static field. It is reset to empty before each request, so it
     * stays empty when postRequest throws.
     */
    public static String lastResponse = "";


    public static void checkAdultStatus(final String token, final AdultAuthCallback callback) {
        new AsyncTask<String, Void, String>() {
            private String accessToken = token;

            @Override
            protected final String doInBackground(String... params) {
                AdultAuthChecker.lastResponse = "";
                Bundle requestParams = new Bundle();
                // The token is percent-decoded before sending, so "abc%3D" is sent as "abc=" and
                // any '+' becomes a space.
                requestParams.putString("access_token", URLDecoder.decode(accessToken));
                requestParams.putString("client_id", PortalAuth.CLIENT_ID);
                requestParams.putString("client_secret", PortalAuth.CLIENT_SECRET);
                // Every failure is swallowed here, which leaves lastResponse empty and makes
                // onPostExecute report onError.
                try {
                    lastResponse = postRequest(PortalAuth.ME_URL, requestParams);
                    if (PPCore.isLoggable(LogLevel.DEBUG)) {
                        Log.d("pplus", "is Adult response: " + lastResponse);
                    }
                } catch (MalformedURLException e) {
                } catch (IOException e) {
                } catch (Exception e) {
                }
                // The return value is not used; the outcome travels through lastResponse.
                return "";
            }

            @Override
            protected final void onPostExecute(String result) {
                try {
                    // This runs on the main thread and calls exactly one callback method. For
                    // example, {"isadult":"Y"} gives onResult(true), {"isadult":"N"} or {} gives
                    // onResult(false), and an empty or non-JSON reply throws and gives onError.
                    if (isAdult(lastResponse)) {
                        callback.onResult(true);
                    } else {
                        callback.onResult(false);
                    }
                } catch (JSONException e) {
                    callback.onError();
                }
                super.onPostExecute(result);
            }
        }.execute(new String[0]);
    }

    public static void cancelPermission(final String token, final AdultAuthListener listener) {
        new AsyncTask<String, Void, String>() {
            private String accessToken = token;

            @Override
            protected final String doInBackground(String... params) {
                Bundle requestParams;
                // With a null token, no request is made and neither listener method is called.
                if (accessToken != null) {
                    AdultAuthChecker.lastResponse = "";
                    requestParams = new Bundle();
                    requestParams.putString("access_token", URLDecoder.decode(accessToken));
                    try {
                        lastResponse = postRequest(PortalAuth.CANCEL_PERMISSION_URL, requestParams);
                        if (PPCore.isLoggable(LogLevel.DEBUG)) {
                            Log.d("pplus", "permission cancel response: " + lastResponse);
                        }
                        // Success means only that some body came back, including an error reply
                        // read from the error stream. The listener runs on the background thread.
                        listener.onSuccess();
                    } catch (MalformedURLException e) {
                        listener.onError();
                    } catch (IOException e) {
                        listener.onError();
                    } catch (Exception e) {
                        listener.onError();
                    }
                }
                return "";
            }
        }.execute(new String[0]);
    }

    private static boolean isAdult(String response) throws JSONException {
        // An error response counts as adult only for error code 503
        boolean isAdult = true;
        // This throws JSONException for an empty or non-object reply, which checkAdultStatus turns
        // into onError.
        JSONObject json = new JSONObject(response);
        // An error key takes precedence over isadult: {"error":"401","isadult":"Y"} gives false.
        if (json.has("error")) {
            String errorCode = json.getString("error");
            isAdult = false;
            if (errorCode.equals("503")) {
                isAdult = true;
            }
        } else if (!json.has("isadult") || !json.getString("isadult").equals("Y")) {
            // Only the exact string "Y" counts, so a missing key, "N" or lowercase "y" all give
            // false.
            isAdult = false;
        }
        return isAdult;
    }

    private static String postRequest(String url, Bundle params) throws IOException {
        // resolve can redirect the request to the base URL set in the taldador.portal.url
        // property.
        URL url2 = new URL(PortalAuth.resolve(url));
        HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
        String userAgent = new StringBuilder(String.valueOf(System.getProperties().getProperty("http.agent"))).append(" PortalPlus SDK").toString();
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestMethod("POST");
        // This boundary must match the delimiters written below and the one passed to
        // buildMultipartBody.
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.connect();
        OutputStream postOut = new BufferedOutputStream(conn.getOutputStream());
        // With one parameter access_token=abc and boundary B, the body is "--B" CRLF, then a
        // Content-Disposition header for access_token, a blank line, abc, CRLF "--B" CRLF, and
        // finally a further CRLF "--B" CRLF.
        postOut.write((new StringBuilder("--").append("3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f").append("\r\n")).toString().getBytes());
        postOut.write(buildMultipartBody(params, "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f").getBytes());
        postOut.write(new StringBuilder(String.valueOf("\r\n")).append("--").append("3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f").append("\r\n").toString().getBytes());
        postOut.flush();

        String response = "";
        try {
            // HttpURLConnection throws FileNotFoundException for error statuses such as 404, so
            // the error body is read instead.
            response = readStream(conn.getInputStream());
        } catch (FileNotFoundException e) {
            response = readStream(conn.getErrorStream());
        }
        return response;
    }

    private static String buildMultipartBody(Bundle parameters, String boundary) {
        // With null parameters, only the delimiter lines written by postRequest are sent.
        if (parameters == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String key : parameters.keySet()) {
            // String-array values are skipped. Each part ends with a delimiter line so that the
            // next part follows directly.
            if (parameters.getStringArray(key) == null) {
                builder.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + parameters.getString(key));
                builder.append("\r\n--" + boundary + "\r\n");
            }
        }
        return builder.toString();
    }

    private static String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1000);
        String line = reader.readLine();
        // Lines are joined without separators, so a reply spread over three lines as "{", "a":1
        // and "}" becomes {"a":1}.
        while (line != null) {
            sb.append(line);
            line = reader.readLine();
        }
        in.close();
        return sb.toString();
    }


    /**
     * Receives the outcome of checkAdultStatus on the main thread.
     */
    public interface AdultAuthCallback {

        void onError();

        void onResult(boolean isAdult);

    }

    /**
     * Receives the outcome of cancelPermission on its background thread.
     */
    public interface AdultAuthListener {

        void onError();

        void onSuccess();

    }
}
