/*
 * An immutable pairing of a SnsService with a token and a token secret. Two static factories build
 * it, and all fields are fixed in the constructor.
 */
package com.brareno.core.internal.model;

import android.os.Bundle;

import com.brareno.core.model.SnsService;

/**
 * The access token (and secret, where the network has one) of a social network login.
 */
public class SnsServiceToken {
    private final SnsService service;
    private final String token;
    private final String tokenSecret;

    public SnsServiceToken(SnsService service, String token, String tokenSecret) {
        this.service = service;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    /**
     * The token of a Facebook login result ("access_token"); Facebook has no secret.
     */
    public static SnsServiceToken getFBToken(Bundle bundle) {
        // Reads "access_token" from the bundle and uses an empty secret. A bundle without that key
        // gives a null token, and a null bundle throws NullPointerException.
        return new SnsServiceToken(SnsService.FB, bundle.getString("access_token"), "");
    }

    public static SnsServiceToken getChineseSNSToken(SnsService service, String token, String tokenSecret) {
        // Passes all three values through unchanged; none of them is checked.
        return new SnsServiceToken(service, token, tokenSecret);
    }

    public SnsService getService() {
        return service;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    @Override
    public String toString() {
        // Prints *** in place of the token and leaves the secret out, so toString never puts
        // either value into a log.
        return "SnsServiceToken [service=" + service + ", token=***]";
    }
}
