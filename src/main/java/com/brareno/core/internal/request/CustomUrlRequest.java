/*
 * Builds requests the same way as BasicJsonUrlRequest: path parameters are filled, then a GET
 * query string or a UTF-8 POST form is added. The reply body is returned as the raw string, with
 * no JSON parsing or result-code check. Its static handler accepts only status 200 and throws
 * RequestFailException otherwise. handleResponse logs the body at debug level and casts it to T.
 */
package com.brareno.core.internal.request;

import android.util.Log;

import com.brareno.core.LogLevel;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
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

public class CustomUrlRequest<T> implements UrlRequest {

    final RequestScheme scheme;
    final HttpMethod method;
    final String url;
    final ApiAuthType authType;
    private static final String utf8 = "utf-8";

    /**
     * Follows the same rule as BasicJsonUrlRequest: "/a" with {x=1} gives "/a?x=1", and with no
     * entries the "?" is removed. A value that fails to encode is logged and skipped; a null value,
     * or a null map, adds nothing.
     */
    private String appendParam(String url, Map<String, Object> params) {

        StringBuilder sb = new StringBuilder(url);
        sb.append("?");
        // A null map is treated as empty, so the "?" is appended and then removed again.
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
     * Public, unlike BasicJsonUrlRequest's constructor, and it takes no response type because the
     * body is never parsed.
     */
    public CustomUrlRequest(RequestScheme scheme, HttpMethod method, String url, ApiAuthType authType) {
        this.scheme = scheme;
        this.method = method;
        this.url = url;
        this.authType = authType;
    }

    @Override
    public HttpUriRequest generateReq(Map source, String cdnUrl) {
        HttpUriRequest req = null;
        // The host argument here is cdnUrl; the relative url is appended to it before path
        // parameters are filled.
        @SuppressWarnings("unchecked")
        String newUrl = Util.applyPathParam(cdnUrl + url, source, true);
        // A method other than GET or POST leaves req as null.
        if (this.method == HttpMethod.GET) {
            req = new HttpGet(appendParam(newUrl, source));
        } else if (this.method == HttpMethod.POST) {

            // A null source becomes an empty map, so the POST body has no pairs.
            @SuppressWarnings("unchecked")
            Map<String, Object> mapParam = source == null ? new HashMap<String, Object>()
                    : (Map<String, Object>) source;
            req = new HttpPost(newUrl);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, Object> entry : mapParam.entrySet()) {
                Object value = entry.getValue();
                // Null values are sent as pairs with a null value rather than being skipped.
                pairs.add(new BasicNameValuePair(entry.getKey(), value == null ? null : value.toString()));
                if (PPCore.isLoggable(LogLevel.DEBUG)) {
                    Log.d("pplus", "post req pairs:" + entry.getKey()
                            + "/"
                            + (Util.isSecureAttribute(entry.getKey()) ? "***" : value == null ? null : value.toString()));
                }
            }

            // An encoding failure is logged, and the POST is returned without an entity.
            try {
                ((HttpPost) req).setEntity(new UrlEncodedFormEntity(pairs, utf8));
            } catch (UnsupportedEncodingException e) {
                Log.w("pplus", "generate post request failed", e);
            }
        }
        return req;
    }

    /**
     * One stateless handler shared by all instances. A non-200 status throws before the body is
     * read.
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

    @SuppressWarnings("unchecked")
    public T handleResponse(String resultStr) {
        if (PPCore.isLoggable(LogLevel.DEBUG)) {
            Log.d("pplus", "resp body:" + resultStr);
        }

        // Generics are erased, so this cast checks nothing here. A T other than String fails only
        // where the caller uses the value.
        T result = (T) resultStr;

        return result;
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

    @Override
    public Object handleResponse(Object src) {
        return handleResponse((String) src);
    }

}
