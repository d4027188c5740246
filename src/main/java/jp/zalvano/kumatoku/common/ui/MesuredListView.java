/*
 * ListView that, when the parent does not fix its height, sets that height to the sum of its rows'
 * measured heights plus one divider per row. Rows are built from the adapter and measured inside
 * onMeasure, up to MAX_SIZE of them.
 */
package jp.zalvano.kumatoku.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MesuredListView extends ListView {

    /** 許容する最大サイズ. */
    private static final int MAX_SIZE   = 99;

    /**
     * コンストラクタ.
     * 
     * @param context Context
     * @param attrs AttributeSet
     */
    public MesuredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 親クラスから制限を受けてるかどうかチェック.
        final int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);

        // In EXACTLY mode the height that super.onMeasure chose is kept.
        if (!(MeasureSpec.AT_MOST == mode || MeasureSpec.UNSPECIFIED == mode)) {
            // 親クラスから制限を受けている場合は親クラスの設定値をそのまま使用する.
            size = getMeasuredHeight();
        }
        else {
            int contentHeight = 0;
            final ListAdapter adapter = getAdapter();
            if (adapter != null && !adapter.isEmpty()) {
                int measuredCount = 0;
                // Rows beyond the 99th are not measured, so the content height covers only the
                // first 99.
                for (; (measuredCount < adapter.getCount()) && (measuredCount < MAX_SIZE); measuredCount++) {
                    // Each row is built fresh, with no recycled view, and is measured with the
                    // list's own width and height specs.
                    final View view = adapter.getView(measuredCount, null, this);
                    if (view instanceof ViewGroup) {
                        ViewGroup.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                                AbsListView.LayoutParams.WRAP_CONTENT);
                        view.setLayoutParams(params);
                    }
                    view.measure(widthMeasureSpec, heightMeasureSpec);
                    contentHeight += view.getMeasuredHeight();
                }
                // 最後の項目が途切れないように罫線の高さを考慮する.
                contentHeight += getDividerHeight() * measuredCount;
            }
            // 制限を受けていて、その制限値より内容の方が大きければ、その制限値にあわせる.
            if (!(MeasureSpec.AT_MOST == mode && contentHeight > size)) {
                // Example: 3 rows of 100 px with 2 px dividers give 306; under AT_MOST 250 the
                // size stays 250, while under UNSPECIFIED or AT_MOST 400 it becomes 306.
                size = contentHeight;
            }
        }
        // Width is left as super.onMeasure set it; only the height is replaced.
        setMeasuredDimension(getMeasuredWidth(), size);
    }
}
