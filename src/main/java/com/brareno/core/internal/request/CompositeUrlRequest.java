/*
 * Bundles several CompositeReqItem sub-requests into one POST to /composite and splits the JSON
 * reply back into per-request results. generateReq adds local_cd and device_cd to each item, fills
 * each item's path, and sends the item list as JSON in the "req" form field alongside the
 * top-level parameters. getResponseHandler builds a Handler that maps each request id to its
 * response type and parses each entry of the reply with that type. handleResponse passes a
 * whole-request JsonResult error to RequestHelper.processError and otherwise returns the map.
 * Items must be added before generateReq and getResponseHandler, since both read reqList.
 */
package com.brareno.core.internal.request;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.brareno.core.ErrorCode;
import com.brareno.core.LogLevel;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.request.dto.JsonResult;
import com.brareno.core.internal.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CompositeUrlRequest implements UrlRequest<Map<String, CompositeRespItem>, Object> {
    private final static String url = "/composite";
    private List<CompositeReqItem> reqList;
    private HttpMethod reqMethod;
    private boolean shouldAllRequestSuccess = true;
    /**
     * Process-wide counter. Each instance takes the next number as its reqId, which only tags log
     * lines here.
     */
    private static final AtomicInteger REQ_COUNT = new AtomicInteger();

    private int reqId;

    static class Handler implements ResponseHandler<Object> {

        /**
         * Request id to response type, built once in the constructor. If two items share an id,
         * the later one wins.
         */
        private Map<String, Type> respType = Util.newMap();
        private boolean shouldAllRequestSuccess = true;
        private int reqCount;

        public Handler(int reqCount, List<CompositeReqItem> reqList, boolean shouldAllRequestSuccess) {
            this.shouldAllRequestSuccess = shouldAllRequestSuccess;
            for (CompositeReqItem each : reqList) {
                respType.put(each.getRequestId(), each.getRespType());
            }
            this.reqCount = reqCount;
        }

        /**
         * Reads the "error_params" object into a string map; a missing or JSON-null entry gives an
         * empty map. Values go through getAsString, so a nested object or array value throws.
         */
        private Map<String, String> getErrorParamMap(JsonObject valObj) {
            Map<String, String> errorParamMap = Util.newMap();
            JsonElement errorObj = null;
            if ((errorObj = valObj.get("error_params")) != null) {
                if (!errorObj.isJsonNull()) {
                    for (Map.Entry<String, JsonElement> each : valObj.get("error_params").getAsJsonObject().entrySet()) {
                        errorParamMap.put(each.getKey(), each.getValue().getAsString());
                    }
                }
            }
            return errorParamMap;
        }

        @Override
        public Object handleResponse(final HttpResponse resp) throws IOException {
            JsonResult<Object> finalResult = null;
            Map<String, CompositeRespItem> result = null;

            if (resp.getStatusLine().getStatusCode() != 200) {
                throw new RequestFailException(resp.getStatusLine());
            }
            String respStr = EntityUtils.toString(resp.getEntity());

            if (PPCore.isLoggable(LogLevel.INFO)) {
                Log.i("pplus", "[" + reqCount + "]request start...");
            }

            if (PPCore.isLoggable(LogLevel.DEBUG)) {
                Log.d("pplus", "[" + reqCount + "]resp str of composite req:" + respStr);
            }

            JsonParser parser = new JsonParser();
            // The root must be a JSON object; otherwise getAsJsonObject throws, and this method
            // does not catch it.
            JsonObject rootObj = parser.parse(new StringReader(respStr)).getAsJsonObject();

            Gson gson = Util.getGson();
            // A top-level "error_params" key marks a reply for the whole call. The body is then
            // parsed as one JsonResult and returned instead of a map.
            if (rootObj.has("error_params")) {
                // the whole composite request failed
                finalResult = gson.fromJson(respStr, new TypeToken<JsonResult<Object>>() {
                }.getType());
            } else {
                result = Util.newMap();
                // Every top-level key is treated as a request id.
                for (Map.Entry<String, JsonElement> each : rootObj.entrySet()) {
                    String reqId = each.getKey();
                    try {
                        Type type = respType.get(reqId);
                        JsonObject valObj = each.getValue().getAsJsonObject();

                        String resultCode = valObj.get("result_code").getAsString();
                        CompositeRespItem respItem = null;
                        if (resultCode.equals(ErrorCode.API_OK.code)) {
                            respItem = CompositeRespItem.create((JsonResult<Object>) gson.fromJson(each.getValue(), type),
                                                                true);
                        } else {
                            respItem = CompositeRespItem.create(null, false);
                            // When every request must succeed, the first failing entry ends the
                            // loop and its code, message and error params are returned as a
                            // JsonResult, with results already collected dropped. Example: with a
                            // succeeding and b failing, this returns b's JsonResult. With the flag
                            // off it returns a map holding a as a success and b as a failure.
                            if (shouldAllRequestSuccess) {
                                JsonResult<Object> errorResult = new JsonResult<Object>();
                                errorResult.setResultCode(resultCode);
                                errorResult.setResultMsg(valObj.get("result_msg").getAsString());

                                errorResult.setErrorParams(getErrorParamMap(valObj));
                                return errorResult;
                            }
                        }
                        result.put(reqId, respItem);
                    } catch (Exception e) {
                        Log.w("pplus", "[" + reqCount + "]exception in composite req " + reqId, e);
                        result.put(reqId, new CompositeRespItem<Object>(null, false));
                    }
                }
            }
            // The result is either a JsonResult or a map; handleResponse tells them apart with
            // instanceof.
            return finalResult != null ? finalResult : result;
        }
    }

    /**
     * The given list is kept as is, and addReqItem appends to it.
     */
    public CompositeUrlRequest(List<CompositeReqItem> reqList, HttpMethod reqMethod) {
        this.reqList = reqList;
        this.reqMethod = reqMethod;
        this.reqId = REQ_COUNT.getAndIncrement();
    }

    public CompositeUrlRequest(HttpMethod reqMethod) {
        this(new ArrayList<CompositeReqItem>(), reqMethod);
    }

    public void addReqItem(CompositeReqItem item) {
        this.reqList.add(item);
    }

    @Override
    public HttpUriRequest generateReq(Map<String, ? super Object> params, String host) {

        @SuppressWarnings("unchecked")
        String newUrl = Util.applyPathParam(host + CompositeUrlRequest.url, params, false);
        HttpUriRequest req = new HttpPost(newUrl);
        params.put("req_method", this.reqMethod.name());
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        String localCode = (String) params.get("local_cd");
        for (CompositeReqItem each : reqList) {
            each.getParams().put("local_cd", localCode);
            each.getParams().put("device_cd", "ANDROID");
            // Each item's path is filled after local_cd and device_cd are added, so these values
            // are available to applyPathParam.
            each.generateReqPath();
        }

        // Gson writes the list using the SerializedName keys and leaves out the @JsonExclude
        // fields.
        pairs.add(new BasicNameValuePair("req", Util.getGson().toJson(reqList)));
        // Top-level entries with null values are not sent.
        for (Map.Entry<String, ? super Object> entry : params.entrySet()) {
            if (entry.getValue() != null)
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
        }

        try {
            ((HttpPost) req).setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } catch (Exception e) {
        }
        if (PPCore.isLoggable(LogLevel.DEBUG)) {
            Log.d("pplus", "[" + getReqId() + "]composite req:" + this);
        }

        return req;
    }

    @Override
    public ResponseHandler<Object> getResponseHandler() {
        // A new Handler is built on each call from the list and flag as they are now; items added
        // or flag changes made afterwards do not reach it.
        return new CompositeUrlRequest.Handler(this.reqId, this.reqList, this.shouldAllRequestSuccess);
    }

    @Override
    public Map<String, CompositeRespItem> handleResponse(Object resultStr) {
        if (PPCore.isLoggable(LogLevel.DEBUG)) {
            Log.d("pplus", "[" + this.reqId + "]respBody Str:" + resultStr);
        }
        // A JsonResult here is either the whole-call error or the first sub-request failure.
        if (resultStr instanceof JsonResult) {
            RequestHelper.processError((JsonResult<?>) resultStr);
        }
        if (PPCore.isLoggable(LogLevel.INFO)) {
            Log.i("pplus", "[" + this.reqId + "]composite json request success");
        }
        return (Map<String, CompositeRespItem>) resultStr;
    }

    @Override
    public RequestScheme getScheme() {
        // The scheme and auth type are fixed and do not depend on the items.
        return RequestScheme.HTTPS;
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
        return ApiAuthType.TOKEN_AUTH;
    }

    public List<CompositeReqItem> getReqList() {
        return reqList;
    }

    public void setReqList(List<CompositeReqItem> reqList) {
        this.reqList = reqList;
    }

    public boolean isShouldAllRequestSuccess() {
        return shouldAllRequestSuccess;
    }

    public void setShouldAllRequestSuccess(boolean shouldAllRequestSuccess) {
        this.shouldAllRequestSuccess = shouldAllRequestSuccess;
    }

    public int getReqId() {
        return reqId;
    }

    @Override
    public String toString() {
        return "CompositeUrlRequest [reqList=" + reqList + ", reqMethod=" + reqMethod + ", shouldAllRequestSuccess="
                + shouldAllRequestSuccess + ", reqId=" + reqId + "]";
    }

}
