/*
 * Drives in-app billing for a consumable premium item and a monthly subscription on top of
 * IabHelper. requestPurchaseStatus sets up the helper and queries inventory; a premium purchase
 * found there is consumed before ownership is reported. requestPurchase runs that status check
 * first and launches the purchase flow only when the item is not owned. The purchase result
 * arrives through handleActivityResult, which the hosting Activity must call. The item type,
 * listeners and isNeedProcessConsume flag are shared fields, so only one request should be in
 * progress at a time.
 */
package jp.zalvano.kumatoku.accounting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.zalvano.kumatoku.accounting.util.IabHelper;
import jp.zalvano.kumatoku.accounting.util.IabResult;
import jp.zalvano.kumatoku.accounting.util.Inventory;
import jp.zalvano.kumatoku.accounting.util.Purchase;

public class BillingHelper {
    //ベースとなる64encodeされたlicence key
    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    private static final String TAG = BillingHelper.class.getSimpleName();
    /**
     * Request code passed to the purchase flows; the Activity's result for this code must be
     * forwarded to handleActivityResult.
     */
    private static final int REQUEST_CODE = 200;
    public static String SKU_PREMIUM = "";
    public static String SKU_SUBSCRIPTION = "monthly_subscription_001"; // 定期購入
    private Context mContext;
    private IabHelper mBillingHelper;
    private boolean mHasPremium;
    private boolean mHasSubscription;
    /**
     * Set to true only by requestPurchase. The consume callback reports status only while it is
     * true. Every failure path, dispose and processSuccessQueryInventoryFinished set it back to
     * false.
     */
    private boolean isNeedProcessConsume = false;
    private ItemType mItemType;
    private QueryInventoryFinishedListener mQueryInventoryFinishedListener;
    private PurchaseFinishedListener mPurchaseFinishedListener;

