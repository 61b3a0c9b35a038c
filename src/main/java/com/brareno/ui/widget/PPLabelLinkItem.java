/*
 * Row contract giving a label and a link target as string resource ids.
 */
package com.brareno.ui.widget;

/**
 * A row with a label that links to a page; both are string resources.
 */
public interface PPLabelLinkItem {
    int getLabelRes();

    int getUrlRes();
}
