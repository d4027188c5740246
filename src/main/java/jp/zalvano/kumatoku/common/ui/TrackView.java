/*
 * TextView for one track that holds its index and theme colour and animates between two looks:
 * selected shows a transparent background, unselected shows the theme colour, and the text is
 * black in both. Each setIsSelected call starts the text and background colour animations from the
 * current colours.
 */
package jp.zalvano.kumatoku.common.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class TrackView extends TextView {
    /**
     * Set by TrackScrollView.putTracks and read back to match taps and targets to container
     * positions.
     */
    private int mTrackIndex = 0;
    private int mThemeColor = 0;

    public TrackView(Context context) {
        super(context);
    }
    
    public TrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public TrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setTrackIndex(int trackIndex) {
        mTrackIndex = trackIndex;
    }

    public int getTrackIndex() {
        return mTrackIndex;
    }
    
    public void setIsSelected(boolean isSelected) {
        // The background must be a ColorDrawable; setThemeColor ensures this through
        // setBackgroundColor, which installs one.
        Integer fromBgColor = ((ColorDrawable)this.getBackground()).getColor();
        Integer fromTextColor = this.getCurrentTextColor();
        Integer toBgColor;
        // Opaque black: alpha 0xff with red, green and blue all 0.
        Integer toTextColor = 0xff << 24 | 0x00 << 16 | 0x00 << 8 | 0x00;
        
        if (isSelected) {
            // White with alpha 0, which is fully transparent, so the selected track shows whatever
            // lies behind it.
            toBgColor = 0x00 << 24 | 0xff << 16 | 0xff << 8 | 0xff;
        } else {
            toBgColor = mThemeColor;
        }
        
        // Text Color Animation
        ValueAnimator textColorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), fromTextColor, toTextColor);
        textColorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setTextColor((Integer) animation.getAnimatedValue());
            }
        });
        textColorAnim.start();
        
        // Background Color Animation
        ValueAnimator bgColorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), fromBgColor, toBgColor);
        bgColorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        bgColorAnim.start();
    }

    public void setThemeColor(int color) {
        mThemeColor = color;
        // Applied at once, without animation; putTracks calls this before the track is shown.
        setBackgroundColor(mThemeColor);
    }
}
