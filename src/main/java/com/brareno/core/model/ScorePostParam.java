/*
 * boardSrl and score are final and fixed by the constructor, so a param always names its board and
 * score; only extraData can change afterwards.
 */
package com.brareno.core.model;

import com.brareno.core.internal.util.Util;

import java.util.Map;

/**
 * A score to post on a board; extraData, when set, is kept with it.
 */
public class ScorePostParam {
    private final long boardSrl;
    private final long score;
    private String extraData;

    public ScorePostParam(long boardSrl, long score) {
        this.boardSrl = boardSrl;
        this.score = score;
    }

    public long getBoardSrl() {
        return boardSrl;
    }

    public long getScore() {
        return score;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public Map<String, Object> toMap() {
        // Always carries board_srl and score. A null extraData leaves the extra_data key out
        // entirely rather than sending a null value.
        Map<String, Object> map = Util.newMap("board_srl", boardSrl, "score", score);
        if (extraData != null)
            map.put("extra_data", extraData);
        return map;
    }

    @Override
    public String toString() {
        return "ScorePostParam [boardSrl=" + boardSrl + ", score=" + score + ", extraData=" + extraData + "]";
    }
}
