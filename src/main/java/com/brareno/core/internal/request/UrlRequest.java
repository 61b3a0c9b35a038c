/*
 * Each implementation is used in three steps: generateReq builds the request, the handler from
 * getResponseHandler reads the response into S, and handleResponse turns that S into R; the
 * remaining methods describe where and how the request is sent.
 */
package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.ApiAuthType;

import java.util.Map;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * One kind of API call: how to build its HTTP request from the params and the host URL, and how
 * to turn what the response handler read (S) into the result (R).
 */
public interface UrlRequest<R, S> {

    HttpUriRequest generateReq(Map<String, ? super Object> params, String host);

    ResponseHandler<S> getResponseHandler();

    R handleResponse(S src);

    RequestScheme getScheme();

    boolean isExternalRequest();

    String getRawUrl();

    ApiAuthType getAuthType();
}
