/*
 * TextView that, after each layout, shrinks its font until the text fits the view's width on one
 * line, stopping at a floor of 10 pixels.
 */
package jp.zalvano.kumatoku.common.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

    /**
     * Floor in pixels, the same unit that getTextSize returns and that resize passes back.
     */
    private static final float MIN_TEXT_SIZE = 10;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resize();
    }

    private void resize() {
        int width = getWidth();
        float textSize = getTextSize();
        Paint paint = new Paint();

        paint.setTextSize(textSize);
        // Measures with a fresh Paint at the current size; each pass lowers the size by 1 px and
        // measures again. Example: 16 px text that is too wide at 16 and 15 but fits at 14 ends at
        // 14 px.
        float checkWidth = paint.measureText(getText().toString());
        // 幅に収まるまで文字サイズを1pxずつ小さくする
        while (width < checkWidth) {
            if (textSize <= MIN_TEXT_SIZE) {
                textSize = MIN_TEXT_SIZE;
                break;
            }
            textSize--;
            paint.setTextSize(textSize);
            checkWidth = paint.measureText(getText().toString());
        }

        // Applied as raw pixels, so the loop's value is used as is, without scaling by density.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

}
