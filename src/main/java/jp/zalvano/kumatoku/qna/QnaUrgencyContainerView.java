/*
 * Shows a post's urgency as a coloured label next to an icon that the caller supplies. The label
 * view is created only in the two-argument constructor used for XML inflation. setUrgencyStatus
 * therefore needs this view to have been built that way, because the other constructors leave
 * mTextView null.
 */
package jp.zalvano.kumatoku.qna;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.SkinManager;

public class QnaUrgencyContainerView extends RelativeLayout {

	private ImageView mImageView;
	private TextView mTextView;
	
	public QnaUrgencyContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public QnaUrgencyContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mTextView = new TextView(context);
		// The 60 is in pixels, not dp, and shifts the label right inside this layout.
		mTextView.setPadding(60,0,0,0);
		this.addView(mTextView);
	}
	
	public QnaUrgencyContainerView(Context context) {
		super(context);
	}
	
	/**
	 * For 0 and 1 the status also indexes LIST_URGENCY_STATUS for the label text: 0 shows the
	 * urgent icon with red text and 1 shows the anytime icon with green text. Status 2 hides both
	 * views but keeps their space (INVISIBLE, not GONE). Any other value leaves both views as they
	 * were, apart from storing the icon.
	 */
	public void setUrgencyStatus(ImageView aImageView, int aUrgencyStatus){
		mImageView = aImageView;
		
		switch (aUrgencyStatus) {
			case 0: // 急ぐ
				mImageView.setVisibility(View.VISIBLE);
				mTextView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.icon_urgent);
				mTextView.setTextColor(SkinManager.getSkinColorRed());
				mTextView.setText(GlobalDefines.LIST_URGENCY_STATUS[aUrgencyStatus]);
				break;
			case 1: // 急ぎでない
				mImageView.setVisibility(View.VISIBLE);
				mTextView.setVisibility(View.VISIBLE);
				mImageView.setImageResource(R.drawable.icon_anytime);
				mTextView.setTextColor(SkinManager.getSkinColorGreen());
				mTextView.setText(GlobalDefines.LIST_URGENCY_STATUS[aUrgencyStatus]);
				break;
			case 2: // 非表示
				mImageView.setVisibility(View.INVISIBLE);
				mTextView.setVisibility(View.INVISIBLE);
			default:
				break;
		}
	}
}
