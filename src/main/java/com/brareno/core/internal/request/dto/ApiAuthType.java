/*
 * Each UrlRequest reports one of these through getAuthType; TwitterConnRequest uses NO_AUTH.
 */
package com.brareno.core.internal.request.dto;

/**
 * What a request carries to authenticate: the app's credentials, the member's access token, or
 * nothing.
 */
public enum ApiAuthType {
    APP_AUTH, TOKEN_AUTH, NO_AUTH
}
