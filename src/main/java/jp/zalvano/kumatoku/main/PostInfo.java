/*
 * Holds one post's display data as plain fields on top of the ArticleInfo base, which supplies the
 * profile image, body text, nickname, creation time, age and gender. An instance is built one of
 * two ways. It can be built empty by the no-argument constructor and then filled with setters. It
 * can also be built from an Android Bundle, whose string keys are read one by one into both this
 * class's fields and the inherited ones. After construction the getters and setters only read and
 * write fields, with no checks or conversions.
 */
package jp.zalvano.kumatoku.main;

import android.os.Bundle;

import java.util.ArrayList;

import jp.zalvano.kumatoku.common.ArticleInfo;

/**
 * 投稿情報のデータオブジェクトクラス
 */
public class PostInfo extends ArticleInfo {

	private int mMainCategory;					// メインカテゴリー
	private int mCountBookmark;					// ブックマーク数
	private int mCountComment;					// コメント数
	/**
	 * The list is kept by reference, so the setter, the getter and the Bundle constructor all
	 * share one list object with the caller; changing that list elsewhere changes what this object
	 * returns.
	 */
	private ArrayList<String> mContentImageURLStringList;	// 投稿内画像のURL配列
	private String mTitle;						// 投稿タイトル
	/**
	 * The Bundle constructor does not read this field, so after that constructor it stays null
	 * until setDate is called.
	 */
	private String mDate;						// 投稿積算時間
	private double mLatitude;					// 緯度
	private double mLongitude;					// 経度
	/**
	 * Both coupon bounds are kept as strings, not numbers; nothing here parses or compares them,
	 * so turning them into times is left to the caller.
	 */
	private String mCouponFromDateInMillisString;	// クーポンの有効範囲：開始日時 (ミリ秒)
	private String mCouponToDateInMillisString;	// クーポンの有効範囲：終了日時 (ミリ秒)
	/**
	 * This yes/no field is a boolean, while most others here are ints; the Bundle constructor does
	 * not set it, so it is false unless setIsPromotion is called.
	 */
	private boolean mIsPromotion;				// 現在クーポン実施中かどうか

	/**
	 * Also not read from the Bundle, so it is 0 after the Bundle constructor until setAdvertise is
	 * called.
	 */
	private int mAdvertise;						// Advertise
	private int mUserId;						// 掲載ユーザID
	private int mPostId;						// 投稿ID
	private int mIsBookmark;					// ブックマークしているかどうか
	private String mPeriodDate;					// 有効期限
	private int mArticleType;					// 記事タイプ
	private int mDeleteFlag;					// 削除フラグ
	private String mGoodsName;					// 商品（サービス）名
	private String mRegularPrice;				// 通常価格
	private String mRegularPriceUnit;			// 通常価格の単位
	private String mCouponPrice;				// クーポン価格
	private String mCouponPriceUnit;			// クーポン価格の単位
	private String mApplicationCatchCopy;		// 募集内容のキャッチコピー
	private String mApplicationContents;		// 募集内容の説明
	private int mIsAlreadyApplication;			// 既に応募したかどうか
	private String mIndoorViewUrl;				// 店内ビューURL
	private int mIsRemainingCoupon;				// クーポン残り枚数ありかどうか
	private float mRatingCoupon;				// クーポンの評価
	private String mCommentId;					// コメントID
	/**
	 * Independent of mPeriodDate despite the matching label: one is an int, the other a string,
	 * and setting one never changes the other.
	 */
	private int mExpiration;					// 有効期限
	private String mAreaName;					// エリア名

	/**
	 * コンストラクタ
	 */
	public PostInfo() {
		// The base constructor runs first, then every field of this class is set explicitly to
		// zero, null or false, which is the same state Java's defaults would give.
		super();
		mMainCategory = 0;
		mCountBookmark = 0;
		mCountComment = 0;
		mContentImageURLStringList = null;
		mTitle = null;
		mDate = null;
		mLatitude = 0.0;
		mLongitude = 0.0;
		mCouponFromDateInMillisString = null;
		mCouponToDateInMillisString = null;
		mIsPromotion = false;
		mAdvertise = 0; 
		mUserId = 0;
		mPostId = 0;
		mIsBookmark = 0;
		mPeriodDate = null;
		mArticleType = 0;
		mDeleteFlag = 0;
		mGoodsName = null;
		mRegularPrice = null;
		mRegularPriceUnit = null;
		mCouponPrice = null;
		mCouponPriceUnit = null;
		mApplicationCatchCopy = null;
		mApplicationContents = null;
		mIsAlreadyApplication = 0;
		mIndoorViewUrl = null;
		mIsRemainingCoupon = 0;
		mRatingCoupon = 0;
		mCommentId = null;
		mExpiration = 0;
		mAreaName = null;
	}

