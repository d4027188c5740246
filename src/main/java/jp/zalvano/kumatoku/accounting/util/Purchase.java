/*
 * Parses the purchase JSON once in the constructor and keeps the raw text and the signature with
 * it, so IabHelper can verify exactly what the store sent. Missing numeric keys become 0. After
 * construction only the order ID can change, through setOrderID.
 */
package jp.zalvano.kumatoku.accounting.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ内課金の購入情報。
 * ストアが返す購入データ（JSON）とその署名から作る。JSON にない文字列項目は "" になる。
 */
public class Purchase {
	String mItemType;
	String mOrderId;
	String mPackageName;
	String mSku;
	long mPurchaseTime;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	/**
	 * コンストラクタ
	 *
	 * @param itemType {@link IabHelper#ITEM_TYPE_INAPP} または {@link IabHelper#ITEM_TYPE_SUBS}
	 * @param jsonPurchaseInfo 購入データ（JSON）
	 * @param signature 購入データの署名
	 * @throws JSONException 購入データが JSON でない
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		// Kept verbatim, because the signature check in IabHelper runs over these exact
		// characters.
		mOriginalJson = jsonPurchaseInfo;
		// Throws JSONException when the text is not a JSON object; the opt* calls below never
		// throw, giving "" for missing strings and 0 for numbers.
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		// The SKU is read from the "productId" key and is the key that Inventory maps by.
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getPackageName() { return mPackageName; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	/**
	 * 注文IDを設定する（注文IDが空の購入に仮のIDを付けるため）
	 *
	 * @param orderId 注文ID
	 */
	public void setOrderID(String orderId) { mOrderId = orderId; }

	@Override
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
