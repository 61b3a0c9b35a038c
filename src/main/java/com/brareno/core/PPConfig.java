/*
 * Start-up settings of the SDK. The required values are final fields set once by the constructor,
 * while OptionalConfig is a plain mutable holder the host fills before passing it in. PPCore keeps
 * the instance and reads it throughout: appId for nearly every request, targetServer for the base
 * URL, and pg and logLevel from the options.
 */
package com.brareno.core;

/**
 * What the host app tells the SDK at start: its app id, the server and country it targets, and
 * the optional settings.
 */
public class PPConfig {

    public enum ApiServer {
        REAL, REAL_GLOBAL, QA, DEV
    }

    public enum Country {
        /**
         * Each country carries the ISO 4217 code of the currency it pays in.
         */
        KOR("KRW"), JPN("JPY"), USA("USD");

        public final String currency;

        Country(String currency) {
            this.currency = currency;
        }
    }

    /**
     * The store (payment gateway) the app is sold through.
     */
    public enum PG {
        GOOGLEPLAY, TSTORE, OLLEHMARKET, OZSTORE, NSTORE, NONE, PAYGATE, MOBILI, MOP, CHINAPAYMENT
    }

    public enum PopupBannerType {
        NONE, DEFAULT
    }

    /**
     * configOrientation: 1 portrait, 2 landscape, 0 follows the display.
     */
    public enum ScreenOrientation {
        AUTO(0), PORTRAIT(1), LANDSCAPE(2);

        public final int configOrientation;

        ScreenOrientation(int configOrientation) {
            this.configOrientation = configOrientation;
        }
    }

    /**
     * The defaults hold for every field the host leaves alone: Google Play as the store, WARN
     * logging, no expiry, no crack-tool check, no popup banner and an orientation that follows the
     * display.
     */
    public static class OptionalConfig {
        public PG pg = PG.GOOGLEPLAY;
        public String gcmSenderId = null;
        /**
         * Read by PPCore.isLoggable; a null here also falls back to WARN there.
         */
        public LogLevel logLevel = LogLevel.WARN;
        /** epoch milliseconds after which the app exits; 0 turns the check off */
        public long expireTime = 0;
        public boolean checkCrackTools = false;
        public boolean isStandalone = false;
        public PopupBannerType popupBannerType = PopupBannerType.NONE;
        public ScreenOrientation screenOrientation = ScreenOrientation.AUTO;
    }

    public final long appId;
    public final ApiServer targetServer;
    public final Country targetCountry;
    public final boolean adultAuthRequired;
    public final OptionalConfig optionalConfig;

    public PPConfig(long appId, ApiServer targetServer, Country targetCountry, boolean adultAuthRequired,
            OptionalConfig optionalConfig) {
        this.appId = appId;
        this.targetServer = targetServer;
        this.targetCountry = targetCountry;
        this.adultAuthRequired = adultAuthRequired;
        // A null OptionalConfig is replaced by one with the defaults, so optionalConfig is never
        // null and PPCore reads its fields without checking.
        this.optionalConfig = optionalConfig != null ? optionalConfig : new OptionalConfig();
    }

    public PPConfig(long appId, ApiServer targetServer, Country targetCountry) {
        // Shorthand for a config with no adult authentication and all default options.
        this(appId, targetServer, targetCountry, false, null);
    }

    @Override
    public String toString() {
        // The optional settings are left out of the text.
        return "PPConfig [appId=" + appId + ", targetServer=" + targetServer + ", targetCountry=" + targetCountry
                + ", adultAuthRequired=" + adultAuthRequired + "]";
    }
}
