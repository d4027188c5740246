package jp.zalvano.kumatoku.accounting.util;

import android.content.Intent;

import java.util.List;

/**
 * ストアの課金サービス。
 * {@link IabHelper} はこのインターフェースを通して課金サービスを使う。
 * 既定はこの端末のストアの課金サービス（com.android.vending.billing.InAppBillingService）で、
 * {@link IabHelper#setBillingService(BillingService)} で差し替えられる。
 */
public interface BillingService {

	/**
	 * 課金への対応状況
	 *
	 * @param packageName アプリのパッケージ名
	 * @param itemType {@link IabHelper#ITEM_TYPE_INAPP} または {@link IabHelper#ITEM_TYPE_SUBS}
	 * @return レスポンスコード（対応していれば {@link IabHelper#BILLING_RESPONSE_RESULT_OK}）
	 */
	int isBillingSupported(String packageName, String itemType);

	/**
	 * 所有している（未消費の）購入の一覧
	 *
	 * @param packageName アプリのパッケージ名
	 * @param itemType {@link IabHelper#ITEM_TYPE_INAPP} または {@link IabHelper#ITEM_TYPE_SUBS}
	 * @return 購入の一覧（なければ空）
	 * @throws IabException 取得できなかった
	 */
	List<Purchase> getPurchases(String packageName, String itemType) throws IabException;

	/**
	 * 購入画面を開く Intent。
	 * 購入画面は結果を Activity の onActivityResult に返す。購入できたときは RESULT_OK と
	 * {@link IabHelper#RESPONSE_CODE}・{@link IabHelper#RESPONSE_INAPP_PURCHASE_DATA}（購入データの JSON）・
	 * {@link IabHelper#RESPONSE_INAPP_SIGNATURE}（その署名）を持つ Intent、ユーザーがやめたときは RESULT_CANCELED。
	 *
	 * @param packageName アプリのパッケージ名
	 * @param sku 商品ID
	 * @param itemType {@link IabHelper#ITEM_TYPE_INAPP} または {@link IabHelper#ITEM_TYPE_SUBS}
	 * @return 購入画面の Intent。購入できないときは null
	 */
	Intent getBuyIntent(String packageName, String sku, String itemType);

	/**
	 * 購入を消費する（同じ商品を再び購入できるようにする）
	 *
	 * @param packageName アプリのパッケージ名
	 * @param purchaseToken 購入トークン
	 * @return レスポンスコード
	 */
	int consumePurchase(String packageName, String purchaseToken);
}
