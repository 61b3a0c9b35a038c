/*
 * Pairs the Member of a sign-up, fixed at construction, with a list of App entries that can be set
 * later and stays null until then.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.Member;

import java.util.List;

/**
 * The member a sign-up made, with the apps of the account.
 */
public class RegisterResult {
    private final Member member;
    private List<App> apps;

    public RegisterResult(Member member) {
        this.member = member;
    }

    public Member getMember() {
        return member;
    }

    public List<App> getApps() {
        return apps;
    }

    public void setApps(List<App> apps) {
        this.apps = apps;
    }

    @Override
    public String toString() {
        return "RegisterResult [member=" + member + ", apps=" + apps + "]";
    }
}
