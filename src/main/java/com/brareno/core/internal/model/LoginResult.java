/*
 * Result of a login: the member, the app list, the current app title, SNS registration info by
 * key, the access token, raw extra info and three requirement flags.
 */
package com.brareno.core.internal.model;

import com.google.gson.JsonObject;
import com.brareno.core.model.Member;

import java.util.List;
import java.util.Map;

public class LoginResult {

    private Member member;
    private List<App> apps;
    private String currentAppTitle;
    private Map<String, SnsRegInfo> snsInfos;
    /**
     * Held as a plain String with no checks, and the setter overwrites it unconditionally.
     */
    private String accessToken;
    /**
     * Kept as an unparsed Gson JsonObject, so callers read its members by key themselves.
     */
    private JsonObject extraInfos;
    /**
     * These two contact flags have getters but no setters, so only reflection-based mapping can
     * set them, and they read false when absent.
     */
    private boolean contactRequireImport;
    private boolean contactRequirePhoneAuth;
    /**
     * Unlike the two contact flags, this flag has a setter, so code can change it after login.
     */
    private boolean requireAdultAuth;

    public String getAccessToken() {
        return accessToken;
    }

    public List<App> getApps() {
        return apps;
    }

    public String getCurrentAppTitle() {
        return currentAppTitle;
    }

    public JsonObject getExtraInfos() {
        return extraInfos;
    }

    public Member getMember() {
        return member;
    }

    public Map<String, SnsRegInfo> getSnsInfos() {
        return snsInfos;
    }

    public boolean isContactRequireImport() {
        return contactRequireImport;
    }

    public boolean isContactRequirePhoneAuth() {
        return contactRequirePhoneAuth;
    }

    public boolean isRequireAdultAuth() {
        return requireAdultAuth;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setApps(List<App> apps) {
        this.apps = apps;
    }

    public void setCurrentAppTitle(String currentAppTitle) {
        this.currentAppTitle = currentAppTitle;
    }

    public void setExtraInfos(JsonObject extraInfos) {
        this.extraInfos = extraInfos;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public void setRequireAdultAuth(boolean requireAdultAuth) {
        this.requireAdultAuth = requireAdultAuth;
    }

    public void setSnsInfos(Map<String, SnsRegInfo> snsInfos) {
        this.snsInfos = snsInfos;
    }

    @Override
    public String toString() {
        // The output leaves out currentAppTitle and both contact flags, so they do not appear in
        // logged results.
        return "LoginResult [member=" + member + ", accessToken=" + accessToken
                + ", extraInfos=" + extraInfos
                + ", requireAdultAuth=" + requireAdultAuth + ", apps=" + apps
                + ", snsInfos=" + snsInfos + "]";
    }

}