	/**
	 * コンストラクタ (Bundleから各値を読み込む)
	 */
	public PostInfo(Bundle args) {
		// args must not be null, since the first getInt would then throw NullPointerException. For
		// an absent key, Bundle returns 0, 0.0, 0f or null by type, so a partly filled Bundle
		// yields a partly empty object rather than an error.
		super();
		this.mMainCategory = args.getInt("MainCategory");
		this.mCountBookmark = args.getInt("CountBookmark");
		this.mCountComment = args.getInt("CountComment");
		// The key is "ContentImageList", not the field name. Every key string here must match
		// exactly, case included, the one the sending code used with putXxx.
		this.mContentImageURLStringList = args.getStringArrayList("ContentImageList");
		// This line and the ones for Contents, NickName, CreatedTime, Age and Gender write
		// inherited ArticleInfo fields directly instead of calling the base setters.
		this.mProfileImageURLString = args.getString("ProfileImage");
		this.mTitle = args.getString("Title");
		this.mContents = args.getString("Contents");
		this.mNickName = args.getString("NickName");
		this.mCreatedDateInMillisString = args.getString("CreatedTime");
		this.mCouponFromDateInMillisString = args.getString("CouponFromTime");
		this.mCouponToDateInMillisString = args.getString("CouponToTime");
		this.mLatitude = args.getDouble("Latitude");
		this.mLongitude = args.getDouble("Longitude");
		this.mUserId = args.getInt("UserId");
		this.mPostId = args.getInt("PostId");
		// Several keys start with a lowercase letter, such as "isBookmark", "ratingCoupon" and
		// "areaName"; a sender writing "IsBookmark" would leave this field at 0.
		this.mIsBookmark = args.getInt("isBookmark");
		this.mPeriodDate = args.getString("PeriodDate");
		this.mArticleType = args.getInt("ArticleType");
		this.mDeleteFlag = args.getInt("DeleteFlag");
		this.mGoodsName = args.getString("GoodsName");
		this.mRegularPrice = args.getString("RegularPrice");
		this.mRegularPriceUnit = args.getString("RegularPriceUnit");
		this.mCouponPrice = args.getString("CouponPrice");
		this.mCouponPriceUnit = args.getString("CouponPriceUnit");
		this.mApplicationCatchCopy = args.getString("ApplicationCatchCopy");
		this.mApplicationContents = args.getString("ApplicationContents");
		this.mAge = args.getInt("Age");
		this.mIsAlreadyApplication = args.getInt("isAlreadyApplication");
		this.mIndoorViewUrl = args.getString("IndoorViewUrl");
		this.mGender = args.getInt("Gender");
		this.mIsRemainingCoupon = args.getInt("isRemainingCoupon");
		// Read with getFloat, so the sender must store a float; if another type is stored under
		// this key, Bundle returns the default 0f instead.
		this.mRatingCoupon = args.getFloat("ratingCoupon");
		this.mCommentId = args.getString("commentId");
		this.mExpiration = args.getInt("expiration");
		this.mAreaName = args.getString("areaName");
	}

	/**
	 * メインカテゴリーを設定する
	 *
	 * @param mainCategory : メインカテゴリー
	 */
	public void setMainCategory(int mainCategory) {
		this.mMainCategory = mainCategory;
	}

	/**
	 * メインカテゴリーを返す
	 *
	 * @return メインカテゴリー
	 */
	public int getMainCategory() {
		return this.mMainCategory;
	}

	/**
	 * ブックマーク数を設定する
	 *
	 * @param countBookmark : ブックマーク数
	 */
	public void setCountBookmark(int countBookmark) {
		this.mCountBookmark = countBookmark;
	}

	/**
	 * ブックマーク数を返す
	 *
	 * @return ブックマーク数
	 */
	public int getCountBookmark() {
		return this.mCountBookmark;
	}

