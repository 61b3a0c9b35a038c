/*
 * Maps each supported locale to its two-letter language code and looks a locale up from a code.
 */
package com.brareno.core.internal.model;

public enum LocalCd {
    KOR("ko"),
    ENG("en"),
    JPN("ja"),
    ZHO("zh");

    private String langCd;

    LocalCd(String langCd) {
        this.langCd = langCd;
    }

    public final String getLangCd() {
        return langCd;
    }

    /**
     * Scans the values in declaration order and falls back to ENG when nothing matches, so "fr"
     * and null both give ENG. Null does not throw, because equals is called on the constant.
     */
    public static LocalCd getLocalCdByLangCd(String langCd) {
        for (LocalCd localCd : LocalCd.values()) {
            if (localCd.getLangCd().equals(langCd))
                return localCd;
        }

        return ENG;
    }
}
