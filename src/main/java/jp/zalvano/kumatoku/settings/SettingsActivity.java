/*
 * Settings hub screen. onCreate reads the action-bar colour from the caller's intent, falling back
 * to the current skin colour, builds the layout through the base class and fills in the version
 * label. Each named tap handler opens a child screen with that colour in the intent and a fade
 * transition. Only the coin shop and the profile screen are started for a result. onActivityResult
 * closes this screen when either returns RESULT_OK, and for profile it passes the area-changed
 * flag back to whoever opened settings. onClick opens the premium guide with the single drawable
 * in DRAWABLE_IDS.
 */
package jp.zalvano.kumatoku.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.CoinShopActivity;
import jp.zalvano.kumatoku.announce.AnnounceActivity;
import jp.zalvano.kumatoku.changeModelPassword.CreateChangeModelPasswordActivity;
import jp.zalvano.kumatoku.coinDeadline.CoinDeadlineActivity;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.idinput.PassnerActivity;
import jp.zalvano.kumatoku.main.fragment.ProfileFragment;

/**
 * 設定画面（Activity）
 */
public class SettingsActivity extends CustomActionBarActivity
    implements View.OnClickListener {

	/**
	 * Set once in onCreate and reused by every handler, so child screens match this screen's bar
	 * colour.
	 */
	private int mThemeColor; //テーマカラー
	
	/**
	 * Request codes for startActivityForResult. They must stay final with constant initializers,
	 * because onActivityResult uses them as switch case labels. They must also stay distinct from
	 * each other.
	 */
	protected final int INTENT_COIN_SHOP = 0;
	protected final int INTENT_CHANGED_AREA = 4;	
	
	 
	// プレミアム用
    private final int[] DRAWABLE_IDS = new int[]{
        R.drawable.p_mamber_2x_neww
    };
   
	/*-----------------------------------------------------
	 * アクティビティ処理
	 -----------------------------------------------------*/

	/**
	 * アクティビティ開始時に呼ばれる
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The colour is read before super.onCreate because the base class needs it to build the
		// action bar.
		mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
		super.onCreate(savedInstanceState, R.layout.activity_settings,
				mThemeColor, "設定", BUTTON_BACK, BUTTON_NONE);

		// バージョン
		setVersion();
	}

	/*-----------------------------------------------------
	 * ハンドラ
	 -----------------------------------------------------*/

	/**
	 * ［利用明細］ タップ
	 * @param v
	 */
	public void onPurchase(View v) {
		Intent intent = new Intent(this, CoinShopActivity.class);
		intent.putExtra("ActionBarColor", mThemeColor);
		intent.putExtra("FromSetting", true);
		// Started for a result so that onActivityResult can close settings when the shop returns
		// RESULT_OK.
		startActivityForResult(intent, INTENT_COIN_SHOP);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * [無料コイン期限]タップ
	 * @param v
	 */
	public void onCoinDeadline(View v) {
		Intent intent = new Intent(this, CoinDeadlineActivity.class);
		intent.putExtra("ActionBarColor", mThemeColor);
		intent.putExtra("FromSetting", true);
		startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * ［ID・パスワード設定］ タップ
	 * @param v
	 */
	public void onIDandPASS(View v) {
		Intent intent = new Intent(this, PassnerActivity.class);
		intent.putExtra("ActionBarColor", mThemeColor);
		intent.putExtra("FromSetting", true);
		intent.putExtra("PAGE", "UserGuideActivity");
		startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * ［変身用パスワード設定］ タップ
	 * @param v
	 */
	public void onCreateChangeModelPassword(View v) {
		Intent intent = new Intent(this, CreateChangeModelPasswordActivity.class);	//変身用パスワード登録画面へ
		intent.putExtra("ActionBarColor", mThemeColor);
		intent.putExtra("FromSetting", true);
		startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * ［ご利用ガイド] タップ 
	 * @param v
	 */
	public void onUserGuide(View v) {
		Intent intent = new Intent(this, UserGuideActivity.class);
		intent.putExtra("ActionBarColor", mThemeColor);
		startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * [お知らせ]　タップ
	 * @param v
	 */
	public void onAnnounce(View v) {
		Intent intent = new Intent(this, AnnounceActivity.class);
		intent.putExtra("ActionBarColor", mThemeColor);
		startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * [プロフィール編集]　タップ
	 * @param v
	 */
	public void onProfile(View v) {
		PreferencesUtils.saveString(this, "MISSION_START_FLAG", "99");
		
		Intent intent = new Intent(this, ProfileFragment.class);
		intent.putExtra("ActionBarColor", mThemeColor);
		// The INTENT_CHANGED_AREA request code routes the profile screen's result to the second
		// case of onActivityResult.
		startActivityForResult(intent, INTENT_CHANGED_AREA);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
		

	/*-----------------------------------------------------
	 * 内部メソッド
	 -----------------------------------------------------*/
	
	/**
	 * バージョンを設定
	 */
	private void setVersion() {
		// パッケージマネージャを取得
		PackageManager packageManager = getPackageManager();
		PackageInfo info = null;
		// Starts empty, so a failed package lookup leaves the label blank instead of setting null
		// text.
		String version = "";
		try {
			info = packageManager.getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// txtVersion must exist in activity_settings, which super.onCreate has already installed.
		TextView textView = (TextView)findViewById(R.id.txtVersion);
		textView.setText(version);
	}
	
	/*-----------------------------------------------------
	 * オーバーライド
	 -----------------------------------------------------*/
	  
	 /**
	  * 下位画面から結果が返ってきたときに呼ばれる 
	  * @param requestCode
	  * @param resultCode
	  * @param data
	  */
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {

	  // Only these two request codes are handled. A non-OK result, or any other code, leaves
	  // settings open.
	  switch (requestCode) {
	  case INTENT_COIN_SHOP: // 利用明細
	   if (resultCode == RESULT_OK) {
	    finish(); // 設定画面を閉じる
	   }
	   break;
	   
	  case INTENT_CHANGED_AREA: // プロフィールからの戻り
	   if (resultCode == RESULT_OK) {
	    // The extra defaults to false and is written back into the same intent before that intent
	    // is returned. For example, if profile returns OK with ChangedArea true, settings finishes
	    // with RESULT_OK and ChangedArea true for its own caller.
	    Boolean changedArea = data.getBooleanExtra("ChangedArea", false);
	    data.putExtra("ChangedArea", changedArea);
	    setResult(RESULT_OK, data);
	    finish();
	   }
	   break;
	  }
	 }

	//premium
	@Override
	public void onClick(View v) {
		// No colour extra is passed here, so UserGuidePreActivity falls back to the skin colour.
		// DRAWABLE_IDS[0] is the array's only entry.
		Intent intent = new Intent(this, UserGuidePreActivity.class);
		intent.putExtra(UserGuidePreActivity.BUNDLE_KEY_DRAWABLE_ID, DRAWABLE_IDS[0]);		//premium
		startActivity(intent);
	}
}
