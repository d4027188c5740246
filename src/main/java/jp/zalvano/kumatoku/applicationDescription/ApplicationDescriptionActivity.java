/*
 * Shows the app's description images as swipeable pages with a dot indicator, tinted with a theme
 * color taken from the launching intent or, failing that, the current skin. From here the user
 * either skips straight to the top view or starts the monthly membership purchase. The purchase
 * begins by registering this activity for PostAPI callbacks and requesting the maintenance status.
 * The outcome returns through the two purchase callback overrides, and both lead to the top view,
 * failure only after an alert.
 */
package jp.zalvano.kumatoku.applicationDescription;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.PurchaseActivity;
import jp.zalvano.kumatoku.accounting.util.Purchase;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.SkinManager;

import me.relex.circleindicator.CircleIndicator;

public class ApplicationDescriptionActivity extends PurchaseActivity{
	private int themeColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the intent has no "ActionBarColor" extra, the skin manager's current color is used.
		themeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());

		// themeColor must be resolved before this call because it is passed in; setObject runs
		// afterwards so the layout given here is in place for its view lookups.
		super.onCreate(savedInstanceState,R.layout.activity_application_description,themeColor, "くまトクアプリとは", BUTTON_NONE, BUTTON_NONE);

		setObject();
	}

	/**************************************************************************************
	 * オブジェクトを配置
	 **************************************************************************************/
	private void setObject() {
		//viewPagerに画像をセット
		ViewPager viewPager = (ViewPager) findViewById(R.id.imgViewPagerApplicationDescription);
		// One page is created per entry in the image resource array.
		final ApplicationDescriptionAdapter adapter = new ApplicationDescriptionAdapter(this, GlobalDefines.IMAGE_APPLICATION_DESCRIPTION);
		viewPager.setAdapter(adapter);

		//viewPager+サークルインディケーターを連結
		CircleIndicator indicator = (CircleIndicator) findViewById(R.id.circleIndicator);
		// The adapter is set first so the indicator can draw one dot per page of the pager.
		indicator.setViewPager(viewPager);
		((Button) findViewById(R.id.btnSkip)).setBackgroundColor(themeColor);
	}

	/**************************************************************************************
	 * 月額くまトク会員になる
	 **************************************************************************************/
	public void onMonthlyBuy(View v) {
		//月額課金処理
		mPostAPI = new PostAPI();
		// All three callback targets are registered before the maintenance request so that every
		// later response reaches this activity.
		mPostAPI.setCallbacks(this);
		mPostAPI.setPurchaseSuccessCallbacks(this);
		mPostAPI.setPurchaseFailureCallbacks(this);
		PostAPI.getMaintenance(this);
	}

	/**************************************************************************************
	 * 次へ進む
	 **************************************************************************************/
	public void onSkip(View v) {
		goToTopView();
	}

	@Override
	public void callbackPurchaseSuccessMethod() {
		super.callbackPurchaseSuccessMethod();
		goToTopView();
	}

	@Override
	public void callbackPurchaseFailureMethod(int err, Purchase purchase) {
		// Tapping OK goes to the top view; because the dialog is cancelable, dismissing it with
		// back or an outside tap closes it without navigating.
		super.callbackPurchaseFailureMethod(err, purchase);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("エラー");
		alertDialog.setMessage("課金情報の更新に失敗しました");

		alertDialog.setPositiveButton("O K", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				goToTopView();
			}
		});

		alertDialog.setCancelable(true);
		alertDialog.create().show();
	}
}
