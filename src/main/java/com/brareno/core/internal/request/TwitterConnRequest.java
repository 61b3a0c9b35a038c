/*
 * Builds a no-auth POST to /oauth/access_token that is always sent to TWITTER_HOST, and reads the
 * form-encoded reply into an SnsServiceToken for SnsService.TWT.
 */
package com.brareno.core.internal.request;

import com.google.gson.reflect.TypeToken;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.request.dto.JsonResult;
import com.brareno.core.model.SnsService;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Exchanges a Twitter request token for an access token. The request goes to Twitter itself, not
 * to the API host, and the reply is a form-encoded body (oauth_token, oauth_token_secret).
 */
public class TwitterConnRequest extends BasicJsonUrlRequest<SnsServiceToken> {

    static final String TWITTER_HOST = "https://api.twitter.com";

    public TwitterConnRequest() {
        super(RequestScheme.HTTPS, HttpMethod.POST, "/oauth/access_token", new TypeToken<JsonResult<SnsServiceToken>>() {
        }.getType(), ApiAuthType.NO_AUTH);
    }

    @Override
    public HttpUriRequest generateReq(Map source, String host) {
        // The host the caller passes is ignored, so this request never goes to the API server.
        return super.generateReq(source, TWITTER_HOST);
    }

    @Override
    public SnsServiceToken handleResponse(String resultStr) {
        String token = null;
        String secret = null;
        // Each pair is split at its first '=' only, so a value holding '=' stays whole; pairs
        // without '=' and unknown keys are skipped. For
        // "oauth_token=abc&oauth_token_secret=xyz&user_id=7" the token is abc and the secret is
        // xyz.
        for (String pair : resultStr.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2)
                continue;
            if (kv[0].equals("oauth_token"))
                token = kv[1];
            else if (kv[0].equals("oauth_token_secret"))
                secret = kv[1];
        }
        // A key missing from the reply leaves its part of the token null.
        return new SnsServiceToken(SnsService.TWT, token, secret);
    }

    @Override
    public boolean isExternalRequest() {
        return true;
    }
}
