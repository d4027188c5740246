/*
 * Checks the coupon detail screen reached by tapping a timeline row. Its fields and average rating
 * must match what the server store holds for coupon 1. Tapping the phone number must start a dial
 * intent only when the shop has a number. The second test blanks a shop's number in the store for
 * its run and puts it back in a finally block, so later tests see the original data.
 */
package jp.zalvano.kumatoku.main.activity;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.zalvano.kumatoku.R;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J5: a coupon's detail (api/display/bargain, api/coupon/rating) opened from a timeline row. */
public class GoodValueDetailActivityTest extends CouponScreens {

    @Test
    public void timelineRowOpensTheCouponDetail() throws Exception {
        GoodValueDetailActivity detail = openFromTimeline(1);
        // The expected count and average come from the store's own reviews rather than fixed
        // values, so the test holds however many reviews coupon 1 has; for example, ratings 4 and
        // 5 would give "(2)" and an average of 4.5.
        List<Store.Review> reviews = api.store().reviews().stream().filter(r -> r.couponId == 1).collect(Collectors.toList());
        waitUntil("the coupon and its rating", () -> text(detail, R.id.txtProductName).equals("ランチらーめんセット")
                && text(detail, R.id.txtRatingCount).equals("(" + reviews.size() + ")"));
        assertEquals("らーめん火の国", text(detail, R.id.txtShopName));
        assertEquals("1000円", text(detail, R.id.txtRegularPrice));
        assertEquals("800円", text(detail, R.id.txtCouponPrice));
        assertEquals("2099年12月31日まで", text(detail, R.id.txtLimitDate));
        // orElse(0) covers a coupon with no reviews, and the 0.05 tolerance absorbs the float
        // precision of the bar's rating.
        assertEquals(reviews.stream().mapToInt(r -> r.rating).average().orElse(0),
                ((RatingBar) detail.findViewById(R.id.ratingBar)).getRating(), 0.05);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.imgStamp1).getVisibility());

        tap(detail, R.id.txtTelNo);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:096-000-0002", dial.getDataString());
    }

    /** A shop the server sends with an empty phone number: no number shown, and tapping it opens nothing. */
    @Test
    public void shopWithoutPhoneNumberDoesNotDial() throws Exception {
        // field hands back the store's own shop map, so changing the Shop object changes what the
        // server answers; the old number is kept and restored in finally, or every later test
        // would see the empty one.
        Map<Integer, Store.Shop> shops = field(api.store(), "shops");
        Store.Shop shop = shops.get(5);
        String tel = shop.telNo;
        shop.telNo = "";
        try {
            GoodValueDetailActivity detail = openFromTimeline(5);
            waitUntil("the coupon", () -> text(detail, R.id.txtProductName).equals("ご宿泊10%OFF"));
            assertEquals("", text(detail, R.id.txtTelNo));
            tap(detail, R.id.txtTelNo);
            // With no number, the tap must start nothing, so the next started activity is null.
            assertNull(shadowOf(detail).getNextStartedActivity());
        } finally {
            shop.telNo = tel;
        }
    }
}
