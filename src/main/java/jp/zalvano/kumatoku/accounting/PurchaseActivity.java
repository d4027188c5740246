/*
 * Runs the in-app purchase flow: look up the user's profile, optionally ask for guardian consent,
 * start a billing request through BillingHelper, then report the result to the server through
 * PostAPI. The PostAPI callbacks callbackMethod and callbackMethodKinggaku are the entry points,
 * and each fetches the profile via SNSUtil before any purchase starts. requestPurchase buys the
 * one-off item chosen by idxPurchase, and requestMonthlyPurchase buys the subscription. On
 * success, both send the purchase to mPostAPI; on failure, both show an error dialog. The
 * BillingHelper lives from onCreate to onDestroy and is offered every activity result first.
 */
package jp.zalvano.kumatoku.accounting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.util.Purchase;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.fragment.CommonDialogFragment;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.main.data.json.UserProfile;

public class PurchaseActivity extends CustomActionBarActivity implements PostAPI.PurchaseCallbacks, PostAPI.MyClassCallbacks, PostAPI.MyClassCallbacksKinggaku {

	private static final String TAG = PurchaseActivity.class.getSimpleName();
	/**
	 * Index into GlobalDefines.PURCHASE_ITEM used by requestPurchase. It defaults to 0 and must be
	 * a valid index, or requestPurchase throws ArrayIndexOutOfBoundsException.
	 */
	public int idxPurchase;
	/**
	 * Used by both success listeners to send the purchase to the server. It must be assigned
	 * before a purchase succeeds, or onSuccess throws NullPointerException.
	 */
	public PostAPI mPostAPI;

	/**
	 * Null until onCreate. onActivityResult and onDestroy dereference it without a null check.
	 */
	private BillingHelper mBillingHelper;



	@Override
	protected void onCreate(Bundle savedInstanceState, int view, int color, String actionBarTitle, int LeftIdxButton, int RightIdxButton) {
		super.onCreate( savedInstanceState,  view,  color,  actionBarTitle,  LeftIdxButton,  RightIdxButton);
		// Created after the base setup so the helper exists before any billing result or destroy
		// can reach it.
		mBillingHelper = new BillingHelper(this);
	}

	private void requestMonthlyPurchase() {
		// Because this is a static field, the product id is shared by every user of BillingHelper,
		// so it is set immediately before each request.
		BillingHelper.SKU_SUBSCRIPTION = "monthly_500_mon_plus";
		mBillingHelper.requestPurchase(BillingHelper.ItemType.SUBSCRIPTION,
				new BillingHelper.PurchaseFinishedListener() {

			@Override
			public void onSuccess(BillingHelper.ItemType itemType, Purchase purchase) {
				Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				String orderID = purchase.getOrderId();
				// An order id that is null or empty is replaced with "test-" followed by a random
				// UUID, so the purchase sent to the server always carries a non-empty order id.
				if (orderID == null || orderID.equals("")) {
					purchase.setOrderID("test-" + UUID.randomUUID().toString());
				}
				Log.d(TAG, "orderID          = " + purchase.getOrderId());
				Log.d(TAG, "packageName      = " + purchase.getPackageName());
				Log.d(TAG, "productId        = " + purchase.getSku());
				Log.d(TAG, "purchaseTime     = " + purchase.getPurchaseTime());
				Log.d(TAG, "purchaseState    = " + purchase.getPurchaseState());
				Log.d(TAG, "developerPayload = " + purchase.getDeveloperPayload());
				Log.d(TAG, "purchaseToken    = " + purchase.getToken());
				Log.d(TAG, "signature        = " + purchase.getSignature());
				// Subscription results go to updateMonthlyPurchaseInfo, while one-off items go to
				// updatePurchaseInfo.
				mPostAPI.updateMonthlyPurchaseInfo(PurchaseActivity.this, purchase);
			}

			@Override
			public void onFailure(BillingHelper.ItemType itemType, String errStr) {
				Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				CustomAlertDialog.errorDialog(PurchaseActivity.this, "エラー", errStr);
			}

		});
	}

