/*
 * Tests the coin shop, the monthly plan's screen and the premium guide through the screens a user
 * taps, against the shared test API server. Most tests collect what the billing store was asked
 * for, then check that nothing was paid: coins stay 0 and the user's role stays 1 on the server
 * and in the local user row. Other tests swap in a billing service that sells, feed purchase
 * reports to PostAPI, switch the local role to members who may not buy, and set a maintenance
 * notice in the server config.
 */
package jp.zalvano.kumatoku.accounting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.util.IabHelper;
import jp.zalvano.kumatoku.accounting.util.Purchase;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.settings.ScreenTestCase;
import jp.zalvano.kumatoku.settings.SettingsActivity;
import jp.zalvano.kumatoku.settings.UserGuidePreActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CoinShopActivityTest extends ScreenTestCase {

    /** Settings → shop: a coin pack and the monthly plan (a minor confirms guardian consent) both end unpaid. */
    @Test
    public void coinPackAndMonthlyPlanEndUnpaid() throws Exception {
        int userId = signedInUser();
        // Per the asserts below, asked collects one product/type entry, such as coin_12/inapp,
        // each time the billing store is asked.
        List<String> asked = storeAsked();
        Activity settings = launch(SettingsActivity.class);
        tapText(settings, "ショップ");
        Activity shop = next(CoinShopActivity.class);
        ListView monthly = shop.findViewById(R.id.monthlyList), coins = shop.findViewById(R.id.listCoinShop);
        // One monthly plan row and three coin rows come from the server.
        assertEquals(1, monthly.getAdapter().getCount());
        assertEquals(3, coins.getAdapter().getCount());

        // Position 2 is the third of the three coin rows, the ¥1000 pack whose product is coin_12.
        coins.performItemClick(null, 2, 2);
        dialog("購入する(¥1000)").findViewById(R.id.btnValue).performClick();
        // The store does not complete the sale, so the purchase ends on the general error, which
        // OK dismisses.
        press(dialog(BillingHelper.PURCHASE_ERRMSG.GENERAL_ERR), AlertDialog.BUTTON_POSITIVE);

        // Today minus 15 years, written yyyy-MM-dd by %tF, makes the user a minor, so buying the
        // plan first asks for guardian consent.
        Calendar minor = Calendar.getInstance();
        minor.add(Calendar.YEAR, -15);
        user(userId).birthday = String.format("%tF", minor);
        monthly.performItemClick(null, 0, 0);
        dialog("購入する(¥500/月)").findViewById(R.id.btnValuePre).performClick();
        press(dialog("保護者の同意を得てから課金してください"), AlertDialog.BUTTON_POSITIVE);
        dialog(BillingHelper.PURCHASE_ERRMSG.GENERAL_ERR);

        // Each purchase asked the store exactly once, in tap order, each with its own item type.
        assertEquals(Arrays.asList("coin_12/inapp", "monthly_500_mon_plus/subs"), asked);
        assertEquals(0, api.store().coins(userId));
        // The role stays 1 both on the server and in the local user row the app reads.
        assertEquals(1, user(userId).roles);
        assertEquals(1, FuncManager.getUserInfo(shop).getUserRole());
        // Failures leave the shop open.
        assertFalse(shop.isFinishing());
    }

    /** A store that sells, but whose purchase's signature does not verify with the app's key: the purchase fails, unreported. */
    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyFails() throws Exception {
        int userId = signedInUser();
        // This billing service returns a buy intent whose action carries the product, so the test
        // can see which product the shop asked to buy.
        IabHelper.setBillingService(new InAppBillingService() {
            @Override
            public Intent getBuyIntent(String packageName, String sku, String itemType) {
                return new Intent("buy " + sku);
            }
        });
        CoinShopActivity shop = launch(CoinShopActivity.class);
        ((ListView) shop.findViewById(R.id.listCoinShop)).performItemClick(null, 2, 2);
        dialog("購入する(¥1000)").findViewById(R.id.btnValue).performClick();
        waitUntil("the store's buy screen", () -> shadowOf(shop).peekNextStartedActivityForResult() != null);
        Intent buy = shadowOf(shop).getNextStartedActivityForResult().intent;
        assertEquals("buy coin_12", buy.getAction());

        // A successful result whose signature fails verification against the app's key.
        shadowOf(shop).receiveResult(buy, Activity.RESULT_OK, new Intent()
                .putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{\"orderId\":\"GPA.1\",\"productId\":\"coin_12\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}")
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "c2lnbmVkIGJ5IG5vYm9keQ=="));
        // the failure message comes only from the purchase listener's failure, so nothing was reported
        dialog(BillingHelper.PURCHASE_ERRMSG.GENERAL_ERR);
        // No coins were added.
        assertEquals(0, api.store().coins(userId));
        assertFalse(shop.isFinishing());
    }

    /** A purchase report the server refuses (the stand-in refuses each) ends on the failure message, in the shop and the plan's screen. */
    @Test
    public void aRefusedPurchaseReportShowsTheFailure() throws Exception {
        signedInUser();
        // Both screens open at once, each as the purchase callbacks' target.
        PurchaseActivity shop = launch(CoinShopActivity.class);
        PurchaseActivity plan = launch(new Intent(RuntimeEnvironment.getApplication(), MonthlyDescriptionActivity.class)
                .putExtra("ActionBarColor", Color.RED).putExtra("FromSetting", false));
        // For each screen, a report is sent with that screen as both success and failure callback:
        // a coin purchase for the shop, the monthly plan for the plan screen.
        for (PurchaseActivity screen : new PurchaseActivity[]{shop, plan}) {
            PostAPI report = new PostAPI();
            report.setPurchaseSuccessCallbacks(screen);
            report.setPurchaseFailureCallbacks(screen);
            if (screen == shop) report.updatePurchaseInfo(screen, new Purchase(IabHelper.ITEM_TYPE_INAPP, "{\"orderId\":\"GPA.2\",\"productId\":\"coin_12\"}", "c2ln"));
            else report.updateMonthlyPurchaseInfo(screen, new Purchase(IabHelper.ITEM_TYPE_SUBS, "{\"orderId\":\"GPA.3\",\"productId\":\"monthly_500_mon_plus\"}", "c2ln"));
            // The server refuses the report, so the failure dialog shows; OK closes the screen.
            press(dialog("課金情報の更新に失敗しました"), AlertDialog.BUTTON_POSITIVE);
            assertTrue(screen.isFinishing());
        }
    }

    /** Residents (4) and welfare members (5) buy nothing: the premium guide and both shop lists refuse and close. */
    @Test
    public void membersAreRefused() throws Exception {
        int userId = signedInUser();
        List<String> asked = storeAsked();
        // Indexed by role - 4: role 4 takes index 0, role 5 takes index 1.
        String[] refusals = {"入居者様サービスをご利用中の為、\n購入できません。", "福利会員サービスをご利用中の為、\n購入できません。"};
        for (int role = 4; role <= 5; role++) {
            // Only the local user row changes, which is enough for the screens below to refuse.
            SNSUtil.updateUserRoleOfUserInfo(RuntimeEnvironment.getApplication(), userId, role);
            Activity guide = launch(new Intent(RuntimeEnvironment.getApplication(), UserGuidePreActivity.class)
                    .putExtra(UserGuidePreActivity.BUNDLE_KEY_DRAWABLE_ID, R.drawable.p_mamber_2x_neww));
            // The guide's button shows the member service in place of an offer to buy.
            assertEquals(role == 4 ? "入居者様サービス利用中" : "福利会員サービス利用中",
                    ((Button) guide.findViewById(R.id.tobePremember)).getText().toString());
            tap(guide, R.id.tobePremember);
            press(dialog(refusals[role - 4]), AlertDialog.BUTTON_POSITIVE);
            assertTrue(guide.isFinishing());
            // Row 0 of each list is refused alike and closes the shop.
            for (int list : new int[]{R.id.monthlyList, R.id.listCoinShop}) {
                Activity shop = launch(CoinShopActivity.class);
                ((ListView) shop.findViewById(list)).performItemClick(null, 0, 0);
                press(dialog(refusals[role - 4]), AlertDialog.BUTTON_POSITIVE);
                assertTrue(shop.isFinishing());
            }
        }
        // No refusal ever reached the store.
        assertTrue(asked.isEmpty());
    }

    /** Nothing starts it: opened with its extras, its button asks the store for the monthly plan, unpaid. */
    @Test
    public void monthlyDescriptionBuysThePlanUnpaid() throws Exception {
        int userId = signedInUser();
        List<String> asked = storeAsked();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonthlyDescriptionActivity.class)
                .putExtra("ActionBarColor", Color.RED).putExtra("FromSetting", false);
        Activity screen = launch(intent);
        // The ActionBarColor extra colours the buy button.
        assertEquals(Color.RED, ((ColorDrawable) screen.findViewById(R.id.btnMonthlyBuy).getBackground()).getColor());
        tap(screen, R.id.btnMonthlyBuy);
        dialog(BillingHelper.PURCHASE_ERRMSG.GENERAL_ERR);
        assertEquals(Arrays.asList("monthly_500_mon_plus/subs"), asked);
        // The plan was asked for but not paid, so the role stays 1.
        assertEquals(1, user(userId).roles);
    }

    /** J17: a maintenance notice (status neither 0 nor 1) before a coin purchase: OK goes on to buy the coins chosen. */
    @Test
    public void okOnAMaintenanceNoticeGoesOnWithTheCoinPurchase() throws Exception {
        signedInUser();
        List<String> asked = storeAsked();
        // The server's store is shared across tests, so the finally block puts back status 0 and
        // an empty message.
        api.store().config().put("maintenance_status", 2).put("maintenance_message", "ただいま混み合っています");
        try {
            CoinShopActivity shop = launch(CoinShopActivity.class);
            ((ListView) shop.findViewById(R.id.listCoinShop)).performItemClick(null, 2, 2);
            dialog("購入する(¥1000)").findViewById(R.id.btnValue).performClick();
            // OK on the notice goes on to the purchase rather than stopping it.
            press(dialog("ただいま混み合っています"), AlertDialog.BUTTON_POSITIVE);
            waitUntil("the store asked", () -> !asked.isEmpty());
            assertEquals(Arrays.asList("coin_12/inapp"), asked);
        } finally {
            api.store().config().put("maintenance_status", 0).put("maintenance_message", "");
        }
    }
}