    private IabHelper.QueryInventoryFinishedListener _mQueryInventoryFinishedListener =
            new IabHelper.QueryInventoryFinishedListener() {

                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                    Log.d(TAG, "result: " + result);

                    if (result.isFailure()) {
                        mQueryInventoryFinishedListener.onFailure(mItemType);
                        isNeedProcessConsume = false;
                        return;
                    }

                    // An owned premium purchase is consumed first and its status is reported from
                    // the consume callback; otherwise the status is reported at once. Example:
                    // during requestPurchase with a leftover premium purchase, the consume
                    // succeeds, mHasPremium becomes false and the caller gets onSuccess(PREMIUM,
                    // false), so a new purchase can start.
                    mHasPremium = inventory.hasPurchase(SKU_PREMIUM);
                    if(inventory.hasPurchase(SKU_PREMIUM)) {
                        Purchase mLicensePurchase = inventory.getPurchase(SKU_PREMIUM);
                        mBillingHelper.consumeAsync(mLicensePurchase, mConsumeFinishedListener);
                    } else {
                        processSuccessQueryInventoryFinished();
                    }
                }
            };

    public IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if(result.isSuccess()) {
                // When the flag is false, as in a plain status query or after a completed
                // purchase, a successful consume reports nothing to any listener; a failed consume
                // is ignored either way.
                if (isNeedProcessConsume) {
                    mHasPremium = false;
                    processSuccessQueryInventoryFinished();
                }
            } else {
                return;
            }
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener _mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {

                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                    Log.d(TAG, "result: " + result + ", purchase: " + purchase);

                    if (result.isFailure()) {
                        // Any purchase failure releases the helper; requestPurchase creates a new
                        // one when it finds the field null.
                        dispose();
                        // A user cancellation is recognized only by this exact message text and
                        // ends without calling the listener.
                        if(result.getMessage().equals("User canceled. (response: -1005:User cancelled)")) {
                            return;
                        }
                        mPurchaseFinishedListener.onFailure(mItemType, PURCHASE_ERRMSG.GENERAL_ERR);
                        isNeedProcessConsume = false;
                        return;
                    }

                    // Success is reported only when the returned SKU matches the requested type; a
                    // mismatch produces no callback.
                    switch(mItemType) {
                        case PREMIUM:
                            if(purchase.getSku().equals(SKU_PREMIUM)) {
                                mPurchaseFinishedListener.onSuccess(mItemType, purchase);
                                // The premium item is consumed right away so it can be bought
                                // again; the status query already cleared isNeedProcessConsume, so
                                // this consume reports nothing further.
                                processConsumeAsync(purchase);
                            }
                            break;
                        case SUBSCRIPTION:
                            if (purchase.getSku().equals(SKU_SUBSCRIPTION)) {
                                mPurchaseFinishedListener.onSuccess(mItemType, purchase);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    public void processConsumeAsync(Purchase purchase){
        mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }

    public enum ItemType {
        PREMIUM,
        SUBSCRIPTION
    }

    public interface QueryInventoryFinishedListener {
        void onSuccess(ItemType type, boolean hasPremium);
        void onFailure(ItemType type);
    }

    public interface PurchaseFinishedListener {
        void onSuccess(ItemType type, Purchase purchase);
        void onFailure(ItemType type, String str);
    }

    public interface PURCHASE_ERRMSG {
        String GENERAL_ERR = "購入に失敗しました。別のユーザーで既に購入済みの可能性がありますので、ご確認ください。";
        String STILL_PURCHASED = "既に購入済みです。";
    }

    /**
     * requestPurchase casts this context to Activity, so purchases need an Activity context.
     */
    public BillingHelper(Context context) {
        mBillingHelper = new IabHelper(context, BILLING_PUBLIC_KEY);
        mBillingHelper.enableDebugLogging(true);

        mContext = context;
    }

    /**
     * Clears the consume flag and reports the ownership value for the current type; no code here
     * assigns mHasSubscription, so SUBSCRIPTION always reports false.
     */
    private void processSuccessQueryInventoryFinished() {
        isNeedProcessConsume = false;
        switch(mItemType) {
            case PREMIUM:
                mQueryInventoryFinishedListener.onSuccess(mItemType, mHasPremium);
                break;
            case SUBSCRIPTION:
                mQueryInventoryFinishedListener.onSuccess(mItemType, mHasSubscription);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the helper and nulls the field; later use needs a new helper, which only
     * requestPurchase creates.
     */
    public void dispose () {
        isNeedProcessConsume = false;
        if (mBillingHelper != null) {
            mBillingHelper.dispose();
            mBillingHelper = null;
        }
    }

    /**
     * Replaces any earlier type and listener, then starts setup; a setup failure and an exception
     * thrown by startSetup both end in onFailure for the stored type.
     */
    public void requestPurchaseStatus(ItemType type,
                                      final QueryInventoryFinishedListener listener) {
        mItemType = type;
        mQueryInventoryFinishedListener = listener;
        try {
            mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                    Log.d(TAG, "result: " + result);

                    if (result.isFailure()) {
                        mQueryInventoryFinishedListener.onFailure(mItemType);
                        isNeedProcessConsume = false;
                        return;
                    }
                    // Inventory results go to _mQueryInventoryFinishedListener, which decides
                    // whether to consume before reporting.
                    mBillingHelper.queryInventoryAsync(_mQueryInventoryFinishedListener);
                }
            });
        } catch (Exception e) {
            mQueryInventoryFinishedListener.onFailure(mItemType);
            isNeedProcessConsume = false;
        }
    }

    public void requestPurchase(ItemType type, final PurchaseFinishedListener listener) {
        mItemType = type;
        // Set before the status check so that consuming a leftover premium purchase still leads on
        // to onSuccess and the purchase flow.
        isNeedProcessConsume = true;

        if(mBillingHelper == null) {
            mBillingHelper = new IabHelper(mContext, BILLING_PUBLIC_KEY);
        }

        mPurchaseFinishedListener = listener;
        requestPurchaseStatus(type, new QueryInventoryFinishedListener() {
            @Override
            public void onSuccess(ItemType type, boolean isPurchased) {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

                switch(mItemType) {
                    case PREMIUM:
                        if(!isPurchased) {
                            mBillingHelper.launchPurchaseFlow((Activity) mContext, SKU_PREMIUM,
                                    REQUEST_CODE, _mPurchaseFinishedListener);
                        } else {
                            // An item still owned after the check is reported with the general
                            // error message rather than as a success.
                            mPurchaseFinishedListener.onFailure(type, PURCHASE_ERRMSG.GENERAL_ERR);
                            isNeedProcessConsume = false;
                        }
                        break;

                    case SUBSCRIPTION:
                        if (!isPurchased) {
                            // When subscriptions are not supported, nothing is launched and the
                            // listener receives no callback.
                            if (mBillingHelper.subscriptionsSupported()) {
                                mBillingHelper.launchSubscriptionPurchaseFlow((Activity) mContext,
                                        SKU_SUBSCRIPTION,
                                        REQUEST_CODE,
                                        _mPurchaseFinishedListener);
                            }
                        } else {
                            mPurchaseFinishedListener.onFailure(type, PURCHASE_ERRMSG.GENERAL_ERR);
                            isNeedProcessConsume = false;
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(ItemType type) {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                mPurchaseFinishedListener.onFailure(type, PURCHASE_ERRMSG.GENERAL_ERR);
                isNeedProcessConsume = false;
            }
        });
    }

    /**
     * Returns true when the helper handled the result, so the Activity can skip its own handling.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mBillingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPremium() { return mHasPremium; }

    private boolean hasSubscription() { return mHasSubscription; }
}