	private void requestPurchase() {
		// For example, idxPurchase 2 selects PURCHASE_ITEM[2] as the product id for this request.
		BillingHelper.SKU_PREMIUM = GlobalDefines.PURCHASE_ITEM[idxPurchase];
		mBillingHelper.requestPurchase(BillingHelper.ItemType.PREMIUM,
				new BillingHelper.PurchaseFinishedListener() {

			@Override
			public void onSuccess(BillingHelper.ItemType itemType, Purchase purchase) {
				Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				String orderID = purchase.getOrderId();
				if (orderID == null || orderID.equals("")) {
					purchase.setOrderID("test-" + UUID.randomUUID().toString());
				}
				Log.d(TAG, "orderID          = " + purchase.getOrderId());
				Log.d(TAG, "packageName      = " + purchase.getPackageName());
				Log.d(TAG, "productId        = " + purchase.getSku());
				Log.d(TAG, "purchaseTime     = " + purchase.getPurchaseTime());
				Log.d(TAG, "purchaseState    = " + purchase.getPurchaseState());
				Log.d(TAG, "developerPayload = " + purchase.getDeveloperPayload());
				Log.d(TAG, "purchaseToken    = " + purchase.getToken());
				Log.d(TAG, "signature        = " + purchase.getSignature());
				mPostAPI.updatePurchaseInfo(PurchaseActivity.this, purchase);
			}

			@Override
			public void onFailure(BillingHelper.ItemType itemType, String errStr) {
				Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				CustomAlertDialog.errorDialog(PurchaseActivity.this, "エラー", errStr);
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is disposed after the base teardown, so it must not be used after this point.
		mBillingHelper.dispose();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper sees the result first, and the base class receives it only when the
		// helper reports it was not handled.
		if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	@Override
	public void callbackMethod() {
		// The profile is fetched before every subscription purchase, so a failed lookup means no
		// purchase starts.
		SNSUtil.getUserProfile(this, new SNSUtil.ProfileListener() {

			@Override
			public void onSuccess(UserProfile profile) {
				Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				// When the profile's age value is below 2, the purchase waits for the user to
				// press the confirm button in the consent dialog; otherwise it starts at once.
				if (profile.age < 2) {

					CommonDialogFragment dialog_fragment = new CommonDialogFragment();
					dialog_fragment.setMessage("保護者の同意を得てから課金してください");
					dialog_fragment.setPositiveButton("確認", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestMonthlyPurchase();
						}
					});

					dialog_fragment.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

						// Cancel runs no action, so no purchase is started.
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog_fragment.show(getFragmentManager(), "");

				} else {

					requestMonthlyPurchase();

				}


			}

			@Override
			public void onFailure() {
				Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
			}

		});
	}

	@Override
	public void callbackMethodKinggaku(final int purchaseType) {
		SNSUtil.getUserProfile(this, new SNSUtil.ProfileListener() {

			@Override
			public void onSuccess(UserProfile profile) {
				Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				if (profile.age < 2) {

					CommonDialogFragment dialog_fragment = new CommonDialogFragment();
					dialog_fragment.setMessage("保護者の同意を得てから課金してください");
					dialog_fragment.setPositiveButton("確認", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (purchaseType == 0) {
								requestPurchase();
							} else {
								requestMonthlyPurchase();
							}
						}
					});

					dialog_fragment.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog_fragment.show(getFragmentManager(), "");

				} else {

					if (purchaseType == 0) {
						requestPurchase();
					} else {
						requestMonthlyPurchase();
					}

				}
			}

			@Override
			public void onFailure() {
				Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
			}

		});
		}

	@Override
	public void callbackPurchaseSuccessMethod() {
	}

	@Override
	public void callbackPurchaseFailureMethod(int id, Purchase purchase) {
		// Stores the failed purchase and its id in the local database, replacing any stored
		// record.
		PurchaseUtils.savePurchaseInfo(this, id, purchase);

	}

	public void goToTopView() {

		// MainActivity に遷移
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes activities above an existing MainActivity in the task instead of
		// stacking a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		// The fade transition replaces the default animation for this start and finish.
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

}
