/*
 * Guide menu built from four measured lists. setUserGuideList runs from onCreate after the layout
 * is set, and gives each list an adapter over a GlobalDefines title array, with this activity as
 * the shared click listener. onItemClick tells the lists apart by view id. For the three image
 * lists it takes the image resource at the same position in a parallel array and opens the detail
 * screen with it. The remaining list opens the terms of use for position 0 or the disclaimer for
 * position 1.
 */
package jp.zalvano.kumatoku.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.ui.MesuredListView;
import jp.zalvano.kumatoku.disclaimer.DisclaimerActivity;
import jp.zalvano.kumatoku.termsofuse.TermsOfUseActivity;

/**
 * ご利用ガイド画面（Activity）
 */
public class UserGuideActivity extends CustomActionBarActivity
	implements AdapterView.OnItemClickListener {

	/**
	 * Read from the intent in onCreate and passed on to every screen opened from here.
	 */
	private int mThemeColor; //テーマカラー

	/*-----------------------------------------------------
	 * アクティビティ処理
	 -----------------------------------------------------*/
	
	/**
	 * アクティビティ開始時に呼ばれる
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
		super.onCreate(savedInstanceState, R.layout.activity_user_guide, 
					   mThemeColor, "ご利用ガイド", BUTTON_BACK, BUTTON_NONE);
		
		// ご利用ガイドリストの作成
		setUserGuideList();
	}

	/*-----------------------------------------------------
	 * ハンドラ
	 -----------------------------------------------------*/
	
	/**
	 * リストタップ
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// One listener serves all four lists, so the source list is identified by its view id.
		int listId = parent.getId();
		if (listId == R.id.listHelp) {  // 基本の使い方
			// Each *_IMAGE array must be at least as long as its title array and in the same
			// order. For example, tapping row 2 of the help list opens
			// LIST_USER_GUIDE_HELP_IMAGE[2].
			transitionUserGuideDetail(GlobalDefines.LIST_USER_GUIDE_HELP_IMAGE[position]);
		} else if (listId == R.id.lisPremium) {  // プレミアム
			transitionUserGuideDetail(GlobalDefines.LIST_USER_GUIDE_PREMIUM_IMAGE[position]);
		} else if (listId == R.id.listScreenGuide) {  // 画面詳細ガイド
			transitionUserGuideDetail(GlobalDefines.LIST_USER_GUIDE_SCREEN_DETAIL_IMAGE[position]);
		} else if (listId == R.id.listOther) {  // その他リスト
			// Positions other than 0 and 1 in this list do nothing.
			if (position == 0) {  // 利用規約
				Intent intent = new Intent(this, TermsOfUseActivity.class);
				intent.putExtra("ActionBarColor", mThemeColor);
				intent.putExtra("FromSetting", true);
				startActivity(intent);
		        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} else if (position == 1) {  // 免責事項
				Intent intent = new Intent(this, DisclaimerActivity.class);
				intent.putExtra("ActionBarColor", mThemeColor);
				intent.putExtra("FromSetting", true);
				startActivity(intent);
		        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}
	}


	/*-----------------------------------------------------
	 * 内部関数
	 -----------------------------------------------------*/
	
	/**
	 * ご利用ガイド詳細画面へ遷移
	 * @param imageId イメージID
	 */
	private void transitionUserGuideDetail(int imageId) {		
		Intent intent = new Intent(this, UserGuideDetailActivity.class);
		// アクションバーの色
		intent.putExtra("ActionBarColor", mThemeColor);
		// 詳細内容をセット
		intent.putExtra("userGuideDetail", imageId);
		startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * ご利用ガイドリストの設定
	 */
	private void setUserGuideList() {
		// 基本の使い方
		MesuredListView helpList = (MesuredListView)findViewById(R.id.listHelp);
		helpList.setOnItemClickListener(this);
		// A resource id of 0 works here because UserGuideListAdapter inflates its own row layout
		// in getView.
		helpList.setAdapter(new UserGuideListAdapter(this, 0, GlobalDefines.LIST_USER_GUIDE_HELP));
		// プレミアム
		MesuredListView premiumList = (MesuredListView)findViewById(R.id.lisPremium);
		premiumList.setOnItemClickListener(this);
		premiumList.setAdapter(new UserGuideListAdapter(this, 0, GlobalDefines.LIST_USER_GUIDE_PREMIUM));
		// 画面詳細ガイド
		MesuredListView screenDetailList = (MesuredListView)findViewById(R.id.listScreenGuide);
		screenDetailList.setOnItemClickListener(this);
		screenDetailList.setAdapter(new UserGuideListAdapter(this, 0, GlobalDefines.LIST_USER_GUIDE_SCREEN_DETAIL));
		// その他
		MesuredListView otherList = (MesuredListView)findViewById(R.id.listOther);
		otherList.setOnItemClickListener(this);
		otherList.setAdapter(new UserGuideListAdapter(this, 0, GlobalDefines.LIST_USER_GUIDE_OTHER));
	}
	
}
