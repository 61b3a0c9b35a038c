/*
 * Describes one sub-request of a composite call. Gson writes its id, path and string parameters as
 * req_id, req_path and params. The response type and HTTP method are marked @JsonExclude;
 * CompositeUrlRequest's handler uses the response type to parse this item's part of the reply.
 */
package com.brareno.core.internal.request;

import com.google.gson.annotations.SerializedName;
import com.brareno.core.internal.util.Util;
import com.brareno.core.internal.util.JsonExclude;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class CompositeReqItem {

    @SerializedName("req_id")
    private String requestId = null;
    @SerializedName("req_path")
    private String reqPath = null;

    @JsonExclude
    private Type respType = null;
    @JsonExclude
    private HttpMethod method = null;

    private Map<String, String> params = null;

    /**
     * Copies dataParams into a new map of strings, so later puts by CompositeUrlRequest do not
     * touch the caller's map. Null values stay as null entries, and a null dataParams gives an
     * empty map.
     */
    public CompositeReqItem(String requestId, String reqPath, Map<String, ? super Object> dataParams, Type respType,
            HttpMethod method) {
        this.requestId = requestId;
        params = new HashMap<String, String>();
        if (dataParams != null) {
            for (Map.Entry<String, ? super Object> each : dataParams.entrySet()) {
                Object value = each.getValue();
                params.put(each.getKey(), value == null ? null : value.toString());
            }
        }
        this.method = method;
        this.respType = respType;
        this.reqPath = reqPath;
    }

    /**
     * Takes the raw path (before host and path parameters are applied), the response type and the
     * method from an existing BasicJsonUrlRequest.
     */
    public CompositeReqItem(String requestId, BasicJsonUrlRequest<?> req, Map<String, ? super Object> params) {
        this(requestId, req.getRawUrl(), params, req.type, req.method);
    }

    /**
     * Entries are joined with no separator, and flagged keys are masked: {a=1, pw=x} prints as
     * {a=1pw=***} when pw is flagged.
     */
    private String toStringParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> each : params.entrySet()) {
            sb.append(each.getKey()).append("=")
                    .append(Util.isSecureAttribute(each.getKey()) ? "***" : each.getValue());
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Replaces reqPath in place with the filled path, so the template is gone after the first
     * call.
     */
    public void generateReqPath() {
        this.reqPath = Util.applyPathParam(this.reqPath, params, true);
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getReqPath() {
        return reqPath;
    }

    public String getRequestId() {
        return requestId;
    }

    public Type getRespType() {
        return respType;
    }

    public void setReqPath(String reqPath) {
        this.reqPath = reqPath;
    }

    @Override
    public String toString() {
        return "CompositeReqItem [requestId=" + requestId + ", reqPath=" + reqPath + ", respType=" + respType
                + ", method=" + method + ", params=" + toStringParams(params) + "]";
    }

}
