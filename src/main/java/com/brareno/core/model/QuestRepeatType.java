/*
 * Quest.repeatType holds one of these, or null when unset.
 */
package com.brareno.core.model;

public enum QuestRepeatType {
    ONCE, DAILY, WEEKLY
}
