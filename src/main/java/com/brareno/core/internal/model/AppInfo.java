/*
 * A plain holder that pairs an app's numeric id and title with its package name, with getters,
 * setters and a toString that prints all three.
 */
package com.brareno.core.internal.model;

public class AppInfo {
    /**
     * Stays 0 until setAppId is called, since a long field cannot be null.
     */
    private long appId;
    private String appTitle;
    private String packageName;

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "AppInfo [appId=" + appId + ", appTitle=" + appTitle + ", packageName=" + packageName + "]";
    }
}
