package jp.zalvano.kumatoku.main.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.main.ShopCouponListInfo;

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
        assertEquals("季節のケーキセット", ((ShopCouponListInfo) list.getAdapter().getItem(1)).getGoodsName());

        tap(shop, R.id.radioRating);
        waitUntil("the coupons by rating", () -> list.getAdapter().getCount() == 2);
        assertEquals("季節のケーキセット", ((ShopCouponListInfo) list.getAdapter().getItem(1)).getGoodsName());

        list.performItemClick(null, 1, 1);
        GoodValueDetailCommentActivity other = next();
        assertEquals("季節のケーキセット", text(other, R.id.actionBarTitle));
        assertEquals(View.GONE, other.findViewById(R.id.areaButtonShopCoupon).getVisibility());
        tapText(other, "クチコミを書く");
        AlertDialog dialog = alertWith(R.id.edtComment);
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        dialog.findViewById(R.id.txtSend).performClick();
        waitUntil("the review", () -> api.store().reviews().stream().anyMatch(r -> r.userId == userId && r.couponId == 2 && r.rating == 3));
    }
}
