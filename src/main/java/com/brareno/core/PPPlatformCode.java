/*
 * Names the outside platform that PPCore.setExternalSessionId keeps together with the session id;
 * KAKAO is the one value.
 */
package com.brareno.core;

/**
 * Outside platforms whose session id the host app may hand over (PP.setPlatformCode).
 */
public enum PPPlatformCode {
    KAKAO
}
