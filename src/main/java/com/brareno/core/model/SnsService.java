/*
 * Each constant's name is the exact code sent, so renaming a constant changes the value sent.
 */
package com.brareno.core.model;

/**
 * The social networks a member can connect; name() is the sns_cd the API takes.
 */
public enum SnsService {
    FB, TWT, WEIBO, KAIXIN, PMANG
}
