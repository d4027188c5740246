/*
 * Holds one coupon's display values as public fields. It is Serializable, so it can travel as a
 * Bundle or Intent extra.
 */
package jp.zalvano.kumatoku.main.data.intent;

import java.io.Serializable;
import java.util.List;

public class Coupon implements Serializable {

    public String cntCoupon;
    public String couponPeriod;
    public String goods;
    public String imageUser;
    public List<String> imagePost;
    public String priceCoupon;
    public String priceRegular;
    public String requirement;
}
