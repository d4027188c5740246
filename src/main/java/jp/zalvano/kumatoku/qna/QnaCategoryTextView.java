/*
 * TextView that shows a Q&A category label and tints its background with that category's colour.
 */
package jp.zalvano.kumatoku.qna;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.SkinManager;

public class QnaCategoryTextView extends TextView {
	public QnaCategoryTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public QnaCategoryTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QnaCategoryTextView(Context context) {
		super(context);
	}
	/**
	 *	設定値からカテゴリに対応した値をセットする.
	 */
	public void setCategoryIndex(int index) {
		// index is 1-based, so 1 reads the first label in GlobalDefines.TRACK_LIST_QNA; 0, or a
		// value past the end of the array, throws before any colour is set.
		setText(GlobalDefines.TRACK_LIST_QNA[index-1]);
		// The background set on this view must be a GradientDrawable, as the cast requires.
		GradientDrawable drawable= (GradientDrawable)this.getBackground();
		switch (index){
			case 1:
				drawable.setColor(SkinManager.getSkinColorOrange());
				break;
			case 2:
				drawable.setColor(SkinManager.getSkinColorQnaCategoryEat());
				break;
			case 3:
				drawable.setColor(SkinManager.getSkinColorQnaCategoryLiving());
				break;
			case 4:
				drawable.setColor(SkinManager.getSkinColorQnaCategoryShopping());
				break;
			case 5:
				drawable.setColor(SkinManager.getSkinColorQnaCategoryStay());
				break;
			case 6:
				drawable.setColor(SkinManager.getSkinColorQnaCategoryLocalEvent());
				break;
			case 7:
				drawable.setColor(SkinManager.getSkinColorQnaCategoryOther());
				break;
			// Indexes above 7 that still have a label are tinted red.
			default:
				drawable.setColor(SkinManager.getSkinColorRed());
				break;
		}
	}
}
