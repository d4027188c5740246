/*
 * Opens coupons from the timeline with openFromTimeline, taps the use-coupon button and follows
 * the confirmation to CouponActivity, where the stamp button records a use on the server. The
 * tests check the remaining count and the stamps the detail shows once its result comes back. They
 * also cover the coin shop offered for a premium coupon, the refusals for coupons that cannot be
 * used, and a stamp after the history request failed. Uses are counted from the store's coupon
 * uses for the inherited userId.
 */
package jp.zalvano.kumatoku.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.CoinShopActivity;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J6: 「クーポンを使う」 on the detail, the stamp on CouponActivity (api/coupon/regist) and the refusals before it. */
public class CouponActivityTest extends CouponScreens {

    private GoodValueDetailActivity detail(int postId, String goods) throws Exception {
        GoodValueDetailActivity detail = openFromTimeline(postId);
        // The detail fills in its coupon after opening, so the product name is waited for before
        // the button is tapped.
        waitUntil("the coupon", () -> text(detail, R.id.txtProductName).equals(goods));
        tapText(detail, "クーポンを使う");
        return detail;
    }

    private long uses(int couponId) {
        // Counts this user's use records for one coupon across the whole store.
        return api.store().couponUses().stream().filter(u -> u.userId == userId && u.couponId == couponId).count();
    }

    @Test
    public void stampUsesTheCouponAndCountsDown() throws Exception {
        GoodValueDetailActivity detail = detail(5, "ご宿泊10%OFF");
        press(alert("クーポン使用回数を1回消費して、クーポンを利用しますか？"), AlertDialog.BUTTON_POSITIVE);
        CouponActivity coupon = next();
        waitUntil("the coupon screen", () -> text(coupon, R.id.txtProductName).equals("ご宿泊10%OFF"));
        // Two uses are left at first; one stamp leaves one, shows the first stamp layout and adds
        // exactly one use record.
        assertEquals("2", text(coupon, R.id.txtRemainCnt));

        tap(coupon, R.id.btnUseStamp);
        waitUntil("the stamp", () -> text(coupon, R.id.txtRemainCnt).equals("1"));
        assertEquals(View.VISIBLE, coupon.findViewById(R.id.layoutStamp1).getVisibility());
        assertEquals(1, uses(5));

        coupon.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Back is sent with a null event and the result is handed to the detail by hand as
        // RESULT_OK; the detail then shows its first stamp and hides the second.
        shadowOf(detail).receiveResult(coupon.getIntent(), Activity.RESULT_OK, shadowOf(coupon).getResultIntent());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imgStamp1).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.imgStamp2).getVisibility());
    }

    /** A premium coupon for a user with no coins and no premium role offers the coin shop, not a stamp. */
    @Test
    public void premiumCouponWithoutCoinsOffersTheCoinShop() throws Exception {
        GoodValueDetailActivity detail = detail(2, "季節のケーキセット");
        press(alert("プレミアムクーポンを使用するには、コインの購入が必要となります。"), AlertDialog.BUTTON_POSITIVE);
        Intent shop = shadowOf(detail).getNextStartedActivity();
        assertEquals(CoinShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(0, uses(2));
    }

    /** No coupon screen for an expired coupon, a bar's coupon for a user with no age, or a coupon already used up. */
    @Test
    public void couponsThatCannotBeUsed() throws Exception {
        detail(7, "餃子お持ち帰り100円引き");
        alert("クーポンの有効期限が切れているので、クーポンを使用できません。");
        detail(6, "ハイボール1杯無料");
        alert("年代が未設定、又は20代未満の為、クーポンを使用できません。");
        // A use of coupon 3 is posted directly beforehand, so its detail already shows a stamp and
        // refuses with the no-uses-left dialog.
        post("api/coupon/regist", "coupon_id", "3", "user_id", "" + userId);
        GoodValueDetailActivity usedUp = detail(3, "シェフおまかせディナーコース");
        alert("クーポンの使用回数が残っておりません。");
        assertEquals(View.VISIBLE, usedUp.findViewById(R.id.imgStamp1).getVisibility());
        // None of the three refusals started an activity, and coupons 6 and 7 gained no use
        // records.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, uses(6) + uses(7));
    }

    /** The stamp history failed to load (a server error): the stamp still uses the coupon and counts down. */
    @Test
    public void stampAfterAFailedHistory() throws Exception {
        detail(5, "ご宿泊10%OFF");
        press(alert("クーポン使用回数を1回消費して、クーポンを利用しますか？"), AlertDialog.BUTTON_POSITIVE);
        List<Store.CouponUse> all = field(api.store(), "couponUses");
        // A null in the store's use list makes the history request fail; it is removed in finally
        // right after the error dialog, so the stamp that follows still records a use and the
        // count reaches one.
        synchronized (api.store()) { all.add(null); }
        CouponActivity coupon;
        try {
            coupon = next();
            alert(coupon.getString(R.string.err_msg__api_connection_failed));
        } finally {
            synchronized (api.store()) { all.remove(null); }
        }
        tap(coupon, R.id.btnUseStamp);
        waitUntil("the stamp", () -> uses(5) == 1);
        waitUntil("the count", () -> text(coupon, R.id.txtRemainCnt).equals("1"));
    }
}
