/*
 * Row contract giving a label and its value as plain strings.
 */
package com.brareno.ui.widget;

/**
 * A row with a label and its value.
 */
public interface PPLabelValueItem {
    String getLabel();

    String getValue();
}
