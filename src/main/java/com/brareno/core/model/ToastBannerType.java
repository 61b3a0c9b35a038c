/*
 * Unlike the other enums here, the constants are mixed case, for example Score.
 */
package com.brareno.core.model;

/**
 * The kinds of toast banners the SDK shows; the host app picks which (PP.setToastBannerTypes).
 */
public enum ToastBannerType {
    Achievement, Score, Sns
}
