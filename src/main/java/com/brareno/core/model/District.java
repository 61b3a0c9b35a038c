/*
 * Serializable holder of one county and district pair, with a check that sets apart the entries
 * whose district number is not positive.
 */
package com.brareno.core.model;

import java.io.Serializable;

/**
 * A county (countySrl) or one of its districts; srl 0 or less marks the entries the screens add themselves.
 */
public class District implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * An int, unlike the long ids of the other models, so its values must fit in 32 bits.
     */
    private int countySrl;
    private String countyName;
    private int districtSrl;
    private String districtName;

    /**
     * Only districtSrl is tested: 0 or -1 count as special and 1 does not, whatever countySrl
     * holds.
     */
    public boolean isSpecialDistrict() {
        return districtSrl <= 0;
    }

    public int getCountySrl() {
        return countySrl;
    }

    public void setCountySrl(int countySrl) {
        this.countySrl = countySrl;
    }

    public String getCountyName() {
        return countyName;
    }

    public void setCountyName(String countyName) {
        this.countyName = countyName;
    }

    public int getDistrictSrl() {
        return districtSrl;
    }

    public void setDistrictSrl(int districtSrl) {
        this.districtSrl = districtSrl;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    @Override
    public String toString() {
        return "District [countySrl=" + countySrl + ", countyName=" + countyName + ", districtSrl=" + districtSrl + ", districtName=" + districtName + "]";
    }
}
