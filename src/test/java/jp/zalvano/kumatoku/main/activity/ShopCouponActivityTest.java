/*
 * Covers the list of a shop's coupons, reached from a coupon's reviews screen, starting from
 * coupon 8. The same shop's coupon 季節のケーキセット is expected at index 1 in either order. The tests
 * switch the order to rating, switch it before the first answer has come, and make a page fail and
 * load again. The last test adds 40 coupon entries to the store and removes them in finally, so
 * later tests see the shop as before.
 */
package jp.zalvano.kumatoku.main.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.ShopCouponListInfo;
import standin.api.Store;

import static org.junit.Assert.assertEquals;

/** J8: the shop's other coupons (api/shop_coupon/list) from a coupon's reviews; a row opens that coupon's reviews. */
public class ShopCouponActivityTest extends CouponScreens {

    @Test
    public void shopsOtherCouponsOpenTheirReviews() throws Exception {
        GoodValueDetailCommentActivity reviews = reviewsOf(8, "ドリンク1杯無料");
        tapText(reviews, "このお店のクーポン");
        ShopCouponActivity shop = next();
        ListView list = shop.findViewById(R.id.listViewShopCoupon).findViewById(android.R.id.list);
        waitUntil("the shop's coupons", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Rows are read by index: the expected count is 2, and 季節のケーキセット sits at index 1.
        assertEquals("季節のケーキセット", ((ShopCouponListInfo) list.getAdapter().getItem(1)).getGoodsName());

        tap(shop, R.id.radioRating);
        // Switching to rating order reloads the list; the count is awaited again and 季節のケーキセット
        // must stay at index 1.
        waitUntil("the coupons by rating", () -> list.getAdapter().getCount() == 2);
        assertEquals("季節のケーキセット", ((ShopCouponListInfo) list.getAdapter().getItem(1)).getGoodsName());

        list.performItemClick(null, 1, 1);
        GoodValueDetailCommentActivity other = next();
        // The opened reviews screen is titled with the chosen coupon, and its own shop-coupon
        // button is hidden.
        assertEquals("季節のケーキセット", text(other, R.id.actionBarTitle));
        assertEquals(View.GONE, other.findViewById(R.id.areaButtonShopCoupon).getVisibility());
        tapText(other, "クチコミを書く");
        AlertDialog dialog = alertWith(R.id.edtComment);
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        dialog.findViewById(R.id.txtSend).performClick();
        waitUntil("the review", () -> api.store().reviews().stream().anyMatch(r -> r.userId == userId && r.couponId == 2 && r.rating == 3));
        ListView comments = other.findViewById(R.id.listComment);
        // Waits until any row in the new screen's list belongs to this user.
        waitUntil("the review in the list", () -> IntStream.range(0, comments.getCount()).anyMatch(i -> ((PostInfo) comments.getItemAtPosition(i)).getUserId() == userId));
    }

    /** The order switched before the shop's first page has come. */
    @Test
    public void orderSwitchedBeforeTheFirstPage() throws Exception {
        GoodValueDetailCommentActivity reviews = reviewsOf(8, "ドリンク1杯無料");
        ShopCouponActivity shop;
        synchronized (api.store()) {           // the answer waits until the order is switched
            tapText(reviews, "このお店のクーポン");
            shop = next();
            tap(shop, R.id.radioRating);
        }
        ListView list = shop.findViewById(R.id.listViewShopCoupon).findViewById(android.R.id.list);
        // The tap and the switch both happened inside the block, so the list must still end up in
        // rating order, with 季節のケーキセット at index 1.
        waitUntil("the shop's coupons", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertEquals("季節のケーキセット", ((ShopCouponListInfo) list.getAdapter().getItem(1)).getGoodsName());
    }

    /** A page the server fails to answer is read again by the next scroll to the end. */
    @Test
    public void failedPageIsReadAgain() throws Exception {
        GoodValueDetailCommentActivity reviews = reviewsOf(8, "ドリンク1杯無料");
        Store store = api.store();
        Map<Integer, Store.Article> articles = field(store, "articles");
        Map<Integer, Store.Shop> shops = field(store, "shops");
        try {
            synchronized (store) {
                for (int i = 0; i < 40; i++) {
                    // Forty entries are built from article 2 by copyOf under ids 9100 to 9139, so
                    // the shop's list needs more than the first page of 21 rows.
                    articles.put(9100 + i, copyOf(store.article(2), 9100 + i));
                }
            }
            tapText(reviews, "このお店のクーポン");
            ShopCouponActivity shop = next();
            ListView list = shop.findViewById(R.id.listViewShopCoupon).findViewById(android.R.id.list);
            waitUntil("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 21);

            Store.Shop kept;
            // Removing shop 1 makes the next page request fail with the connection alert; it is
            // put back before the scroll is tried again.
            synchronized (store) { kept = shops.remove(1); }
            list.setSelection(list.getCount() - 1);
            alert(shop.getString(R.string.err_msg__api_connection_failed));
            synchronized (store) { shops.put(1, kept); }
            // The scroll is repeated on each poll because the page is read again only on a new
            // scroll to the end.
            waitUntil("the second page", () -> {
                list.setSelection(list.getCount() - 1);
                return list.getAdapter().getCount() >= 41;
            });
            // Collects the coupon ids from index 1 on; their count must equal the number of rows,
            // so no coupon is listed twice after the failed page is read again.
            Set<Integer> ids = new HashSet<>();
            for (int i = 1; i < list.getAdapter().getCount(); i++) ids.add(((ShopCouponListInfo) list.getAdapter().getItem(i)).getCouponId());
            assertEquals(list.getAdapter().getCount() - 1, ids.size());
        } finally {
            // Removes the 40 added entries whatever the outcome, since the store is shared by
            // later tests.
            synchronized (store) { for (int i = 0; i < 40; i++) articles.remove(9100 + i); }
        }
    }
}
