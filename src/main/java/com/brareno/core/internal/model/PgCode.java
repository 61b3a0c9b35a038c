/*
 * Read-only record of one app's payment code settings: app id, a Y/N status, payinfo, env, the
 * code itself and creation and update dates, all set only by reflection-based mapping.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.YN;

import java.util.Date;

public class PgCode {
    private long appId;
    /**
     * Unlike MemberInfo's YN field, this one has no default, so it is null when absent from the
     * source.
     */
    private YN status;
    private String payinfo;
    private String env;
    private String pgCode;

    private Date updDt;
    private Date crtDt;

    public long getAppId() {
        return appId;
    }

    public Date getCrtDt() {
        return crtDt;
    }

    public String getEnv() {
        return env;
    }

    public String getPayinfo() {
        return payinfo;
    }

    public String getPgCode() {
        return pgCode;
    }

    public YN getStatus() {
        return status;
    }

    public Date getUpdDt() {
        return updDt;
    }

    @Override
    public String toString() {
        // Prints all seven fields, and null values appear as "null".
        return "PgCode [appId=" + appId + ", status=" + status + ", payinfo="
                + payinfo + ", env=" + env + ", pgCode=" + pgCode + ", updDt="
                + updDt + ", crtDt=" + crtDt + "]";
    }

}
