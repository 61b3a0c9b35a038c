package com.brareno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;

/**
 * 업적 정보를 보여주는 header item의 상단 부분에 사용되는 View 객체
 * 배지 개수 및 Progress bar 를 보여주는 역할을 함 
 */
public class PPAchievementInfo extends LinearLayout {

    ProgressBar aProg;
    TextView pDone, pTotal, aTotal, aDone, achvTitle;

    public PPAchievementInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        // getLayoutId runs from the constructor. A subclass override must not read its own fields,
        // because they are not set yet.
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        
        aProg = (ProgressBar) findViewById(R.id.X);
        pDone = (TextView) findViewById(R.id.W);
        pTotal = (TextView) findViewById(R.id.aa);
        aTotal = (TextView) findViewById(R.id.Y);
        aDone = (TextView) findViewById(R.id.V);
        achvTitle = (TextView) findViewById(R.id.Z);
    }

    protected int getLayoutId() {
        return R.layout.b;
    }

    /**
     * Progressbar 및 텍스트에 표기되는 배지 획득 정보를 설정함
     * 
     * @param totalGameAchievementCount 게임 전체 업적 수
     * @param achievedGameAchievementCount 사용자가 획득한 업적 수
     */
    public PPAchievementInfo setCount(long totalGameAchievementCount, long achievedGameAchievementCount) {

        // Achivement count
        Utility.setFormattedText(aTotal, totalGameAchievementCount);
        Utility.setFormattedText(aDone, achievedGameAchievementCount);

        // Achivement progress
        int percent = 0;
        // The zero check keeps the division from giving NaN or Infinity. The value is truncated,
        // for example 3 of 8 gives 37.5, which becomes 37.
        if (totalGameAchievementCount > 0) {
            percent =  (int) (((float) achievedGameAchievementCount / totalGameAchievementCount) * 100);
        }
        aProg.setProgress(percent);

        return this;
    }

    /**
     * 포인트 정보를 설정함
     * 
     * @param totalGamePoint 게임의 전체 포인트
     * @param achievedPoint 사용자가 획득한 포인트
     */
    public PPAchievementInfo setPoint(long totalGamePoint, long achievedPoint) {

        // User point
        Utility.setFormattedText(pDone, achievedPoint);
        Utility.setFormattedText(pTotal, totalGamePoint);

        return this;
    }

    public void setTotalGameCount(long totalGameCount) {
        // R.string.f is formatted with totalGameCount as its argument.
        achvTitle.setText(this.getContext().getResources().getString(R.string.f, totalGameCount));
    }
}
