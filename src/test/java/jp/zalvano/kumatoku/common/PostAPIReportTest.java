package jp.zalvano.kumatoku.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.CoinShopActivity;
import jp.zalvano.kumatoku.accounting.util.IabHelper;
import jp.zalvano.kumatoku.main.activity.CouponScreens;
import jp.zalvano.kumatoku.main.activity.GoodValueDetailCommentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J21: 通報 (PostAPI.reportProcessing): the action sheet, the reason (CheckInput.checkReport), api/send/notice. */
public class PostAPIReportTest extends CouponScreens {

    @Test
    public void reportACouponFromItsReviews() throws Exception {
        GoodValueDetailCommentActivity reviews = reviewsOf(1, "ランチらーめんセット");
        String reason = "不適切なクチコミがあります " + userId;
        tapText(reviews, "通報");
        report(reason);
        alert("ご報告ありがとうございます");
        assertTrue(api.store().reports().stream().anyMatch(r -> r.postId.equals("1") && r.funcId.equals("1") && r.text.equals(reason)));
    }

    /** The reason is required and at most 500 characters; nothing is sent otherwise. */
    @Test
    public void reasonIsRequiredAndShort() throws Exception {
        GoodValueDetailCommentActivity reviews = reviewsOf(1, "ランチらーめんセット");
        int before = api.store().reports().size();
        tapText(reviews, "通報");
        report("");
        alert("通報内容を入力してください");
        tapText(reviews, "通報");
        report(new String(new char[501]).replace('\0', 'あ'));
        alert("通報内容は500文字以下で入力してください");
        assertEquals(before, api.store().reports().size());
    }

    /** J17: a maintenance notice (status neither 0 nor 1) before a coin purchase: OK goes on to buy the coins chosen. */
    @Test
    public void okOnAMaintenanceNoticeGoesOnWithTheCoinPurchase() throws Exception {
        signedInUser();
        List<String> asked = new ArrayList<>();
        IabHelper.setBillingService(new InAppBillingService() {
            @Override
            public Intent getBuyIntent(String packageName, String sku, String itemType) {
                asked.add(sku + "/" + itemType);
                return super.getBuyIntent(packageName, sku, itemType);
            }
        });
        api.store().config().put("maintenance_status", 2).put("maintenance_message", "ただいま混み合っています");
        try {
            CoinShopActivity shop = launch(CoinShopActivity.class);
            ((ListView) shop.findViewById(R.id.listCoinShop)).performItemClick(null, 2, 2);
            dialog("購入する(¥1000)").findViewById(R.id.btnValue).performClick();
            press(dialog("ただいま混み合っています"), AlertDialog.BUTTON_POSITIVE);
            waitUntil("the store asked", () -> !asked.isEmpty());
            assertEquals(Arrays.asList("coin_12/inapp"), asked);
        } finally {
            api.store().config().put("maintenance_status", 0).put("maintenance_message", "");
            IabHelper.setBillingService(null);
        }
    }
}