	/**
	 * コメント数を設定する
	 *
	 * @param countComment : コメント数
	 */
	public void setCountComment(int countComment) {
		this.mCountComment = countComment;
	}

	/**
	 * コメント数を返す
	 *
	 * @return コメント数
	 */
	public int getCountComment() {
		return this.mCountComment;
	}

	/**
	 * 投稿内画像のURL配列を設定する
	 *
	 * @param contentImageList : 投稿内画像のURL配列
	 */
	public void setContentImageURLStringList(ArrayList<String> contentImageList) {
		// Stores the given list itself without copying; passing null makes
		// getContentImageURLStringList return null.
		this.mContentImageURLStringList = contentImageList;
	}

	/**
	 * 投稿内画像のURL配列を返す
	 *
	 * @return 投稿内画像のURL配列
	 */
	public  ArrayList<String> getContentImageURLStringList() {
		return this.mContentImageURLStringList;
	}

	/**
	 * 投稿タイトルを設定する
	 *
	 * @param title : 投稿タイトル
	 */
	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * 投稿タイトルを返す
	 *
	 * @return 投稿タイトル
	 */
	public String getTitle() {
		return this.mTitle;
	}

	/**
	 * 投稿積算時間を設定する
	 *
	 * @param date : 投稿積算時間
	 */
	public void setDate(String date) {
		this.mDate = date;
	}

	/**
	 * 投稿積算時間を返す
	 *
	 * @return 投稿積算時間
	 */
	public String getDate() {
		return this.mDate;
	}

	/**
	 * 掲載緯度を設定する
	 *
	 * @param latitude : 緯度
	 */
	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	/**
	 * 掲載緯度を返す
	 *
	 * @return 緯度
	 */
	public double getLatitude() {
		return this.mLatitude;
	}

