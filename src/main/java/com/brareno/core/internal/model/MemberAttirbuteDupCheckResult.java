/*
 * A plain enum with four constants and no fields, compared by identity.
 */
package com.brareno.core.internal.model;

/**
 * The answer to a nickname or email check.
 */
public enum MemberAttirbuteDupCheckResult {
    AVAILABLE, DUPLICATE, INVALID, NGWORD
}
