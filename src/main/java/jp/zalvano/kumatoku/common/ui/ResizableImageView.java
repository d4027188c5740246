/*
 * Sets the view's height from the drawable's aspect ratio at the width the layout granted. When
 * the parent caps the height and the computed height exceeds that cap, it uses the cap and shrinks
 * the width to keep the ratio. Without a drawable, or with one that has no intrinsic size, the
 * normal measurement stands.
 */
package jp.zalvano.kumatoku.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 画像の縦横比を保ったまま、幅に合わせて高さを決めるImageView
 */
public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measurement runs first so that getMeasuredWidth below holds the width the
        // layout granted.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 画像が無い、またはサイズの無い画像のときは通常の計測のまま
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // 計測した幅に対して、画像の縦横比から高さを求める
        int width = getMeasuredWidth();
        // Example: width 300 with a 400x200 image gives ceil(300*200/400) = 150. Ceil rounds any
        // fractional pixel up.
        int height = (int) Math.ceil((float) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        // 高さに上限があって収まらないときは、上限の高さに合わせて幅を縮める
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode != MeasureSpec.UNSPECIFIED && height > heightSize) {
            height = heightSize;
            // Example: a 100x400 image at width 300 needs height 1200. With a cap of 100, the
            // width becomes ceil(100*100/400) = 25.
            width = (int) Math.ceil((float) height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight());
        }
        setMeasuredDimension(width, height);
    }
}
