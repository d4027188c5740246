/*
 * Stand-in for the store's in-app billing service (Google Play's com.android.vending.billing), a host this machine
 * does not have. It is the default BillingService of the app's IabHelper and answers unpaid: billing is supported,
 * nothing is owned, nothing can be bought (no buy screen, so IabHelper ends a purchase with
 * "Unable to buy item (response: 4:Item unavailable)"), and nothing can be consumed.
 * There is no paid mode; a test that needs one sets its own BillingService with IabHelper.setBillingService.
 */
package com.android.vending.billing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.zalvano.kumatoku.accounting.util.BillingService;
import jp.zalvano.kumatoku.accounting.util.IabHelper;
import jp.zalvano.kumatoku.accounting.util.Purchase;

public class InAppBillingService implements BillingService {

    @Override
    public int isBillingSupported(String packageName, String itemType) {
        return IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public List<Purchase> getPurchases(String packageName, String itemType) {
        return new ArrayList<Purchase>();
    }

    @Override
    public Intent getBuyIntent(String packageName, String sku, String itemType) {
        return null;
    }

    @Override
    public int consumePurchase(String packageName, String purchaseToken) {
        return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
