/*
 * Maps each SKU to its Purchase. IabHelper fills it through the package-private addPurchase, where
 * a second purchase with the same SKU replaces the first.
 */
package jp.zalvano.kumatoku.accounting.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有している購入の一覧（商品IDごと）。
 * {@link IabHelper#queryInventoryAsync} の結果として渡される。
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** 商品を所有していればtrue */
	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

	/** 商品の購入情報（所有していなければnull） */
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
