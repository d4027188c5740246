/*
 * Wraps a BillingService for in-app billing. startSetup copies the service from the static slot
 * into the instance and records whether in-app items and subscriptions are supported. Until setup
 * succeeds, the query, consume and purchase methods throw IllegalStateException. Query and consume
 * call the service and then the listener before they return. The purchase flow instead stores its
 * request code, item type and listener, and finishes only when handleActivityResult gets the
 * matching result. Every purchase, whether listed by the service or returned by the buy screen,
 * must pass verifyPurchase against the app's public key before it is reported.
 */
package jp.zalvano.kumatoku.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * アプリ内課金ヘルパー。
 * ストアの課金サービス（{@link BillingService}）を使い、セットアップ・所有している購入の取得・購入・消費を行う。
 * 課金サービスはこの端末にあり、各処理は呼び出したスレッドで終わってからリスナーを呼ぶ。
 * 購入画面の結果は、購入を始めた Activity の onActivityResult から {@link #handleActivityResult} に渡すこと。
 *
 * 使い方: new IabHelper(context, key) → startSetup → queryInventoryAsync / launchPurchaseFlow / consumeAsync → dispose
 */
public class IabHelper {

	// 課金サービスのレスポンスコード
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Code 4 is also the result the helper reports when the service gives no buy intent for an
	 * SKU.
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// IabHelper のエラーコード
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	/**
	 * The helper's own codes are negative, so they never clash with the service codes 0 to 8 that
	 * getResponseDesc describes.
	 */
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	// 商品の種類
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// 購入画面の結果（Intent の extra）
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private static final String TAG = "IabHelper";

	/** 使う課金サービス（既定はこの端末のストアの課金サービス） */
	private static BillingService sBillingService = new InAppBillingService();

	/**
	 * Only the application context is kept, so the helper holds no reference to the Activity
	 * passed in.
	 */
	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Null before startSetup and after dispose; set from the static slot at each setup.
	 */
	private BillingService mService;
	private boolean mDebugLog = false;
	/**
	 * Checked by checkSetupDone; true only after in-app billing was reported as supported.
	 */
	private boolean mSetupDone = false;
	private boolean mSubscriptionsSupported = false;

	// 購入画面を開いている購入
	private int mRequestCode;
	/**
	 * Item type of the pending buy screen; handleActivityResult passes it to the Purchase, which
	 * takes the type separately from the JSON.
	 */
	private String mPurchasingItemType;
	/**
	 * Non-null only while a buy screen is pending; handleActivityResult clears it before calling
	 * it, so each result is delivered once.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** セットアップ完了リスナー */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/** 所有している購入の取得完了リスナー */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/** 消費完了リスナー */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** 購入完了リスナー */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * 使う課金サービスを設定する（以後にセットアップする IabHelper から使われる）
	 *
	 * @param service 課金サービス。null ならこの端末のストアの課金サービスに戻す
	 */
	public static void setBillingService(BillingService service) {
		// Helpers that are already set up keep the service they copied; only later startSetup
		// calls see the new one.
		sBillingService = service != null ? service : new InAppBillingService();
	}

	/**
	 * コンストラクタ
	 *
	 * @param ctx コンテキスト
	 * @param base64PublicKey アプリの公開鍵（RSA、X.509 形式の base64）。購入データの署名はこの鍵で確かめる
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/** デバッグログの出力有無 */
	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * セットアップ。課金サービスが課金に対応しているか確認し、結果をリスナーに渡す。
	 *
	 * @param listener セットアップ完了リスナー
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		// The service is copied at setup, so a later setBillingService does not affect this helper
		// until it is set up again.
		mService = sBillingService;
		String packageName = mContext.getPackageName();
		int response = mService.isBillingSupported(packageName, ITEM_TYPE_INAPP);
		// When in-app billing is unsupported, subscriptions are not checked and
		// mSubscriptionsSupported keeps its earlier value.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			mSetupDone = false;
			listener.onIabSetupFinished(new IabResult(response, "Error checking for billing support."));
			return;
		}
		// Missing subscription support does not fail setup; it only makes later subscription
		// launches return -1009.
		mSubscriptionsSupported = mService.isBillingSupported(packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
		mSetupDone = true;
		logDebug("Setup successful. Subscriptions " + (mSubscriptionsSupported ? "supported." : "not supported."));
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/** 定期購入に対応していればtrue */
	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/**
	 * 所有している購入を取得し、結果をリスナーに渡す。
	 *
	 * @param listener 取得完了リスナー
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Throws before any listener call when setup has not succeeded.
		checkSetupDone("queryInventory");
		Inventory inv = new Inventory();
		IabResult result;
		// If either item type fails, the whole query reports the error with a null inventory, and
		// purchases already read are dropped.
		try {
			addPurchases(inv, ITEM_TYPE_INAPP);
			if (mSubscriptionsSupported) {
				addPurchases(inv, ITEM_TYPE_SUBS);
			}
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		} catch (IabException e) {
			result = e.getResult();
			inv = null;
		}
		logDebug("Query inventory: " + result);
		listener.onQueryInventoryFinished(result, inv);
	}

	private void addPurchases(Inventory inv, String itemType) throws IabException {
		// Purchases with the same SKU overwrite each other in the inventory, so the last one
		// listed is kept.
		for (Purchase p : mService.getPurchases(mContext.getPackageName(), itemType)) {
			// 署名を確かめられない購入は所有していないものとする
			if (verifyPurchase(p.getOriginalJson(), p.getSignature())) {
				inv.addPurchase(p);
			} else {
				logDebug("Purchase signature verification failed. Not adding sku " + p.getSku());
			}
		}
	}

	/**
	 * 購入を消費し、結果をリスナーに渡す。消費できるのは ITEM_TYPE_INAPP の購入だけ。
	 *
	 * @param purchase 消費する購入
	 * @param listener 消費完了リスナー
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		IabResult result;
		// The checks run in order: item type, then token, then the service call; the first two
		// fail without calling the service.
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
			result = new IabResult(IABHELPER_INVALID_CONSUMPTION,
					"Items of type '" + purchase.getItemType() + "' can't be consumed.");
		} else if (purchase.getToken() == null || purchase.getToken().equals("")) {
			// A null or empty token, such as a JSON without purchaseToken, gives -1007.
			result = new IabResult(IABHELPER_MISSING_TOKEN, "Can't consume " + purchase.getSku() + ". No token.");
		} else {
			// The service's response code is used as the result code, so any non-zero value makes
			// the result a failure.
			int response = mService.consumePurchase(mContext.getPackageName(), purchase.getToken());
			if (response == BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
			} else {
				result = new IabResult(response, "Error consuming sku " + purchase.getSku());
			}
		}
		logDebug("Consume: " + result);
		listener.onConsumeFinished(purchase, result);
	}

	/**
	 * 商品（ITEM_TYPE_INAPP）の購入画面を開く。結果は handleActivityResult の後にリスナーへ渡す。
	 *
	 * @param act 購入画面の結果を受け取る Activity
	 * @param sku 商品ID
	 * @param requestCode リクエストコード
	 * @param listener 購入完了リスナー
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
	}

	/**
	 * 定期購入（ITEM_TYPE_SUBS）の購入画面を開く。結果は handleActivityResult の後にリスナーへ渡す。
	 */
	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
	}

	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		checkSetupDone("launchPurchaseFlow");
		// Only subscription launches depend on the support flag recorded at setup.
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			listener.onIabPurchaseFinished(
					new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}
		Intent buyIntent = mService.getBuyIntent(mContext.getPackageName(), sku, itemType);
		// A null intent is reported as code 4, and no state is stored for a result.
		if (buyIntent == null) {
			// ストアがこの商品を売れない
			logDebug("No buy screen for " + sku);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unable to buy item"), null);
			return;
		}
		// These are stored only after an intent was obtained. A second launch before the first
		// result overwrites them, so only the latest listener is called.
		mRequestCode = requestCode;
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;
		logDebug("Launching buy screen for " + sku + ", request code " + requestCode);
		// The result comes back through the Activity's onActivityResult, which must pass it to
		// handleActivityResult.
		act.startActivityForResult(buyIntent, requestCode);
	}

	/**
	 * 購入画面の結果を処理し、購入完了リスナーに渡す。
	 *
	 * @return この IabHelper が開いた購入画面の結果なら true（それ以外は false で、何もしない）
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes, and also when nothing is pending, e.g. a repeated
		// delivery or a result after dispose.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// Cancel is checked before the data, so a cancel without data still reports -1005.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else {
			// A missing RESPONSE_CODE extra counts as 0 (OK), so success then rests on the data,
			// the signature and the check.
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (purchaseData == null || signature == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data or signature in the purchase result.");
			} else if (!verifyPurchase(purchaseData, signature)) {
				// Data whose signature does not match the public key is reported as -1003 and no
				// Purchase is built.
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					// Parsing can still fail with JSONException after verification; that becomes
					// -1002.
					purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		// On every failure the listener gets a null purchase.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** 終了処理。以後はセットアップし直すまで使えない。 */
	public void dispose() {
		// mRequestCode and mPurchasingItemType are left as they are; with the listener cleared,
		// handleActivityResult returns false.
		mSetupDone = false;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * レスポンスコードの説明（"コード:説明"、例: "-1005:User cancelled"）
	 */
	public static String getResponseDesc(int code) {
		// Known codes get a fixed text and others get "Unknown", e.g. 7 gives "7:Item Already
		// Owned" and 42 gives "42:Unknown".
		String desc;
		switch (code) {
			case 0: desc = "OK"; break;
			case 1: desc = "User Canceled"; break;
			case 2: desc = "Service Unavailable"; break;
			case 3: desc = "Billing Unavailable"; break;
			case 4: desc = "Item unavailable"; break;
			case 5: desc = "Developer Error"; break;
			case 6: desc = "Error"; break;
			case 7: desc = "Item Already Owned"; break;
			case 8: desc = "Item not owned"; break;
			case -1002: desc = "Bad response received"; break;
			case -1003: desc = "Purchase signature verification failed"; break;
			case -1005: desc = "User cancelled"; break;
			case -1006: desc = "Unknown purchase response"; break;
			case -1007: desc = "Missing token"; break;
			case -1009: desc = "Subscriptions not available"; break;
			case -1010: desc = "Invalid consumption attempt"; break;
			default: desc = "Unknown"; break;
		}
		return code + ":" + desc;
	}

	/**
	 * 購入データの署名を公開鍵で確かめる（SHA1withRSA）
	 *
	 * @return 署名が正しければ true。鍵や署名が読めないときは false
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// The key is decoded again on each call from the base64 string given to the
			// constructor.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers the exact UTF-8 bytes of the JSON string, so the raw text must
			// be used and not a re-serialized copy.
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// 鍵や署名が base64 でない、鍵が RSA の公開鍵でない、など
			Log.e(TAG, "Signature verification failed: " + e);
			// Every failure counts as not verified: addPurchases leaves the purchase out, and
			// handleActivityResult reports -1003.
			return false;
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Debug lines are written only after enableDebugLogging(true); the error in verifyPurchase is
	 * always logged.
	 */
	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