	/**
	 * 掲載経度を設定する
	 *
	 * @param longitude : 経度
	 */
	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}

	/**
	 * 掲載経度を返す
	 *
	 * @return 経度
	 */
	public double getLongitude() {
		return this.mLongitude;
	}

	public void setCouponFromDateInMillisString(String couponFromDateInMillisString) {
		this.mCouponFromDateInMillisString = couponFromDateInMillisString;
	}

	public String getCouponFromDateInMillisString() {
		return this.mCouponFromDateInMillisString;
	}

	public void setCouponToDateInMillisString(String couponToDateInMillisString) {
		this.mCouponToDateInMillisString = couponToDateInMillisString;
	}

	public String getCouponToDateInMillisString() {
		return this.mCouponToDateInMillisString;
	}

	/**
	 * This and the following overrides only delegate to ArticleInfo and add no behavior, so any
	 * change to how these values are stored belongs in the base class.
	 */
	@Override
	public void setProfileImageURLString(String profileImageURLString) {
		super.setProfileImageURLString(profileImageURLString);
	}

	@Override
	public String getProfileImageURLString() {
		return super.getProfileImageURLString();
	}

	@Override
	public void setContents(String contents) {
		super.setContents(contents);
	}

	@Override
	public String getContents() {
		return super.getContents();
	}

	@Override
	public void setNickName(String nickname) {
		super.setNickName(nickname);
	}

	@Override
	public String getNickName() {
		return super.getNickName();
	}

	@Override
	public void setCreatedDateInMillisString(String data) {
		super.setCreatedDateInMillisString(data);
	}

	@Override
	public String getCreatedDateInMillisString() {
		return super.getCreatedDateInMillisString();
	}

	/**
	 * キャンペーン実行の記事かどうかを設定する
	 */
	public void setIsPromotion(boolean isPromotion) {
		// The only place mIsPromotion changes after construction; neither constructor sets it to
		// true.
		this.mIsPromotion = isPromotion;
	}

	/**
	 * キャンペーン実行の記事かどうかを返す
	 */
	public boolean getIsPromotion() {
		return this.mIsPromotion;
	}

	/**
	 * The only way to give mAdvertise a non-zero value, since neither constructor does.
	 */
	public void setAdvertise(int advertise) {
		this.mAdvertise = advertise;
	}

	public int getAdvertise() {
		return this.mAdvertise;
	}

	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	public int getUserId() {
		return this.mUserId;
	}

	public void setPostId(int postId) {
		this.mPostId = postId;
	}

	public int getPostId() {
		return this.mPostId;
	}

	/**
	 * The bookmark state is an int stored exactly as given, with no range check; whatever encoding
	 * the caller uses comes back unchanged from getIsBookmark.
	 */
	public void setIsBookmark(int isBookmark) {
		this.mIsBookmark = isBookmark;
	}

	public int getIsBookmark() {
		return this.mIsBookmark;
	}

	public void setPeriodDate(String periodDate) {
		this.mPeriodDate = periodDate;
	}

	public String getPeriodDate() {
		return this.mPeriodDate;
	}

	public void setArticleType(int articelType) {
		this.mArticleType = articelType;
	}

	public int getArticleType() {
		return this.mArticleType;
	}

	/**
	 * The delete flag is stored as given; nothing in this class filters or hides a post based on
	 * it.
	 */
	public void setDeleteFlag(int deleteFlag) {
		this.mDeleteFlag = deleteFlag;
	}

	public int getDeleteFlag() {
		return this.mDeleteFlag;
	}

	public void setGoodsName(String goodsName) {
		this.mGoodsName = goodsName;
	}

	public String getGoodsName() {
		return this.mGoodsName;
	}

	/**
	 * Prices are strings with a separate unit string each, so no arithmetic or formatting happens
	 * here; the regular and coupon pairs are set independently.
	 */
	public void setRegularPrice(String regularPrice) {
		this.mRegularPrice = regularPrice;
	}

	public String getRegularPrice() {
		return this.mRegularPrice;
	}

	public void setRegularPriceUnit(String regularPriceUnit) {
		this.mRegularPriceUnit = regularPriceUnit;
	}

	public String getRegularPriceUnit() {
		return this.mRegularPriceUnit;
	}

	public void setCouponPrice(String couponPrice) {
		this.mCouponPrice = couponPrice;
	}

	public String getCouponPrice() {
		return this.mCouponPrice;
	}

	public void setCouponPriceUnit(String couponPriceUnit) {
		this.mCouponPriceUnit = couponPriceUnit;
	}

	public String getCouponPriceUnit() {
		return this.mCouponPriceUnit;
	}

	public void setApplicationCatchCopy(String applicationCatchCopy) {
		this.mApplicationCatchCopy = applicationCatchCopy;
	}

	public String getApplicationCatchCopy() {
		return this.mApplicationCatchCopy;
	}

	public void setApplicationContents(String applicationContents) {
		this.mApplicationContents = applicationContents;
	}

	public String getApplicationContents() {
		return this.mApplicationContents;
	}

	/**
	 * Another int flag stored unchecked, like mIsBookmark and mIsRemainingCoupon.
	 */
	public void setIsAlreadyApplication(int isAlreadyApplication) {
		this.mIsAlreadyApplication = isAlreadyApplication;
	}

	public int getIsAlreadyApplication() {
		return this.mIsAlreadyApplication;
	}

	public void setIndoorViewUrl(String indoorViewUrl) {
		this.mIndoorViewUrl = indoorViewUrl;
	}

	public String getIndoorViewUrl() {
		return this.mIndoorViewUrl;
	}

	public void setIsRemainingCoupon(int isRemainingCoupon) {
		this.mIsRemainingCoupon = isRemainingCoupon;
	}

	public int getIsRemainingCoupon() {
		return this.mIsRemainingCoupon;
	}

	/**
	 * Stored as given with no range limit on the rating.
	 */
	public void setRatingCoupon(float ratingCoupon) {
		this.mRatingCoupon = ratingCoupon;
	}

	public float getRatingCoupon() {
		return this.mRatingCoupon;
	}

	public void setCommentId(String commentId) {
		this.mCommentId = commentId;
	}

	public String getCommentId() {
		return this.mCommentId;
	}

	/**
	 * Changing the expiration here does not update mPeriodDate or the coupon date strings.
	 */
	public void setExpiration(int expiration) {
		this.mExpiration = expiration;
	}

	public int getExpiration() {
		return this.mExpiration;
	}

	/**
	 * The Bundle constructor fills this from the key "areaName"; this setter overwrites that
	 * value.
	 */
	public void setAreaName(String areaName) {
		this.mAreaName = areaName;
	}

	public String getAreaName() {
		return this.mAreaName;
	}
}
