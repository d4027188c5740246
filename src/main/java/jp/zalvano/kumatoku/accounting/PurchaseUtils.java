/*
 * Keeps the locally stored purchase record in local_sns.sqlite through Dao: savePurchaseInfo
 * removes any existing record before inserting the new one, and deletePurchaseInfo only removes
 * it.
 */
package jp.zalvano.kumatoku.accounting;

import android.content.Context;
import android.util.Log;

import jp.zalvano.kumatoku.accounting.util.Purchase;
import jp.zalvano.kumatoku.common.db.Dao;

/**
 * アプリ内課金共通処理Utilsクラス
 */
public class PurchaseUtils {
	
	/** LogCat ログ出力用. */
	private static final String TAG = PurchaseUtils.class.getSimpleName();

	/**
	 * 課金情報保存処理
	 * @param context
	 * @param id
	 * @param purchase
	 */
	public static void savePurchaseInfo(Context context, int id, Purchase purchase) {
		Dao mDao = new Dao(context, "local_sns.sqlite");
		// This stays false when no record exists, so a first save goes straight to the insert.
		boolean flgDel = false;
		// 履歴が存在していたら
		if (mDao.selectPurchaseInfo() != null){
			// 履歴削除
			flgDel = mDao.deletePurchaseInfo();
		}
		// The insert runs only when flgDel is false, meaning there was no existing record or
		// deletePurchaseInfo returned false.
		if (!flgDel){
			Log.d(TAG, "課金情報削除成功");
			// The success message is logged when insertPurchaseInfo returns false.
			if (!mDao.insertPurchaseInfo(id, purchase)) {
				Log.d(TAG, "課金情報登録成功");
			} else {
				Log.d(TAG, "課金情報登録失敗");
			}
		} else {
			Log.d(TAG, "課金情報削除失敗");
		}
		// The database is closed on every branch.
		mDao.close();
		
	}
	
	/**
	 * 課金情報削除
	 * @param context
	 */
	public static void deletePurchaseInfo(Context context) {
		// A new Dao is opened for each call.
		Dao mDao = new Dao(context, "local_sns.sqlite");
		// 履歴が存在していたら
		if (mDao.selectPurchaseInfo() != null){
			// 履歴削除
			mDao.deletePurchaseInfo();
		}
	}

}
