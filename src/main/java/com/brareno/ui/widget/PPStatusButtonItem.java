/*
 * Read by PPStatusButtonAdapter to fill each row.
 */
package com.brareno.ui.widget;

/**
 * A row with a title and one button whose text follows the row's state.
 */
public interface PPStatusButtonItem {
    String getButtonText();

    String getTitle();

    boolean isSelected();
}
