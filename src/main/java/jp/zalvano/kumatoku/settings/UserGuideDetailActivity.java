/*
 * Shows one guide image. The action-bar colour and the drawable resource id both come from the
 * intent extras set by UserGuideActivity.
 */
package jp.zalvano.kumatoku.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;

/**
 * ユーザーガイド詳細画面（Activity）
 */
public class UserGuideDetailActivity extends CustomActionBarActivity {

	/*-----------------------------------------------------
	 * アクティビティ処理
	 -----------------------------------------------------*/
	
    /**
     * アクティビティ開始時に呼ばれる 
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The colour must be known before super.onCreate builds the action bar, and falls back to
        // the skin colour.
        int mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
		super.onCreate(savedInstanceState, R.layout.activity_user_guide_detail, 
					   mThemeColor, "アプリの使い方", BUTTON_BACK, BUTTON_NONE);
       
        // 表示するイメージをセット
        Intent intent = getIntent();
        // A missing extra yields 0, which is not a valid resource id, so no image is shown for it.
        int imageId = intent.getIntExtra("userGuideDetail", 0);
        ImageView imgUserGuideDetail = (ImageView)findViewById(R.id.imgUserGuideDetail);
        imgUserGuideDetail.setImageResource(imageId);
	}
}
