/*
 * Colours a category label's background from the current skin and sets its text to the category
 * name, with both chosen by one category index.
 */
package jp.zalvano.kumatoku.main;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.SkinManager;

public class PostCategoryTextView extends TextView {

	public PostCategoryTextView(Context context) {
		super(context);
	}

	public PostCategoryTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PostCategoryTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The background must already be a GradientDrawable, or the cast fails. Indices 5 to 16 each
	 * pick their own skin colour, so 7 takes the dinner colour; any other index falls back to
	 * brown.
	 */
	public void setCategoryIndex(int categoryIndex) {

		GradientDrawable gradientDrawable = (GradientDrawable) getBackground();

		switch (categoryIndex) {
		case 5:
			gradientDrawable.setColor(SkinManager
					.getSkinColorCategoryRecommend());
			break;
		case 6:
			gradientDrawable.setColor(SkinManager.getSkinColorCategoryLunch());
			break;
		case 7:
			gradientDrawable
					.setColor(SkinManager.getSkinColorCategoryDinner());
			break;
		case 8:
			gradientDrawable.setColor(SkinManager.getSkinColorCategorySweet());
			break;
		case 9:
			gradientDrawable.setColor(SkinManager.getSkinColorCategoryBeauty());
			break;
		case 10:
			gradientDrawable.setColor(SkinManager.getSkinColorCategoryLearn());
			break;
		case 11:
			gradientDrawable
					.setColor(SkinManager.getSkinColorCategoryStayPlay());
			break;
		case 12:
			gradientDrawable.setColor(SkinManager.getSkinColorCategoryBar());
			break;
		case 13:
			gradientDrawable.setColor(SkinManager.getSkinColorCategoryTakeOut());
			break;
		case 14:
			gradientDrawable.setColor(SkinManager.getSkinColorCategoryLiving());
			break;
		case 15:
			gradientDrawable.setColor(SkinManager.getSkinColorCategoryOther());
			break;
		case 16:
			gradientDrawable
					.setColor(SkinManager.getSkinColorCategoryApplication());
			break;
		default:
			gradientDrawable.setColor(SkinManager.getSkinColorBrown());
			break;
		}

		// The same index reads MAIN_CATEGORY_LIST, so it must lie within that array even when the
		// default colour was used.
		String categoryName = GlobalDefines.MAIN_CATEGORY_LIST[categoryIndex];

		setText(categoryName);
	}
}
