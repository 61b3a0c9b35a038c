/*
 * Adds a button's tag, click listener and id to the icon row, plus a processing flag that is set
 * and read through the item.
 */
package com.brareno.ui.widget;

import android.view.View;

/**
 * A row with a button. While processing, the row's buttons are blocked and show progress.
 */
public interface PPCommonButtonItem extends PPCommonBaseItem {
    Object getButtonTagInfo();

    View.OnClickListener getButtonClickListener();

    boolean isProcessing();

    void setProcessing(boolean processing);

    int getItemId();
}
