/*
 * Holds one coupon row's data as plain mutable fields, with a getter and a setter per field and no
 * validation or conversion. ShopCouponAdapter reads it when binding a row: the image list, shop
 * and goods names, rating, comment count, price parts, posted end date, and the advertise and
 * article-type flags. Fields keep Java defaults until set, so numbers start at 0 and the strings
 * and image list start at null.
 */
package jp.zalvano.kumatoku.main;

import java.util.ArrayList;

public class ShopCouponListInfo {
	private int                 mCouponId;                // ID
	/**
	 * Only the first entry is displayed; null and an empty list both make the adapter show its
	 * loading image.
	 */
	private ArrayList<String>   mCouponImage;         // クーポン添付画像
	/**
	 * Read as a flag: the adapter shows the promotion frame and icon only when this is exactly 1,
	 * so the default 0 hides them.
	 */
	private int                 mAdvertise;               // 広告枠
	/**
	 * Same rule as mAdvertise: 1 shows the premium icon, and any other value, including the
	 * default 0, hides it.
	 */
	private int                 mArticleType;             // プレミアム枠
	private int                 mIsBookmark;              // ブックマーク
	private String				mShopName;			// 商店名
	private String				mGoodsName;		    // 商品名
	/**
	 * A value above 0 shows the rating bar and its number; 0, the default, hides both.
	 */
	private float				mRatingCoupon;			// 平均評価
	private int					mCountBookmark;			// ブックマーク数
	/**
	 * Displayed with 件 appended, so 5 becomes 5件.
	 */
	private int					mCountComment;			// コメント数
	
	/**
	 * Prices and units are strings so they can be joined verbatim into the price label; no
	 * arithmetic is done on them.
	 */
	private String				mRegularPrice;		// 通常価格（金額）
	private String				mRegularPriceUnit;		// 通常価格（単位）
	private String				mCouponPrice;		// クーポン価格（金額）
	private String				mCouponPriceUnit;			// クーポン価格（単位）
	/**
	 * Kept as the raw string; it is only reformatted by SNSDateUtils when a row is bound.
	 */
	private String				mPostedEndDate;		// 掲載期間
	private int				mExpirationFlag;		// 期限切れ判断
	

	/*-----------------------------------------------------------------------------*
	 * クーポンID
	 *-----------------------------------------------------------------------------*/
	public void setCouponId(int couponId) {
		this.mCouponId = couponId;
	}
	
	public int getCouponId() {
		return this.mCouponId;
	}
	
	
	/*-----------------------------------------------------------------------------*
	 * クーポン添付画像
	 *-----------------------------------------------------------------------------*/
	public void setCouponImage(ArrayList<String> imageArray) {
		// Stores the caller's list itself, not a copy, so later changes to that list show up the
		// next time the row is bound.
		this.mCouponImage = imageArray;
	}
	
	public ArrayList<String> getCouponImage() {
		return this.mCouponImage;
	}
	
	/*-----------------------------------------------------------------------------*
	 * 広告枠フラグ
	 *-----------------------------------------------------------------------------*/
	public void setAdvertise(int advertise) {
		this.mAdvertise = advertise;
	}
	
	public int getAdvertise() {
		return this.mAdvertise;
	}
	
	/*-----------------------------------------------------------------------------*
	 * プレミアム枠フラグ
	 *-----------------------------------------------------------------------------*/
	public void setArticleType(int articleType) {
		mArticleType = articleType;
	}
	
	public int getArticleType() {
		return mArticleType;
	}
	
	
	/*-----------------------------------------------------------------------------*
	 * ブックマークをしているか
	 *-----------------------------------------------------------------------------*/
	public void setIsBookmark(int isBookmark) {
		this.mIsBookmark = isBookmark;
	}
	
	public int getIsBookmark() {
		return this.mIsBookmark;
	}
	
	
	/*-----------------------------------------------------------------------------*
	 * 商店名
	 *-----------------------------------------------------------------------------*/
	public void setShopName(String shopName) {
		this.mShopName = shopName;
	}
	
	public String getShopName() {
		return this.mShopName;
	}
	
	
	
	/*-----------------------------------------------------------------------------*
	 * 商品名
	 *-----------------------------------------------------------------------------*/
	public void setGoodsName(String goodsName) {
		this.mGoodsName = goodsName;
	}
	
	public String getGoodsName() {
		return this.mGoodsName;
	}
	
	
	/*-----------------------------------------------------------------------------*
	 * クーポンの平均評価点数
	 *-----------------------------------------------------------------------------*/
	public void setRatingCoupon(float ratingCoupon) {
		// Any float is accepted here; the range check happens only in the adapter, which treats 0
		// and below as no rating.
		this.mRatingCoupon = ratingCoupon;
	}
	
	public float getRatingCoupon() {
		return this.mRatingCoupon;
	}
	
	
	/*-----------------------------------------------------------------------------*
	 * ブックマーク数
	 *-----------------------------------------------------------------------------*/
	public void setCountBookmark(int countBookmark) {
		// Stored as given; the adapter hides the bookmark count on every row regardless of this
		// value.
		this.mCountBookmark = countBookmark;
	}
	
	public int getCountBookmark() {
		return this.mCountBookmark;
	}
	
	
	/*-----------------------------------------------------------------------------*
	 * 掲示板のコメント数
	 *-----------------------------------------------------------------------------*/
	public void setCountComment(int countComment) {
		this.mCountComment = countComment;
	}
	
	public int getCountComment() {
		return this.mCountComment;
	}
	
	
	/*-----------------------------------------------------------------------------*
	 * 通常価格（金額）
	 *-----------------------------------------------------------------------------*/
	public void setRegularPrice(String regularPrice) {
		this.mRegularPrice = regularPrice;
	}
	
	public String getRegularPrice() {
		return mRegularPrice;
	}
	
	/*-----------------------------------------------------------------------------*
	 * 通常価格（単位）
	 *-----------------------------------------------------------------------------*/
	public void setRegularPriceUnit(String regularPriceUnit) {
		mRegularPriceUnit = regularPriceUnit;
	}
	
	public String getRegularPriceUnit() {
		return mRegularPriceUnit;
	}
	
	/*-----------------------------------------------------------------------------*
	 * クーポン価格（金額）
	 *-----------------------------------------------------------------------------*/
	public void setCouponPrice(String couponPrice) {
		mCouponPrice = couponPrice;
	}
	
	public String getCouponPrice() {
		return mCouponPrice;
	}
	
	/*-----------------------------------------------------------------------------*
	 * クーポン価格（単位）
	 *-----------------------------------------------------------------------------*/
	public void setCouponPriceUnit(String couponPriceUnit) {
		mCouponPriceUnit = couponPriceUnit;
	}
	
	public String getCouponPriceUnit() {
		return mCouponPriceUnit;
	}
	
	
	/*-----------------------------------------------------------------------------*
	 * 掲載期間
	 *-----------------------------------------------------------------------------*/
	public void setPostedEndDate(String postedEndDate) {
		mPostedEndDate = postedEndDate;
	}
	
	public String getPostedEndDate() {
		return mPostedEndDate;
	}
	
	
	/*-----------------------------------------------------------------------------*
	 * 期限切れフラグ
	 *-----------------------------------------------------------------------------*/
	public void setExpirationFlag(int expirationFlag) {
		mExpirationFlag = expirationFlag;
	}
	
	public int getExpirationFlag() {
		return mExpirationFlag;
	}
	
}
