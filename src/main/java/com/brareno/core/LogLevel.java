/*
 * Thresholds that PPCore.isLoggable compares by ordinal, so the order of the constants is the
 * order of severity.
 */
package com.brareno.core;

/**
 * Levels in rising order; a message is logged when its level is at or above the configured one.
 */
public enum LogLevel {
    DEBUG, INFO, WARN, ERROR
}
