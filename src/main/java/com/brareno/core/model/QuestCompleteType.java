/*
 * Quest.completeType holds one of these, or null when unset.
 */
package com.brareno.core.model;

/**
 * How a quest is completed: by reaching a count, or within a time (milliseconds).
 */
public enum QuestCompleteType {
    COUNT, TIME
}
