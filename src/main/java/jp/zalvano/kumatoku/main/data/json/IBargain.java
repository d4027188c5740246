/*
 * String key names for coupon post entries, one for each of Bargain's 27 fields; for example,
 * PRICE_COUPON is "price_coupon" beside mPriceCoupon. Interface fields are implicitly public
 * static final. NICKNAME, IMAGE_USER and CNT_COUPON hold the same strings as the keys of those
 * names in IUserProfile. They are still separate constants, so editing one leaves the other
 * unchanged.
 */
package jp.zalvano.kumatoku.main.data.json;

public interface IBargain {

    String ID = "id";                           // クーポンID
    String CATEGORY = "category";               // カテゴリ区分
    String NICKNAME= "nickname";                // ニックネーム
    String DATE = "date";                       // 投稿日
    String GOODS = "goods";                     // クーポン名
    String OBSESSIVENESS = "obsessiveness";     // クーポンのこだわり

    String TEXT = "text";                       // テキスト
    String PRICE_REGULAR = "price_regular";     // 通常価格
    String PRICE_COUPON = "price_coupon";       // クーポン価格
    String COUPON_PERIOD = "coupon_period";     // クーポン利用期限
    String REQUIREMENT = "requirement";         // 利用条件
    /**
     * The four condition keys are numbered requirement_type_1 to requirement_type_4 rather than
     * named. Their order matches the Yoyaku, Time, WeekDay and Limit flags in Bargain.
     */
    String REQUIREMENT_YOYAKU = "requirement_type_1";      // 1.予約フラグ
    String REQUIREMENT_TIME = "requirement_type_2";        // 2.時間指定フラグ
    String REQUIREMENT_WEEKDAY = "requirement_type_3";     // 3.曜日制限フラグ
    String REQUIREMENT_LIMIT = "requirement_type_4";       // 4.限定指定フラグ

    String PRICE_REGULAR_UNIT = "price_regular_unit";   // 通常価格単位
    String PRICE_COUPON_UNIT = "price_coupon_unit";     // クーポン価格単位

    String CNT_COUPON = "cnt_coupon";                   // 発券枚数
    String CNT_COUPON_REMAINING = "cnt_coupon_remaining"; // 残り発券枚数
    String TEL_NO = "tel_no";                           // 電話番号
    String ADDRESS = "address";                         // 住所
    String SHOP_INFO = "shop_info";                     // 店舗情報
    String SHOP_URL = "shop_url";                       // 店舗URL
    String CATCH_COPY = "catch_copy";                   // キャッチコピー
    String IMAGE_USER = "image_user";                   // ユーザのアイコン画像
    String IMAGE_POST = "image_post";                   // 投稿画像

    String SHOP_ID = "shop_id";                         // 店舗id
}
