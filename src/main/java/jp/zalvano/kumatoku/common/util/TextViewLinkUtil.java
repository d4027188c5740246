/*
 * Turns the web URLs in a TextView's current text into tappable spans and sends every tap to one
 * listener. A tap on a URL goes to onLinkClicked with that URL, and any other tap goes to
 * onClicked. autoLink rewrites the spans, then installs a click listener and a touch listener. On
 * finger-up, the touch listener uses findLink to map the touch point to a span. When it hits one,
 * it cancels the view's own click so that only the link callback fires.
 */
package jp.zalvano.kumatoku.common.util;

import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * TextViewのテキスト中のURLをリンク化するユーティリティ
 */
public class TextViewLinkUtil {

    /**
     * リンク・リンク以外のタップを受け取るリスナー
     */
    public interface OnClickListener {
        /**
         * URLをタップしたとき
         * @param url タップしたURL
         */
        void onLinkClicked(String url);

        /**
         * URL以外の部分をタップしたとき
         */
        void onClicked();
    }

    /**
     * TextViewの現在のテキスト中のURLをクリック可能にする。
     * URLのタップは onLinkClicked、それ以外のタップは onClicked に通知する。
     * @param textView 対象のTextView(テキスト設定済みであること)
     * @param listener タップを受け取るリスナー
     */
    public static void autoLink(final TextView textView, final OnClickListener listener) {
        // Copies the text as it is now, so text set after this call gets no links.
        SpannableString spannable = new SpannableString(textView.getText());
        // Linkify attaches a URLSpan over each web address it finds.
        Linkify.addLinks(spannable, Linkify.WEB_URLS);

        // Linkify の URLSpan をリスナーに通知する ClickableSpan に置き換える
        URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            final String url = urlSpan.getURL();
            int start = spannable.getSpanStart(urlSpan);
            int end = spannable.getSpanEnd(urlSpan);
            // The URLSpan is swapped for a ClickableSpan over the same start and end, so the tap
            // reports the URL to the listener instead of running URLSpan's own click action.
            spannable.removeSpan(urlSpan);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onLinkClicked(url);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);

        // リンク以外のタップ
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClicked();
            }
        });

        // リンク上で指を離したときはリンクのタップとして扱い、通常のクリックは取り消す
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only finger-up is examined. Returning false for down and move lets the TextView
                // keep its pressed state and normal click handling.
                if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                    return false;
                }
                TextView tv = (TextView) v;
                ClickableSpan link = findLink(tv, event);
                if (link == null) {
                    return false;
                }
                // A copy of the up event, turned into ACTION_CANCEL, is fed to the view to clear
                // its pending click, so onClicked does not also fire for this tap. The copy came
                // from the event pool, so it is recycled.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                tv.onTouchEvent(cancel);
                cancel.recycle();
                link.onClick(tv);
                // Returning true consumes the up event, so the view never treats it as a click.
                return true;
            }
        });
    }

    /**
     * タップ位置にあるリンクを返す。リンクが無ければnull。
     */
    private static ClickableSpan findLink(TextView tv, MotionEvent event) {
        CharSequence text = tv.getText();
        Layout layout = tv.getLayout();
        if (!(text instanceof Spanned) || layout == null) {
            return null;
        }
        // Converts the touch point into layout coordinates by removing the total padding and
        // adding the scroll offset.
        int x = (int) event.getX() - tv.getTotalPaddingLeft() + tv.getScrollX();
        int y = (int) event.getY() - tv.getTotalPaddingTop() + tv.getScrollY();
        int line = layout.getLineForVertical(y);
        // 行の右端より外側はリンクとみなさない
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = ((Spanned) text).getSpans(offset, offset, ClickableSpan.class);
        // If several spans cover the offset, the first one returned is used.
        return links.length > 0 ? links[0] : null;
    }
}
