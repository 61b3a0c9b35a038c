/*
 * Applies one local format rule for each MemberAttribute, so malformed input is refused before any
 * request is made. A null value always fails, and so does a constant with no case.
 */
package com.brareno.core.internal.model;

import java.util.regex.Pattern;

/**
 * Checks the form of what a member types before it is sent.
 */
public final class MemberValidator {
    static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    static final int NICKNAME_MIN = 2;
    static final int NICKNAME_MAX = 12;
    static final int PASSWORD_MIN = 6;
    static final int PASSWORD_MAX = 16;

    private MemberValidator() {
    }

    public static boolean isValidMemberAttrFormat(MemberAttribute attr, String value) {
        if (value == null)
            return false;
        switch (attr) {
            case EMAIL:
                return EMAIL.matcher(value).matches();
            case NICKNAME:
                // A nickname fails with leading or trailing whitespace, or with a length outside 2
                // to 12: " ab" fails and "abc" passes.
                return value.trim().length() == value.length() && value.length() >= NICKNAME_MIN
                        && value.length() <= NICKNAME_MAX;
            case PASSWORD:
                // A password needs 6 to 16 characters and no space: "secret1" passes and "my pass"
                // fails.
                return value.length() >= PASSWORD_MIN && value.length() <= PASSWORD_MAX && value.indexOf(' ') < 0;
            default:
                return false;
        }
    }
}
