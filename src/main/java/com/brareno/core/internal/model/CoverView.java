/*
 * Read-only record for one cover view entry of an app: ids, title, platform and store codes, a
 * market link, two image paths, a display window and status and audit dates. It has no setters or
 * constructor arguments, so the fields can only be filled by reflection, as a JSON mapper does,
 * and each getter returns its field as stored, with no conversion or defaults.
 */
package com.brareno.core.internal.model;

import java.util.Date;

public class CoverView {
    /**
     * Both ids are primitive longs, so an id missing from the source reads as 0 rather than null.
     */
    private long appCoverviewId;
    private long appId;

    private String title;
    private String platformCd;
    private String storeCd;

    /**
     * Kept as one raw String, so any splitting into separate app entries is left to the caller.
     */
    private String excludeApps;
    private String marketLnkUrl;

    private String imgPath1;
    private String imgPath2;

    /**
     * The two form dates stay as raw strings, while startDt and endDt are Date values, and this
     * class never converts between them or checks that they agree.
     */
    private String formStartDt;
    private String formEndDt;
    private String localCd;

    private String statusCd;
    private Date startDt;
    private Date endDt;
    private Date crtDt;
    private Date updDt;

    public long getAppCoverviewId() {
        return appCoverviewId;
    }
    public long getAppId() {
        return appId;
    }
    public Date getCrtDt() {
        return crtDt;
    }

    public Date getEndDt() {
        return endDt;
    }
    public String getExcludeApps() {
        return excludeApps;
    }
    public String getFormEndDt() {
        return formEndDt;
    }

    public String getFormStartDt() {
        return formStartDt;
    }
    public String getImgPath1() {
        return imgPath1;
    }
    public String getImgPath2() {
        return imgPath2;
    }
    public String getLocalCd() {
        return localCd;
    }

    public String getMarketLnkUrl() {
        return marketLnkUrl;
    }
    public String getPlatformCd() {
        return platformCd;
    }
    public Date getStartDt() {
        return startDt;
    }

    public String getStatusCd() {
        return statusCd;
    }
    public String getStoreCd() {
        return storeCd;
    }

    public String getTitle() {
        return title;
    }
    public Date getUpdDt() {
        return updDt;
    }

    @Override
    public String toString() {
        // Every field is printed in declaration order, and null Strings and Dates print as "null",
        // so the output is safe to call on a partly filled instance.
        final StringBuilder sb = new StringBuilder();
        sb.append("CoverView [appCoverviewId=").append(appCoverviewId).append(", appId=").append(appId)
        .append(", title=").append(title).append(", platformCd=").append(platformCd)
        .append(", storeCd=").append(storeCd).append(", excludeApps=")
        .append(excludeApps).append(", marketLnkUrl=").append(marketLnkUrl)
        .append(", imgPath1=").append(imgPath1).append(", imgPath2=").append(imgPath2)
        .append(", formStartDt=").append(formStartDt).append(", formEndDt=")
        .append(formEndDt).append(", localCd=").append(localCd)
        .append(", statusCd=").append(statusCd).append(", startDt=").append(startDt)
        .append(", endDt=").append(endDt).append(", crtDt=").append(crtDt)
        .append(", updDt=").append(updDt).append("]");
        return sb.toString();
    }
}
