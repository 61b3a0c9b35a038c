/*
 * Holds one menu entry as plain fields, with three boolean views over its Y/N flags so callers
 * need not compare against YN themselves. Being Serializable, it can be stored or passed whole,
 * and serialVersionUID ties saved copies to this field layout.
 */
package com.brareno.core.model;

import java.io.Serializable;

/**
 * A node of the app's leaderboard menu tree; a leaf names a board.
 */
public class LeaderboardMenu implements Serializable {
    /**
     * If this number changes, copies serialized under the old value fail to load with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private long menuId;
    private String menuName;
    private long boardSrl;
    private YN defaultYn;
    private YN leafYn;
    private YN useGeoYn;

    /**
     * A null flag counts as not default, the same as N; isLeaf and isUseGeo treat a null flag the
     * same way.
     */
    public boolean isDefault() {
        return defaultYn == YN.Y;
    }

    public boolean isLeaf() {
        return leafYn == YN.Y;
    }

    public boolean isUseGeo() {
        return useGeoYn == YN.Y;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public long getBoardSrl() {
        return boardSrl;
    }

    public void setBoardSrl(long boardSrl) {
        this.boardSrl = boardSrl;
    }

    public YN getDefaultYn() {
        return defaultYn;
    }

    public void setDefaultYn(YN defaultYn) {
        this.defaultYn = defaultYn;
    }

    public YN getLeafYn() {
        return leafYn;
    }

    public void setLeafYn(YN leafYn) {
        this.leafYn = leafYn;
    }

    public YN getUseGeoYn() {
        return useGeoYn;
    }

    public void setUseGeoYn(YN useGeoYn) {
        this.useGeoYn = useGeoYn;
    }

    @Override
    public String toString() {
        return "LeaderboardMenu [menuId=" + menuId + ", menuName=" + menuName + ", boardSrl=" + boardSrl + ", defaultYn=" + defaultYn + ", leafYn=" + leafYn + ", useGeoYn=" + useGeoYn + "]";
    }
}
