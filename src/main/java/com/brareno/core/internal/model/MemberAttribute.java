/*
 * MemberValidator.isValidMemberAttrFormat switches on these three constants to choose a format
 * rule.
 */
package com.brareno.core.internal.model;

/**
 * Member attributes that can be checked for duplicates and updated.
 */
public enum MemberAttribute {
    EMAIL, NICKNAME, PASSWORD
}
