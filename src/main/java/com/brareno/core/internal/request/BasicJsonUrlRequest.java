/*
 * Builds HTTP requests for JSON API calls from a parameter map and a host, then turns the reply
 * into a value of the declared type. generateReq first fills path parameters through
 * Util.applyPathParam. For GET it then appends the map as a query string; for POST it sends the
 * map as a UTF-8 form body. The shared static handler returns the body only on status 200.
 * handleResponse then parses that body with Gson as a JsonResult, hands non-OK result codes to
 * RequestHelper.processError, and returns the wrapped value. At debug level the body is logged
 * through a copy whose secure attributes are masked.
 */
package com.brareno.core.internal.request;

import android.util.Log;

import com.brareno.core.ErrorCode;
import com.brareno.core.LogLevel;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.LoginResult;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.request.dto.JsonResult;
import com.brareno.core.internal.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicJsonUrlRequest<T> implements UrlRequest {

    final RequestScheme scheme;
    final HttpMethod method;
    /**
     * Path relative to the host; generateReq appends it to the host string before path parameters
     * are filled.
     */
    final String url;
    /**
     * Full Gson type of the reply. handleResponse parses the body as a JsonResult of this type and
     * checks its first type argument for LoginResult.
     */
    final Type type;
    final ApiAuthType authType;
    private static final String utf8 = "utf-8";

    /**
     * Appends each entry as key=value& after a "?" and then drops the last character. For example,
     * "/a" with {x=1} gives "/a?x=1&" and then "/a?x=1". With no entries, only "/a?" is built and
     * the "?" is removed. Only values are URL-encoded. An entry whose encoding fails is logged and
     * left out; a null value, or a null map, adds nothing.
     */
    private String appendParam(String url, Map<String, Object> params) {

        StringBuilder sb = new StringBuilder(url);
        sb.append("?");
        // A null map is replaced by an empty entry set, so the loop adds nothing and only the "?"
        // is appended and later removed.
        for (Map.Entry<String, Object> each : params == null ? new HashMap<String, Object>().entrySet() : params.entrySet()) {
            if (each.getValue() == null)
                continue;
            try {
                sb.append(each.getKey() + "=" + URLEncoder.encode(each.getValue().toString(), utf8) + "&");
            } catch (UnsupportedEncodingException e) {
                Log.w("pplus", "parameter url encode failed", e);
            }
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Package-private; ImageUploadRequest calls it with a fixed path, type and auth type.
     */
    BasicJsonUrlRequest(RequestScheme scheme, HttpMethod method, String url, Type type, ApiAuthType authType) {
        this.scheme = scheme;
        this.method = method;
        this.url = url;
        this.type = type;
        this.authType = authType;
    }

    @Override
    public HttpUriRequest generateReq(Map source, String host) {
        HttpUriRequest req = null;
        // The map fills path parameters first, and the same map is then used for the query string
        // or the form body.
        @SuppressWarnings("unchecked")
        String newUrl = Util.applyPathParam(host + this.url, source, true);
        // A method other than GET or POST leaves req as null, and null is returned.
        if (this.method == HttpMethod.GET) {
            req = new HttpGet(appendParam(newUrl, source));
        } else if (this.method == HttpMethod.POST) {

            // A null source becomes an empty map, so the POST is sent with an empty form body.
            @SuppressWarnings("unchecked")
            Map<String, Object> mapParam = source == null ? new HashMap<String, Object>()
                    : (Map<String, Object>) source;
            req = new HttpPost(newUrl);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, Object> entry : mapParam.entrySet()) {
                Object value = entry.getValue();
                // Unlike GET, a null value is not skipped here; it is added as a pair whose value
                // is null.
                pairs.add(new BasicNameValuePair(entry.getKey(), value == null ? null : value.toString()));
                // Values of keys that Util.isSecureAttribute flags are logged as "***".
                if (PPCore.isLoggable(LogLevel.DEBUG)) {
                    Log.d("pplus", "post req pairs:" + entry.getKey()
                            + "/"
                            + (Util.isSecureAttribute(entry.getKey()) ? "***" : value == null ? null : value.toString()));
                }
            }

            // If form encoding fails, the failure is logged and the POST is returned without an
            // entity.
            try {
                ((HttpPost) req).setEntity(new UrlEncodedFormEntity(pairs, utf8));
            } catch (UnsupportedEncodingException e) {
                Log.w("pplus", "generate post request failed", e);
            }
        }
        return req;
    }

    /**
     * Stateless and static, so every instance shares this one handler. It returns the raw body
     * only for status 200 and throws RequestFailException for any other status, including other
     * 2xx codes.
     */
    private static ResponseHandler<String> handler = new ResponseHandler<String>() {

        @Override
        public String handleResponse(HttpResponse resp)
                throws IOException {
            if (resp.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(resp.getEntity());
            } else {
                if (PPCore.isLoggable(LogLevel.WARN)) {
                    Log.w("pplus",
                          "http response invalid in basic json url req:" + resp.getStatusLine().getStatusCode());
                }
                throw new RequestFailException(resp.getStatusLine());
            }
        }

    };

    @Override
    public ResponseHandler<String> getResponseHandler() {
        return handler;
    }

    /**
     * Takes the body string that the handler produced and returns the value wrapped in the parsed
     * JsonResult.
     */
    public T handleResponse(String resultStr) {
        if (PPCore.isLoggable(LogLevel.DEBUG)) {
            try {
                printRemovedSecureLog(resultStr);
            } catch (ConcurrentModificationException e) {
                Log.v("pplus", "printRemovedSecureLog Exception:" + e);
            }
        }
        // a login response is also kept in its raw form
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type[] arguType = parameterizedType.getActualTypeArguments();
            // The first type argument of the JsonResult type decides whether this is a login
            // reply.
            if (arguType[0] != null) {
                if (arguType[0].equals(LoginResult.class)) {
                    PPCore.getInstance().setRawLoginResult(resultStr);
                    Log.d("pplus_type", " ******************* 2: ");
                }
            }
        }
        // The cast relies on type describing a JsonResult.
        JsonResult<T> jsonResult = Util.getGson().fromJson(resultStr, type);
        // Any result code other than the code of ErrorCode.API_OK is passed to
        // RequestHelper.processError before the value is read.
        if (!jsonResult.getResultCode().equals(ErrorCode.API_OK.code)) {
            RequestHelper.processError((JsonResult) jsonResult);
        }
        T result = jsonResult.getValue();

        if (PPCore.isLoggable(LogLevel.INFO)) {
            Log.i("pplus", "json request success");
        }
        return result;
    }

    /**
     * Logs the response body with the values of secure attributes masked.
     */
    public static void printRemovedSecureLog(String source) {
        try {

            // A body that is not a JSON object throws here. Any exception is caught below, so
            // logging never affects the request result.
            JSONObject jsonObj = new JSONObject(source);
            Log.d("pplus", "resp body:" + iterDepth(null, jsonObj));
        } catch (Exception e) {
            Log.v("pplus", "logging error. you can ignore this.");
        }

    }

    /**
     * Copies an array for logging. Null entries and objects with no keys are skipped, and nested
     * arrays and objects are copied recursively. Strings and numbers inside an array are not
     * copied, so [{"a":1},{},"x"] becomes [{"a":1}].
     */
    private static JSONArray iterArray(JSONArray newParent, JSONArray oldParent) {
        try {
            if (newParent == null) {
                newParent = new JSONArray();
            }
            for (int i = 0; i < oldParent.length(); i++) {
                Object obj = oldParent.get(i);
                if (obj == null) {
                    continue;
                } else if (obj instanceof JSONObject) {
                    JSONObject conv = (JSONObject) obj;
                    if (conv.keys() != null && conv.keys().hasNext()) {
                        newParent.put(iterDepth(null, conv));
                    }
                } else if (obj instanceof JSONArray) {
                    newParent.put(iterArray(null, (JSONArray) obj));
                }
            }
        } catch (JSONException e) {
            Log.e("pplus", "iterArray", e);
        }
        return newParent;

    }

    /**
     * Copies an object key by key for logging. Primitive values are masked when their key is
     * flagged by Util.isSecureAttribute. For example, if "pw" is flagged, {"pw":"x","n":1} becomes
     * {"pw":"***","n":1}. Child objects with no keys are left out.
     */
    private static JSONObject iterDepth(JSONObject newParent, JSONObject oldParent) {

        try {
            if (newParent == null) {
                newParent = new JSONObject();
            }

            Iterator iter = oldParent.keys();
            String key;

            while (iter.hasNext()) {
                key = (String) iter.next();

                // A JSON null is JSONObject.NULL rather than a Java null, so it reaches the final
                // branch and is copied or masked like a primitive.
                Object val = oldParent.get(key);
                if (val == null) {
                    continue;
                } else if (val instanceof JSONObject) {
                    JSONObject child = (JSONObject) val;
                    if (child.keys() != null && child.keys().hasNext()) {
                        newParent.put(key, iterDepth(null, child));
                    }
                } else if (val instanceof JSONArray) {
                    JSONArray array = (JSONArray) val;
                    newParent.put(key, iterArray(null, array));
                } else {
                    if (Util.isSecureAttribute(key)) {
                        newParent.put(key, "***");
                    } else {
                        newParent.put(key, val);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the walk, and the partly built copy is still returned.
            Log.e("pplus", "iterDepth", e);
        }
        return newParent;
    }

    @Override
    public RequestScheme getScheme() {
        return scheme;
    }

    @Override
    public boolean isExternalRequest() {
        return false;
    }

    @Override
    public String getRawUrl() {
        return url;
    }

    @Override
    public ApiAuthType getAuthType() {
        return authType;
    }

    /**
     * Untyped entry point of UrlRequest. It expects the String from getResponseHandler; any other
     * type throws ClassCastException.
     */
    @Override
    public Object handleResponse(Object src) {
        return handleResponse((String) src);
    }
}
