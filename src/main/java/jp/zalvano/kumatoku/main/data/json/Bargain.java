/*
 * Mutable record for one coupon post: the product, prices with separate unit strings, usage period
 * and conditions, issue counts, shop contact details and image strings. Every field is public and
 * also has a getter and setter that only read or assign it, so either path gives the same effect.
 * Extending Common adds the result block. Serializable lets the whole object, that block included,
 * be written as one unit.
 */
package jp.zalvano.kumatoku.main.data.json;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serialization covers the fields declared here plus Common's result, and each of their types
 * (int, String, ArrayList<String>, Result) is serializable. Any field added here must be
 * serializable too, or writing the object throws NotSerializableException.
 */
public class Bargain extends Common implements Serializable {

    /**
     * Until set, int fields hold 0 and String fields hold null, so an unset id or count looks the
     * same as a real 0.
     */
    public int mId;                        // クーポンID
    public int mCategory;                  // カテゴリー
    public String mNickname;               // 投稿者
    public String mDate;                   // 投稿日時
    public String mGoods;                  // 商品・サービス

    public String mObsessiveness;          // 商品へのこだわり

    public String mText;                   // つぶやき
    /**
     * Both prices are kept as text, with their units held apart in mPriceRegularUnit and
     * mPriceCouponUnit. Arithmetic or comparison on them needs the caller to parse the strings
     * first.
     */
    public String mPriceRegular;           // 通常価格
    public String mPriceCoupon;            // クーポン価格
    public String mCouponPeriod;           // クーポン利用期間
    public String mRequirement;            // 利用条件
    /**
     * The issued and remaining counts are separate ints; nothing here relates them, and each
     * setter stores its argument as given.
     */
    public int mCntCoupon;                 // 発券枚数
    public int mCntCouponRemaining;        // 残りクーポン数
    public String mTelNo;                  // 電話番号
    public String mAddress;                // 住所
    public String mShopInfo;               // 店舗情報
    public String mShopUrl;                // 店URL
    public String mCatchCopy;              // キャッチコピー
    public String mImageUser;              // ユーザーアイコン
    public ArrayList<String> mImagePost;   // 投稿画像

    /**
     * The four condition flags are plain ints, read and written one by one with no encoding
     * enforced here; each pairs with a requirement_type key in IBargain, in the same order.
     */
    public int mRequirementTypeYoyaku;    // 予約フラグ
    public int mRequirementTypeTime;      // 時間指定フラグ
    public int mRequirementTypeWeekDay;   // 曜日フラグ
    public int mRequirementTypeLimit;     // 限定フラグ

    public String mPriceRegularUnit;      // 通常価格単位
    public String mPriceCouponUnit;       // クーポン価格単位

    public int mShopId;                    // 店舗ID

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setCategory(int category) {
        mCategory = category;
    }

    public int getCategory() {
        return mCategory;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getDate() {
        return mDate;
    }

    public void setGoods(String goods) {
        mGoods = goods;
    }

    public String getGoods() {
        return mGoods;
    }

    public void setPriceRegular(String priceRegular) {
        mPriceRegular = priceRegular;
    }

    public String getPriceRegular() {
        return mPriceRegular;
    }

    public void setPriceCoupon(String priceCoupon) {
        mPriceCoupon = priceCoupon;
    }

    public String getPriceCoupon() {
        return mPriceCoupon;
    }

    public void setCouponPeriod(String couponPeriod) {
        mCouponPeriod = couponPeriod;
    }

    public String getCouponPeriod() {
        return mCouponPeriod;
    }

    /**
     * The capitalised parameter is only a local name; the method assigns mRequirement like every
     * other setter.
     */
    public void setRequirement(String Requirement) {
        mRequirement = Requirement;
    }

    public String getRequirement() {
        return mRequirement;
    }

    public void setRequirementTypeYoyaku(int type) {
        mRequirementTypeYoyaku = type;
    }

    public int getRequirementTypeYoyaku() {
        return mRequirementTypeYoyaku;
    }

    public void setRequirementTypeTime(int type) {
        mRequirementTypeTime = type;
    }

    public int getRequirementTypeTime() {
        return mRequirementTypeTime;
    }

    public void setRequirementTypeWeekDay(int type) {
        mRequirementTypeWeekDay = type;
    }

    public int getRequirementTypeWeekDay() {
        return mRequirementTypeWeekDay;
    }

    public void setRequirementTypeLimit(int type) {
        mRequirementTypeLimit = type;
    }

    public int getRequirementTypeLimit() {
        return mRequirementTypeLimit;
    }

    public void setPriceRegularUnit(String unit) {
        mPriceRegularUnit = unit;
    }

    public String getPriceRegularUnit() {
        return mPriceRegularUnit;
    }

    public void setPriceCouponUnit(String unit) {
        mPriceCouponUnit = unit;
    }

    public String getPriceCouponUnit() {
        return mPriceCouponUnit;
    }

    public void setCntCoupon(int cntCoupon) {
        mCntCoupon = cntCoupon;
    }

    public int getCntCoupon() {
        return mCntCoupon;
    }

    public void setCntCouponRemaining(int cntCouponRemaining) {
        mCntCouponRemaining = cntCouponRemaining;
    }

    public int getCntCouponRemaining() {
        return mCntCouponRemaining;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setTelNo(String telNo) {
        mTelNo = telNo;
    }

    public String getTelNo() {
        return mTelNo;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setShopInfo(String shopInfo) {
        mShopInfo = shopInfo;
    }

    public String getShopInfo() {
        return mShopInfo;
    }

    public void setShopUrl(String shopUrl) {
        mShopUrl = shopUrl;
    }

    public String getShopUrl() {
        return mShopUrl;
    }

    public void setCatchCopy(String catchCopy) {
        mCatchCopy = catchCopy;
    }

    public String getCatchCopy() {
        return mCatchCopy;
    }

    public void setImageUser(String imageUser) {
        mImageUser = imageUser;
    }

    public String getImageUser() {
        return mImageUser;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through getImagePost; passing null leaves the field null.
     */
    public void setImagePost(ArrayList<String> imagePost) {
        mImagePost = imagePost;
    }

    /**
     * Returns the stored list itself, so a caller that edits it changes this object's images.
     */
    public ArrayList<String> getImagePost() {
        return mImagePost;
    }

    /**
     * This method and the three after it follow the same assign-and-return pattern, written on one
     * line each.
     */
    public  void setShopId(int shopId) { mShopId = shopId; }

    public int getShopId() { return mShopId; }

    public void setObsessiveness(String obsessiveness) { mObsessiveness = obsessiveness; }

    public String getObsessiveness() { return mObsessiveness; }

}
