/*
 * Shows the detail screen for one bargain post and runs the flow for using its coupon. The
 * PostInfo passed in the launching intent supplies the title, images, bookmark state and location.
 * onCreate starts a background fetch of the full detail. setBargainData turns that JSON into the
 * shared mBargain field on the UI thread, and setObject then fills the views from mBargain and
 * postInfo. The get-coupon button registers this activity as the PostAPI callback, and
 * callbackMethod then runs expiry, age, role and coin checks before a confirmation dialog opens
 * CouponActivity for a result. Leaving through transitionBack copies the post's latest bookmark,
 * comment, rating and coupon state into static fields of PostListPageFragment.
 */
package jp.zalvano.kumatoku.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.zalvano.kumatoku.GoogleAnalytics.GAManager;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.CoinShopActivity;
import jp.zalvano.kumatoku.accounting.PurchaseUtils;
import jp.zalvano.kumatoku.accounting.util.Purchase;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.LSSharedPreferences;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.SNSDateUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.db.Dao;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.couponSearch.SearchResultLocationMapActivity;
import jp.zalvano.kumatoku.main.ImgPagerAdapter;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.PostListPageFragment;
import jp.zalvano.kumatoku.main.data.intent.MissionInfo;
import jp.zalvano.kumatoku.main.data.json.Bargain;
import jp.zalvano.kumatoku.main.data.json.UserProfile;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.EventLinkManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.map.SNSMapActivity;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PostAPI.MyClassCallbacks so that callbackMethod, defined below, can start the coupon
 * eligibility checks once the request begun in onGetCoupon reports back.
 */
public class GoodValueDetailActivity extends CustomActionBarActivity implements PostAPI.MyClassCallbacks {
    private static final String TAG = GoodValueDetailActivity.class.getSimpleName();
    /**
     * Request code for CoinShopActivity. A RESULT_OK under this code clears the stored purchase
     * info and runs checkPremiumCouponAvailable again.
     */
    protected final int INTENT_COIN_SHOP = 0;
    /**
     * Request code for CouponActivity. A RESULT_OK carrying isUseCoupon true lowers the remaining
     * coupon count by one and redraws the stamps.
     */
    protected final int INTENT_COUPON = 1;
    private Context mContext;
    /**
     * Post summary from the launching intent. Its bookmark, comment count, rating and
     * remaining-coupon fields are changed here and handed back to the list in transitionBack.
     */
    private PostInfo postInfo;
    /**
     * Detail built by setBargainData. It stays null until the fetch has finished and been parsed,
     * so the handlers that read it depend on that load having completed.
     */
    private Bargain mBargain;
    private int themeColor;
    private ProgressDialog waitDialog;
    private PostAPI mPostAPI;
    /**
     * Caller tag taken from the From extra. Only the value SearchResultLocationMap makes
     * onBookmark report bookmark changes back to the map search screen.
     */
    private String callFrom;
    /**
     * Row index from the DataIndex extra, or -1 when the extra is absent. It is passed unchanged
     * to SearchResultLocationMapActivity with each bookmark change.
     */
    private int dataIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate because the base class takes the action bar
        // title from postInfo's nickname.
        postInfo = (PostInfo) getIntent().getSerializableExtra("PostInfo");
        callFrom = getIntent().getStringExtra("From");
        dataIndex = getIntent().getIntExtra("DataIndex", -1);

        // The skin color is read once and reused for the action bar, the header background in
        // setObject and the coin shop's ActionBarColor extra.
        themeColor = SkinManager.getSharedManager().getSkinColor();

        // The base class inflates the detail layout with the theme color and the post nickname,
        // passing BUTTON_BACK and BUTTON_NONE for the action bar buttons.
        super.onCreate(savedInstanceState, R.layout.activity_good_value_detail,
                themeColor, postInfo.getNickName(), BUTTON_BACK, BUTTON_NONE);

        //おすすめ情報詳細を取得
        getCouponDetail();

        // GoogleAnalyticsSend
        UserInfo useInfo = FuncManager.getUserInfo(this);
        // The analytics label for this screen view is built from the logged-in user's id and role
        // and the post id, with the same first argument 1 used by the coupon-use events below.
        int myUserId = useInfo.getUserId();
        int myUserRole = useInfo.getUserRole();
        int articleId = postInfo.getPostId();
        GAManager gaManager = new GAManager(GoodValueDetailActivity.this);
        gaManager.trackerSend("お得情報詳細画面", "画面表示", GAManager.getGALabel(1, myUserId, myUserRole, articleId));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the spinner that onMap shows before starting the map screen, so it is gone
        // when the user returns. Setting the field to null lets later onStop calls skip it.
        if(waitDialog != null){
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including returns from screens launched here, so the comment count
        // and rating are fetched again each time the screen becomes visible.
        getRatingCommentCnt();
    }

    /**
     * おすすめ情報詳細を取得
     */
    private void getCouponDetail() {
        // The request sends the post id and the post's own user id, both as decimal strings built
        // by concatenating with an empty string.
        final Map<String, String> params = new HashMap<>();
        params.put("post_id", postInfo.getPostId() + "");
        params.put("user_id", postInfo.getUserId() + "");

        // The activity is captured here so the error dialog raised inside the worker thread has a
        // context to attach to.
        final Context context = this;

        // The HTTP request blocks, so it runs on a new thread. Only the parsing and view update
        // are posted back to the UI thread.
        new Thread(new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL urlObj = ConnectionManager.getAPIURL("api/display/bargain");
                    con = (HttpURLConnection) urlObj.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");
                    // setParams writes the form parameters, and its return value replaces con so
                    // the later connect and read use the connection it hands back.
                    con = ConnectionManager.setParams(con, params);

                    con.connect();
                    Integer statusCode = con.getResponseCode();

                    // Any HTTP status other than 200 becomes an exception carrying the generic
                    // connection-failure message, which the catch block shows in an error dialog.
                    if (statusCode != 200) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    final JSONObject response = ConnectionManager.getInputStreamToJSON(con.getInputStream());

                    // The payload must hold a non-empty result object whose result_code is 200.
                    // For example, result_code 500 with err "x" throws an exception whose message
                    // "x" is what the user sees, and an empty result object counts as a connection
                    // failure.
                    JSONObject resultObject = response.getJSONObject("result");
                    if (0 < resultObject.length()) {
                        // 通信成功のコード : result_code=200
                        int resutlCode = resultObject.getInt("result_code");
                        if (resutlCode != 200) {
                            // エラーメッセージをダイアログで表示
                            String errMsg = resultObject.getString("err");
                            throw new Exception(errMsg);
                        }
                    } else {
                        // 空の場合を考慮して「通信失敗」とみなすエラーを発生させる
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    // オブジェクトの内容をセット
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // View updates must happen on the UI thread, so the whole parse and
                            // display step runs inside this runnable, with response captured as a
                            // final local.
                            setBargainData(response);
                        }
                    });
                } catch (Exception e) {
                    // Network, status, result-code and JSON failures all end here. The dialog
                    // shows the exception message, and setBargainData never runs, so the views
                    // keep their layout defaults.
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(
                            context,
                            getString(R.string.err_title__common),
                            e.getMessage()
                    );
                } finally {
                    // The connection is released whether or not the request succeeded. It is null
                    // only when building the URL or opening the connection failed before the
                    // assignment.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * おすすめ情報詳細セット
     */
    private void setBargainData(JSONObject response) {
        // Builds a new Bargain one field at a time. org.json's getString throws JSONException for
        // a missing key, so one absent key stops the parse before mBargain is assigned.
        Bargain bargain = new Bargain();

        try {
            // Numeric fields arrive as strings and go through Integer.parseInt. A non-numeric
            // value throws NumberFormatException, which passes out of this method rather than into
            // the JSONException catch.
            String id = response.getString("id");
            if (id != null && !id.isEmpty()) {
                bargain.setId(Integer.parseInt(id));
            }

            String category = response.getString("category");
            if (category != null && !category.isEmpty()) {
                bargain.setCategory(Integer.parseInt(category));
            }

            String nickName = response.getString("nickname");
            if (nickName != null && !nickName.isEmpty()) {
                bargain.setNickname(nickName);
            }

            // A timestamp in yyyy-MM-dd HH:mm:ss form is parsed in the device's default time zone
            // and stored as "/Date(" + epoch milliseconds + ")/".
            String date = response.getString("date");
            if (date != null && !date.isEmpty()) {
                //取得値をDate型に変換
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    Date changeDate = sdf.parse(date);
                    bargain.setDate("/Date(" + changeDate.getTime() + ")/");
                } catch (ParseException e) {
                    // An unparseable date is replaced by a fixed timestamp in the same /Date(...)/
                    // form, so the field is never left holding the raw server text.
                    bargain.setDate("/Date(1406841597000)/");
                }
            }

            String goods = response.getString("goods");
            if (goods != null && !goods.isEmpty()) {
                bargain.setGoods(goods);
            }

            // Unlike most fields, the prices skip the emptiness test, so an empty string is stored
            // as is and later shown as an empty price.
            String priceRegular = response.getString("price_regular");
            if (priceRegular != null) {
                bargain.setPriceRegular(priceRegular);
            }

            String priceCoupon = response.getString("price_coupon");
            if (priceCoupon != null) {
                bargain.setPriceCoupon(priceCoupon);
            }

            // coupon_period is split on commas and only its second element is kept, as the value
            // shown as the limit date. For example, "A,B" keeps B, and a value without a comma
            // leaves the period unset.
            String couponPeriod = response.getString("coupon_period");
            if (couponPeriod != null && !couponPeriod.isEmpty()) {
                String[] couponPeriodArray = couponPeriod.split(",");
                //取得値をDate型に変換
                try {
                    if (couponPeriodArray.length > 1) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        Date changeDate = sdf.parse(couponPeriodArray[1]);
                        bargain.setCouponPeriod("/Date(" + changeDate.getTime() + ")/");
                    }
                } catch (ParseException e) {
                    // A parse failure of the second element stores the same fixed fallback
                    // timestamp used for date.
                    bargain.setCouponPeriod("/Date(1406841597000)/");
                }
            }

            String requirement = response.getString("requirement");
            if (requirement != null && !requirement.isEmpty()) {
                bargain.setRequirement(requirement);
            }

            // The four requirement_type values become the reservation, time, weekday and limit
            // flags. In setObject, any nonzero value lights its icon and keeps the condition row
            // visible.
            String requirementTypeYoyaku = response.getString("requirement_type_1");
            if (requirementTypeYoyaku != null && !requirementTypeYoyaku.isEmpty()) {
                bargain.setRequirementTypeYoyaku(Integer.parseInt(requirementTypeYoyaku));
            }

            String requirementTypeTime = response.getString("requirement_type_2");
            if (requirementTypeTime != null && !requirementTypeTime.isEmpty()) {
                bargain.setRequirementTypeTime(Integer.parseInt(requirementTypeTime));
            }

            String requirementTypeWeekDay = response.getString("requirement_type_3");
            if (requirementTypeWeekDay != null && !requirementTypeWeekDay.isEmpty()) {
                bargain.setRequirementTypeWeekDay(Integer.parseInt(requirementTypeWeekDay));
            }

            String requirementTypeLimit = response.getString("requirement_type_4");
            if (requirementTypeLimit != null && !requirementTypeLimit.isEmpty()) {
                bargain.setRequirementTypeLimit(Integer.parseInt(requirementTypeLimit));
            }

            // Units are compared with the literal text "null" because org.json's getString returns
            // that text for a JSON null. Skipping it keeps a "null" suffix from appearing after
            // the price.
            String priceRegularUnit = response.getString("price_regular_unit");
            if (priceRegularUnit != null && !priceRegularUnit.equals("null")) {
                bargain.setPriceRegularUnit(priceRegularUnit);
            }

            String priceCouponUnit = response.getString("price_coupon_unit");
            if (priceCouponUnit != null && !priceCouponUnit.equals("null")) {
                bargain.setPriceCouponUnit(priceCouponUnit);
            }

            // The total and remaining coupon counts are both kept. setUseStamp draws one stamp per
            // used coupon from their difference, and onActivityResult lowers the remaining count
            // after use.
            String cntCoupon = response.getString("cnt_coupon");
            if (cntCoupon != null && !cntCoupon.isEmpty()) {
                bargain.setCntCoupon(Integer.parseInt(cntCoupon));
            }

            String cntCouponRemaining = response.getString("cnt_coupon_remaining");
            if (cntCouponRemaining != null && !cntCouponRemaining.isEmpty()) {
                bargain.setCntCouponRemaining(Integer.parseInt(cntCouponRemaining));
            }

            String text = response.getString("text");
            if (text != null && !text.isEmpty()) {
                bargain.setText(text);
            }

            String telNo = response.getString("tel_no");
            if (telNo != null && !telNo.isEmpty()) {
                bargain.setTelNo(telNo);
            }

            String address = response.getString("address");
            if (address != null && !address.isEmpty()) {
                bargain.setAddress(address);
            }

            String shopInfo = response.getString("shop_info");
            if (shopInfo != null && !shopInfo.isEmpty()) {
                bargain.setShopInfo(shopInfo);
            }

            String shopUrl = response.getString("shop_url");
            // The shop URL and, below, the user image also reject the literal "null" text, because
            // both could otherwise be shown or loaded as that word.
            if (shopUrl != null && !shopUrl.isEmpty() && !shopUrl.equals("null")) {
                bargain.setShopUrl(shopUrl);
            }

            String catchCopy = response.getString("catch_copy");
            if (catchCopy != null && !catchCopy.isEmpty()) {
                bargain.setCatchCopy(catchCopy);
            }

            String imageUser = response.getString("image_user");
            if (imageUser != null && !imageUser.isEmpty() && !imageUser.equals("null")) {
                bargain.setImageUser(imageUser);
            }

            String shopId = response.getString("shop_id");
            if (shopId != null && !shopId.isEmpty()) {
                bargain.setShopId(Integer.parseInt(shopId));
            }

            // 熱意点
            String obsessiveness = response.getString("obsessiveness");
            // Stored with no filtering at all. setObject decides whether to show the obsessiveness
            // area only by whether this string is empty.
            bargain.setObsessiveness(obsessiveness);

            // Assigned only after every key was read, so a failed parse leaves the earlier value
            // in place and setObject is not called.
            mBargain = bargain;

            // setObject reads mBargain throughout, so it has to run after the assignment above.
            setObject();
        } catch (JSONException e) {
            // A missing key ends here. The error is only printed, no dialog is shown, and the
            // screen keeps its unfilled layout.
            e.printStackTrace();
        }
    }

    /**
     * 画面にオブジェクトをセット
     */
    private void setObject() {
        // ActionBar
        RelativeLayout layoutHeader = (RelativeLayout) findViewById(R.id.layoutHeader);
        // The header is tinted with the same skin color that the base class received in onCreate.
        layoutHeader.setBackgroundColor(themeColor);

        // キャッチコピー
        TextView txtCatchCopy = (TextView) findViewById(R.id.txtCatchCopy);
        txtCatchCopy.setText(mBargain.getCatchCopy());

        // プレミアムバッジ
        ImageView imgPremium = (ImageView) findViewById(R.id.imgPremium);
        // Article type 1 shows the premium badge. checkPremiumCoupon also sends type 1 down the
        // coin-based path and type 2 down the plain use-count path.
        if (postInfo.getArticleType() == 1) {
            imgPremium.setVisibility(View.VISIBLE);
        } else {
            imgPremium.setVisibility(View.GONE);
        }

        // Bookmark
        ImageButton btnBookmark = (ImageButton) findViewById(R.id.btnBookmark);
        // Bookmark state 0 shows the off icon and any other value the on icon, which is the same
        // rule onBookmark toggles with.
        if (postInfo.getIsBookmark() == 0) {
            btnBookmark.setBackgroundResource(R.drawable.btn_bookmark_off);
        } else {
            btnBookmark.setBackgroundResource(R.drawable.btn_bookmark_on);
        }

        // お勧め情報写真
        ViewPager imgViewPagerOkuni = (ViewPager) findViewById(R.id.imgViewPagerGoodValue);

        // The images come from postInfo, not from the detail response. With an empty list the
        // pager gets no adapter and the circle indicator is never bound.
        ArrayList<String> contentImageURLStrings = postInfo.getContentImageURLStringList();
        if (!contentImageURLStrings.isEmpty()) {
            imgViewPagerOkuni.setAdapter(new ImgPagerAdapter(this, contentImageURLStrings, false));

            CircleIndicator indicator = (CircleIndicator)findViewById(R.id.circleIndicator);
            indicator.setViewPager(imgViewPagerOkuni);
        }

        // 商品名
        TextView txtProductName = (TextView) findViewById(R.id.txtProductName);
        txtProductName.setText(mBargain.getGoods());

        // 通常価格
        TextView txtRegularPrice = (TextView) findViewById(R.id.txtRegularPrice);
        // The unit is appended only when it is present and non-empty. For example, price "1000"
        // with unit "円" shows "1000円", and without a unit only "1000" is shown.
        if (mBargain.getPriceRegularUnit() != null && !mBargain.getPriceRegularUnit().equals("")) {
            txtRegularPrice.setText(mBargain.getPriceRegular() + mBargain.getPriceRegularUnit());
        } else {
            txtRegularPrice.setText(mBargain.getPriceRegular());
        }

        // クーポン価格
        TextView txtCouponPrice = (TextView) findViewById(R.id.txtCouponPrice);
        if (mBargain.getPriceCouponUnit() != null && !mBargain.getPriceCouponUnit().equals("")) {
            txtCouponPrice.setText(mBargain.getPriceCoupon() + mBargain.getPriceCouponUnit());
        } else {
            txtCouponPrice.setText(mBargain.getPriceCoupon());
        }

        // ご利用期限
        TextView txtLimitDate = (TextView) findViewById(R.id.txtLimitDate);
        // The /Date(millis)/ string built in setBargainData is formatted by SNSDateUtils, and the
        // suffix まで is added after it.
        String couponPeriod = SNSDateUtils.convertedStringDateYYYYMd(mBargain.getCouponPeriod()) + "まで";
        txtLimitDate.setText(couponPeriod);

        // クーポンスタンプのバック
        int couponStampsId;
        // The stamp-sheet background matches the coupon total. Totals of 3 and 2 have their own
        // drawables, and any other total, including 0 or more than 3, uses the one-slot sheet.
        if (mBargain.getCntCoupon() == 3) {
            couponStampsId = R.drawable.available_count3;
        } else if (mBargain.getCntCoupon() == 2) {
            couponStampsId = R.drawable.available_count2;
        } else {
            couponStampsId = R.drawable.available_count1;
        }
        FrameLayout layoutStampSheet = (FrameLayout) findViewById(R.id.layoutStampSheet);
        layoutStampSheet.setBackgroundResource(couponStampsId);

        // 利用済みスタンプ
        setUseStamp();

        // Set when any of the four condition flags is nonzero. If all four are 0, the whole
        // usage-condition row is hidden.
        boolean isExistsConditions = false;
        // 予約
        ImageView imgYoyaku = (ImageView) findViewById(R.id.imgYoyaku);
        // A value of 0 picks the grey drawable and any other value the colored one. The same
        // pattern repeats for the time, weekday and limit icons.
        if (mBargain.getRequirementTypeYoyaku() == 0) {
            imgYoyaku.setBackgroundResource(R.drawable.g_yoyaku);
        } else {
            imgYoyaku.setBackgroundResource(R.drawable.yoyaku);
            isExistsConditions = true;
        }

        // 時間
        ImageView imgTime = (ImageView) findViewById(R.id.imgTime);
        if (mBargain.getRequirementTypeTime() == 0) {
            imgTime.setBackgroundResource(R.drawable.g_time);
        } else {
            imgTime.setBackgroundResource(R.drawable.time);
            isExistsConditions = true;
        }

        // 限定
        ImageView imgGentei = (ImageView) findViewById(R.id.imgGentei);
        if (mBargain.getRequirementTypeWeekDay() == 0) {
            imgGentei.setBackgroundResource(R.drawable.g_gentei);
        } else {
            imgGentei.setBackgroundResource(R.drawable.gentei);
            isExistsConditions = true;
        }

        // 数量
        ImageView imgGentei2 = (ImageView) findViewById(R.id.imgGentei2);
        if (mBargain.getRequirementTypeLimit() == 0) {
            imgGentei2.setBackgroundResource(R.drawable.g_gentei2);
        } else {
            imgGentei2.setBackgroundResource(R.drawable.gentei2);
            isExistsConditions = true;
        }

        // The hidden row is the only difference between "no conditions" and "some conditions". The
        // individual icons were already set either way.
        if(!isExistsConditions) {
            LinearLayout usingConditionLayout = (LinearLayout)findViewById(R.id.usingCondition_detail);
            usingConditionLayout.setVisibility(View.GONE);
        }

        // 詳細条件
        TextView txtDetail = (TextView) findViewById(R.id.txtRequirement);
        txtDetail.setText(mBargain.getRequirement());

        // 使用上注意項目
        TextView txtContents = (TextView) findViewById(R.id.txtContents);
        txtContents.setText(mBargain.getText());

        // 店舗名
        TextView txtShopName = (TextView) findViewById(R.id.txtShopName);
        txtShopName.setText(mBargain.getNickname());

        // 住所
        TextView txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtAddress.setText(mBargain.getAddress());

        // 電話番号
        TextView txtTelNo = (TextView) findViewById(R.id.txtTelNo);
        txtTelNo.setText(mBargain.getTelNo());

        // オフィシャルサイト
        TextView txtUrl = (TextView) findViewById(R.id.txtURL);
        txtUrl.setText(mBargain.getShopUrl());

        // 店舗情報
        TextView txtShopInfo = (TextView) findViewById(R.id.txtShopInfo);
        txtShopInfo.setText(mBargain.getShopInfo());

        //地図
        ImageButton btnShareMap = (ImageButton) findViewById(R.id.btnShareMap);
        ImageButton btnMap = (ImageButton) findViewById(R.id.btnMap);
        // A location of exactly 0,0 counts as no location. In that case the share-map button is
        // greyed and disabled and the map button is hidden. A point with only one zero coordinate
        // still counts as a location.
        if (postInfo.getLatitude() == 0 && postInfo.getLongitude() == 0) {
            btnShareMap.setBackgroundResource(R.drawable.map_gray);
            btnShareMap.setEnabled(false);
            btnShareMap.setClickable(false);
            btnMap.setVisibility(View.GONE);
        } else {
            btnShareMap.setBackgroundResource(R.drawable.map);
            btnShareMap.setEnabled(true);
            btnShareMap.setClickable(true);
            btnMap.setVisibility(View.VISIBLE);
        }

        // 評価
        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        // These values come from postInfo at first and are overwritten when getRatingCommentCnt
        // returns.
        ratingBar.setRating(postInfo.getRatingCoupon());
        // 評価数
        TextView txtRatingCount = (TextView) findViewById(R.id.txtRatingCount);
        // The count is shown in parentheses, for example 7 becomes "(7)". getRatingCommentCnt
        // writes the same format later.
        String strComment = "(" + postInfo.getCountComment() + ")";
        txtRatingCount.setText(strComment);

        // 屋内ビュー
        ImageButton btnView = (ImageButton) findViewById(R.id.btnIndoorView);
        // The indoor-view button is enabled only for a non-null, non-empty URL. onIndoorView
        // relies on this, since it parses the URL without its own check.
        if (postInfo.getIndoorViewUrl() == null || postInfo.getIndoorViewUrl().isEmpty()) {
            btnView.setBackgroundResource(R.drawable.view_gray);
            btnView.setEnabled(false);
            btnView.setClickable(false);
        } else {
            btnView.setBackgroundResource(R.drawable.view);
            btnView.setEnabled(true);
            btnView.setClickable(true);
        }

        // 熱意点
        TextView txtObsessiveness = (TextView) findViewById(R.id.txtObsessiveness);
        LinearLayout areaObsessiveness = (LinearLayout) findViewById(R.id.areaObsessiveness);
        // The obsessiveness area is shown only when the stored text is non-empty. Otherwise the
        // whole area is removed from the layout.
        if (!mBargain.getObsessiveness().isEmpty()) {
            txtObsessiveness.setText(mBargain.getObsessiveness().toString());
            areaObsessiveness.setVisibility(View.VISIBLE);
        } else {
            areaObsessiveness.setVisibility(View.GONE);
        }
    }

    /**
     * 電話ボタン押下
     */
    public void onTel(View view) {
        // A missing or empty number returns without opening the dialer.
        if (mBargain.getTelNo() == null || mBargain.getTelNo().equals("")) return;

        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does not
        // place the call.
        Uri uri = Uri.parse("tel:" + mBargain.getTelNo());
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(intent);
    }

    /**
     * 地図ボタン押下
     */
    public void onMap(View view) {
        // The spinner stays up while the map screen starts, and onStop dismisses it once this
        // activity is no longer visible.
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage("表示中...");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();
        Intent intent = new Intent(this, SNSMapActivity.class);
        //渡す値を設定する
        intent.putExtra("NickName", mBargain.getNickname());
        intent.putExtra("Latitude", postInfo.getLatitude());
        intent.putExtra("Longitude", postInfo.getLongitude());

        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * 共有ボタン押下
     */
    public void onShare(View view) {
        Intent intent = new Intent();
        // ACTION_SEND with text/plain lets the user choose any app that accepts plain text.
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // The prices are read back from the on-screen TextViews, so the shared text carries the
        // same unit-suffixed strings that setObject displayed.
        TextView txtRegularPrice = (TextView) findViewById(R.id.txtRegularPrice);
        TextView txtCouponPrice = (TextView) findViewById(R.id.txtCouponPrice);

        StringBuilder message = new StringBuilder();
        //お勧めタイトル
        message.append("メニュー名：" + mBargain.getGoods());
        message.append("\n");

        //通常価格⇒クーポン価格
        message.append("価格：" + txtRegularPrice.getText().toString() + " ⇒ " + txtCouponPrice.getText().toString());
        message.append("\n");

        //店名
        message.append("店名：" + mBargain.getNickname());
        message.append("\n");

        //住所
        message.append("住所：" + mBargain.getAddress());
        message.append("\n");

        //電話番号
        message.append("電話番号：" + mBargain.getTelNo());

        message.append("\n");
        message.append("\n");
        // The map block appends a maps query built from the post coordinates. For example, 35.0
        // and 139.0 become q=35.0,139.0, and it is added even when both coordinates are 0.
        message.append("MAP");
        message.append("\n");

        //マップ
        message.append("https://maps.google.com/maps?q=" + postInfo.getLatitude() + "," + postInfo.getLongitude());
        message.append("\n");

        //Play
        message.append("無料で楽しめるクーポンアプリ『もっトク』");
        message.append("\n");
        message.append("https://play.google.com/store/apps/details?id=jp.zalvano.kumatoku");

        // The builder is converted to a String once, after every line has been appended.
        intent.putExtra(Intent.EXTRA_TEXT, new String(message));

        startActivity(intent);
    }

    /**
     * 屋内ビュー
     */
    public void onIndoorView(View view) {
        // The intent is restricted to the maps app package, so only that app is offered for the
        // indoor-view URL.
        Uri uri = Uri.parse(postInfo.getIndoorViewUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }

    /**
     * お気に入りボタン押下
     */
    public void onBookmark(View view) {
        //ブックマークの送信
        PostAPI.postBookmarkInfo(
                this,
                FuncManager.getUserInfo(this).getUserId(),
                postInfo.getPostId(),
                postInfo.getIsBookmark(),
                postInfo.getArticleType()
        );

        //ブックマークを押したときの画像変更処理
        ImageButton btnBookmark = (ImageButton) findViewById(R.id.btnBookmark);
        // postBookmarkInfo received the state from before the toggle. The flag, icon and count
        // then flip locally without waiting for a reply, for example state 0 with count 4 becomes
        // state 1 with count 5.
        if (postInfo.getIsBookmark() == 0) {
            // Reports the favorite tap with true when adding and false when removing.
            EventLinkManager.tapFavorite_couponDetail(true);

            postInfo.setIsBookmark(1);
            btnBookmark.setBackgroundResource(R.drawable.btn_bookmark_on);
            postInfo.setCountBookmark(postInfo.getCountBookmark() + 1);

            //ミッション中ならミッション発生
            String MISSION_START_FLAG = PreferencesUtils.loadString(this, "MISSION_START_FLAG", "00000");
            // Mission progress is kept in preferences as five-character flag strings, and both
            // default to 00000 when nothing is stored.
            String MISSION_FLAG = PreferencesUtils.loadString(this, "MISSION_FLAG", "00000");

            // Only a start flag of 11000 together with a progress flag of 10000 advances progress
            // to 11000 and reports the mission. The new flag is saved before the request, so a
            // failed request does not restore the old value.
            if (MISSION_START_FLAG.equals("11000") && MISSION_FLAG.equals("10000")) {
                PreferencesUtils.saveString(this, "MISSION_FLAG", "11000");
                SNSUtil.sendMission(this, new SNSUtil.MissionListener() {
                    @Override
                    public void onSuccess(MissionInfo missionInfo) {
                        // Logs a method name taken from the current thread's stack trace at index
                        // 2.
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        // On success, the mission-clear dialog is shown over this activity with
                        // the argument 1.
                        SNSUtil.showMissionClearDialog(GoodValueDetailActivity.this, 1);
                    }

                    @Override
                    public void onFailure() {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

                        CustomAlertDialog.errorDialog(
                                GoodValueDetailActivity.this,
                                getString(R.string.err_title__common),
                                getString(R.string.err_msg__api_connection_failed)
                        );
                    }
                });
            }
        } else {
            EventLinkManager.tapFavorite_couponDetail(false);

            postInfo.setIsBookmark(0);
            btnBookmark.setBackgroundResource(R.drawable.btn_bookmark_off);
            postInfo.setCountBookmark(postInfo.getCountBookmark() - 1);
        }

        // 検索結果地図から来た場合はお気に入りの変更を通知する
        if ("SearchResultLocationMap".equals(callFrom)) {
            // Any nonzero bookmark state counts as a favorite when it is reported to the map
            // screen.
            boolean isFavortite = postInfo.getIsBookmark() != 0;
            // Passes the row index received in the intent, so the map search screen can match the
            // change to its entry.
            SearchResultLocationMapActivity.setFavortiteChanged(dataIndex, isFavortite);
        }
    }


    /**
     * コメントボタン押下
     */
    public void onComment(View view) {
        //コメント欄に移動
        Intent intent = new Intent(this, GoodValueDetailCommentActivity.class);
        // The comment screen receives the post, the loaded Bargain, and the post id, nickname and
        // expiration flag as separate extras.
        intent.putExtra("PostInfo", postInfo);
        intent.putExtra("BargainInfo", mBargain);
        intent.putExtra("couponId", postInfo.getPostId());
        intent.putExtra("title", postInfo.getNickName());
        intent.putExtra("expiration", postInfo.getExpiration());
        startActivity(intent);

        // The same fade pair is used for every screen opened from this activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * クーポン取得ボタン
     */
    public void onGetCoupon(View view) {
        //通信
        mPostAPI = new PostAPI();
        // Setting the callbacks before getMaintenance ties this activity's callbackMethod to the
        // request. mPostAPI is also reused later by checkUnsentPurchaseData for the purchase
        // updates.
        mPostAPI.setCallbacks(this);
        PostAPI.getMaintenance(this);
    }

    /**
     * 一般
     * ダイアログを表示する
     */
    private void dialogUseCoupon() {
        // Confirmation for coupons that consume only a use count. The positive button opens
        // CouponActivity with the Bargain and logs the tap, while cancel just closes the dialog.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // アラートダイアログのタイトルを設定します
        alertDialog.setTitle("クーポン利用確認");

        // アラートダイアログのメッセージを設定します
        alertDialog.setMessage("クーポン使用回数を1回消費して、クーポンを利用しますか？");

        // 利用ボタン押下
        alertDialog.setPositiveButton("利用する", new DialogInterface.OnClickListener() {
            // OKボタンをクリックしたときの処理
            public void onClick(DialogInterface dialog, int whichButton) {
                //クーポン画面に移動
                Intent intent = new Intent(GoodValueDetailActivity.this, CouponActivity.class);
                intent.putExtra("BargainInfo", mBargain);
                // Started for a result so that onActivityResult can lower the remaining count when
                // the coupon screen reports a use under INTENT_COUPON.
                startActivityForResult(intent, INTENT_COUPON);

                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                UserInfo userInfo = FuncManager.getUserInfo(GoodValueDetailActivity.this);
                int userId = userInfo.getUserId();
                int userRole = userInfo.getUserRole();
                LSSharedPreferences.getMainTabIndex();
                int articleId = postInfo.getPostId();

                GAManager gaManager = new GAManager(GoodValueDetailActivity.this);
                gaManager.trackerSend("お得情報詳細画面", "「クーポンを使う」ボタン押下", GAManager.getGALabel(1,userId,userRole,articleId));
            }
        });

        // キャンセルボタンがクリックされた時の動作
        alertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            // The empty handler lets the negative button simply close the dialog without any other
            // effect.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // Back or an outside tap closes the dialog, the same as pressing cancel.
        alertDialog.setCancelable(true);

        // アラートダイアログを表示します
        alertDialog.create().show();
    }

    /**
     * プレミア
     * クーポン利用ダイアログを表示
     */
    private void dialogUsePremiumCoupon() {
        // Same flow as dialogUseCoupon, opening the same CouponActivity with the same request code
        // and analytics event, with a message that mentions spending one coin.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // アラートダイアログのタイトルを設定します
        alertDialog.setTitle("クーポン利用確認");
        alertDialog.setMessage("コインを1枚消費して、\nクーポンを利用しますか？");

        // 利用ボタン押下
        alertDialog.setPositiveButton("利用する", new DialogInterface.OnClickListener() {
            // OKボタンをクリックしたときの処理
            public void onClick(DialogInterface dialog, int whichButton) {
                //クーポン画面に移動
                Intent intent = new Intent(GoodValueDetailActivity.this, CouponActivity.class);
                intent.putExtra("BargainInfo", mBargain);
                startActivityForResult(intent, INTENT_COUPON);

                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                UserInfo userInfo = FuncManager.getUserInfo(GoodValueDetailActivity.this);
                int userId = userInfo.getUserId();
                int userRole = userInfo.getUserRole();
                LSSharedPreferences.getMainTabIndex();
                int articleId = postInfo.getPostId();

                GAManager gaManager = new GAManager(GoodValueDetailActivity.this);
                gaManager.trackerSend("お得情報詳細画面", "「クーポンを使う」ボタン押下", GAManager.getGALabel(1,userId,userRole,articleId));
            }
        });

        // キャンセルボタンがクリックされた時の動作
        alertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alertDialog.setCancelable(true);

        // アラートダイアログを表示します
        alertDialog.create().show();
    }

    /**
     * 一般ユーザー
     * ダイアログを表示する
     */
    private void dialogGeneralUser() {
        // アラートダイアログ表示
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Shown when the user has no coins left. The purchase button opens the coin shop for a
        // result, so a successful purchase leads back into checkPremiumCouponAvailable.
        alertDialog.setMessage("プレミアムクーポンを使用するには、コインの購入が必要となります。");

        // 購入ボタンが押下された時の動作
        alertDialog.setPositiveButton("購入する", new DialogInterface.OnClickListener() {
            // OKボタンをクリックしたときの処理
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(GoodValueDetailActivity.this, CoinShopActivity.class);
                // FromSetting false and the current theme color are passed to the coin shop as
                // extras.
                intent.putExtra("FromSetting", false);
                intent.putExtra("ActionBarColor", themeColor);
                startActivityForResult(intent, INTENT_COIN_SHOP);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // キャンセルボタンがクリックされた時の動作
        alertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alertDialog.setCancelable(true);

        // アラートダイアログを表示します
        alertDialog.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result of clicking the use button
        if (requestCode == INTENT_COUPON) {
            // The intent is read only on RESULT_OK. The count drops by one only when isUseCoupon
            // is true, for example a total of 3 with 2 remaining becomes 1 remaining and two
            // stamps.
            if (resultCode == Activity.RESULT_OK) {
                // Determining whether number of coupons used by flag
                if (intent.getBooleanExtra("isUseCoupon", false)) {
                    // Decrease number of coupon available
                    mBargain.setCntCouponRemaining(mBargain.getCntCouponRemaining() - 1);

                    // 0の場合はクーポン利用済みに
                    if (mBargain.getCntCouponRemaining() == 0) {
                        // Reaching zero marks the post as having no coupons left, and
                        // transitionBack later passes that flag to the list.
                        postInfo.setIsRemainingCoupon(0);
                    }

                    // Redraws the stamps from the new used count without reloading the detail.
                    setUseStamp();
                }
            }

            // Result coin shop
        } else if (requestCode == INTENT_COIN_SHOP) {
            if (resultCode == Activity.RESULT_OK) {
                // The stored purchase info is removed, then availability is checked again with the
                // user info as it is now.
                PurchaseUtils.deletePurchaseInfo(this);
                checkPremiumCouponAvailable();
            }
        }
    }

    /**
     * back
     */
    @Override
    public void clickedButtonBack() {
        // Both the action bar back button and the hardware back key go through transitionBack, so
        // the list state is saved on either path.
        transitionBack();
    }

    /**
     * back
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed after transitionBack runs. Any other key returns false and is
        // reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            transitionBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the post's id, bookmark flag and count, comment count, application flag, rating and
     * remaining-coupon flag into static fields of PostListPageFragment before super.onBackPressed
     * closes the screen.
     */
    private void transitionBack() {
        //PostInfoのIDを記憶させる
        PostListPageFragment.mPostIdDetail = postInfo.getPostId();

        //PostInfoのブックマークの有無を記憶させる
        PostListPageFragment.mIsBookmarkDetail = postInfo.getIsBookmark();

        //PostInfoのブックマーク数を記憶させる
        PostListPageFragment.mBookmarkCountDetail = postInfo.getCountBookmark();

        //PostInfoのコメント数を記憶させる
        PostListPageFragment.mCommentCountDetail = postInfo.getCountComment();

        //PostInfoのクーポン利用済みを記憶させる
        PostListPageFragment.mIsAlreadyApplication = postInfo.getIsAlreadyApplication();

        //PostInfoの評価数を記憶させる
        PostListPageFragment.mRatingCoupon = postInfo.getRatingCoupon();

        //PostInfoのクーポン残りの有無を記憶させる
        PostListPageFragment.mIsRemainingCoupon = postInfo.getIsRemainingCoupon();

        //バーゲン詳細画面から戻る
        super.onBackPressed();
    }

    /**
     * The checks run in a fixed order and stop at the first match: expiration 1 first, then main
     * category 12 through the age check, then the premium or plain path. An expired coupon in
     * category 12 therefore shows only the expiry dialog.
     */
    @Override
    public void callbackMethod() {
        // Expiration date switching
        if (postInfo.getExpiration() == 1) {
            dialogExpiration();

        // Minor handling up to the age of 20
        } else if (postInfo.getMainCategory() == 12) {
            checkMinor();

        // 上記以外
        } else {
            checkPremiumCoupon();
        }
    }

    /**
     * 未送信（再送待ち）の課金情報があるかチェック
     */
    private void checkUnsentPurchaseData() {
        // Opens the local SQLite database by file name and asks it for a stored purchase record.
        Dao mDao = new Dao(this, "local_sns.sqlite");
        Purchase storedPurchase = mDao.selectPurchaseInfo();

        // When a stored purchase exists, it is resent through both update calls and the
        // availability check is not reached here. With no stored purchase, the check runs
        // directly.
        if (storedPurchase != null) {
            Log.i(TAG, "未送信の課金情報あり");
            mPostAPI.updatePurchaseInfo(this, storedPurchase);
            mPostAPI.updateMonthlyPurchaseInfo(this, storedPurchase);
        } else {
            checkPremiumCouponAvailable();
        }
    }

    /**
     * プレミアムクーポンの利用可能チェック
     */
    private void checkPremiumCouponAvailable() {
        // The user's coin count comes from the stored user info at the time of the tap.
        UserInfo userInfo = FuncManager.getUserInfo(this);
        int couponRemainCount = userInfo.getCouponRemainCount();

        // A zero or negative remaining count stops everything first. Roles 3, 4 and 5 then go to
        // dialogUseCoupon without needing a coin, and every other role needs a positive coin
        // count.
        if (mBargain.getCntCouponRemaining() <= 0) {
            // 利用回数が残っていない場合
            CustomAlertDialog.centerDialog(this, "使用回数が残っていません。");
        } else if (userInfo.getUserRole() == 3 ||
                userInfo.getUserRole() == 4 || userInfo.getUserRole() == 5) {
            // プレミア会員の場合
            // クーポン利用ダイアログを表示
            // コイン１枚の消費はない
            this.dialogUseCoupon();
        } else {
            // The remaining count is already positive at this point, so the branch depends on the
            // coin count alone. For example, 2 coins open the coin-use dialog and 0 coins open the
            // purchase prompt.
            if (mBargain.getCntCouponRemaining() > 0 && couponRemainCount > 0) {
                //クーポン利用ダイアログを表示
                this.dialogUsePremiumCoupon();
            } else if (couponRemainCount <= 0) {
                this.dialogGeneralUser();
            }
        }
    }

    //クーポンのスタンプを表示
    private void setUseStamp() {
        // All three stamps are hidden first, so a smaller used count never leaves extra stamps
        // visible from an earlier draw.
        ImageView imgStamp1 = (ImageView) findViewById(R.id.imgStamp1);
        ImageView imgStamp2 = (ImageView) findViewById(R.id.imgStamp2);
        ImageView imgStamp3 = (ImageView) findViewById(R.id.imgStamp3);
        imgStamp1.setVisibility(View.INVISIBLE);
        imgStamp2.setVisibility(View.INVISIBLE);
        imgStamp3.setVisibility(View.INVISIBLE);

        // Used count is the total minus the remaining count, so 3 and 1 give 2 stamps. A used
        // count of 0, a negative value or one above 3 leaves every stamp hidden.
        int userdCnt = mBargain.getCntCoupon() - mBargain.getCntCouponRemaining();

        if (userdCnt == 1) {
            imgStamp1.setVisibility(View.VISIBLE);
        } else if (userdCnt == 2) {
            imgStamp1.setVisibility(View.VISIBLE);
            imgStamp2.setVisibility(View.VISIBLE);
        } else if (userdCnt == 3) {
            imgStamp1.setVisibility(View.VISIBLE);
            imgStamp2.setVisibility(View.VISIBLE);
            imgStamp3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 評価コメントを取得
     */
    private void getRatingCommentCnt() {
        // The rating request identifies the coupon by the post id, sent as coupon_id.
        final Map<String, String> params = new HashMap<>();
        params.put("coupon_id", postInfo.getPostId() + "");

        // Uses the same pattern as getCouponDetail: a blocking POST on a worker thread, an HTTP
        // status check and a result_code check, then the UI update on the UI thread.
        new Thread(new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL urlObj = ConnectionManager.getAPIURL("api/coupon/rating");
                    con = (HttpURLConnection) urlObj.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");
                    con = ConnectionManager.setParams(con, params);

                    con.connect();
                    Integer statusCode = con.getResponseCode();

                    if (statusCode != 200) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    JSONObject response = ConnectionManager.getInputStreamToJSON(con.getInputStream());

                    JSONObject resultObject = response.getJSONObject("result");
                    if (0 < resultObject.length()) {
                        // 通信成功のコード : result_code=200
                        int resutlCode = resultObject.getInt("result_code");
                        if (resutlCode != 200) {
                            // エラーメッセージをダイアログで表示
                            String errMsg = resultObject.getString("err");
                            throw new Exception(errMsg);
                        }
                    } else {
                        // 空の場合を考慮して「通信失敗」とみなすエラーを発生させる
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    // Both values are read on the worker thread and handed to the UI runnable as
                    // final locals. A missing key throws and falls into the error dialog.
                    final int comment_cnt = response.getInt("comment_cnt");
                    final double rating_coupon = response.getDouble("rating_coupon");

                    // オブジェクトの内容をセット
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // postInfo is updated together with the views, so transitionBack
                            // reports the fresh comment count and rating.
                            postInfo.setCountComment(comment_cnt);
                            TextView txtRatingCount = (TextView) findViewById(R.id.txtRatingCount);
                            txtRatingCount.setText("(" + postInfo.getCountComment() + ")");
                            postInfo.setRatingCoupon((float) rating_coupon);
                            RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
                            ratingBar.setRating(postInfo.getRatingCoupon());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The error dialog is raised from the worker thread with the exception
                    // message, for example the server's err text.
                    CustomAlertDialog.errorDialog(
                            GoodValueDetailActivity.this,
                            getString(R.string.err_title__common),
                            e.getMessage()
                    );
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 年齢制限（20歳未満不可）
     * Determining minors and acquiring coupons
     */
    private void checkMinor() {

        // The profile is fetched asynchronously. An age value below 2 or exactly 10 shows the
        // refusal dialog, and any other value continues to checkPremiumCoupon.
        SNSUtil.getUserProfile(this, new SNSUtil.ProfileListener() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                if (userProfile.age < 2 || userProfile.age == 10) {
                    // if minor, confirm alert
                    dialogMinor();
                } else {
                    checkPremiumCoupon();
                }
            }

            // On failure nothing is shown, so the coupon flow ends without any message.
            @Override
            public void onFailure() {
                // Nothing to do
            }
        });
    }

    /**
     * 未成年ダイアログ
     */
    private void dialogMinor() {
        // A fixed refusal message. Nothing else in the flow runs after it.
        CustomAlertDialog.errorDialog(
                this,
                "クーポンを使用できません",
                "年代が未設定、又は20代未満の為、クーポンを使用できません。"
        );
    }

    /**
     * 有効期限切れダイアログ
     */
    private void dialogExpiration() {
        // Shown when postInfo's expiration flag is 1, and nothing else in the flow runs after it.
        CustomAlertDialog.errorDialog(
                this,
                "クーポンの有効期限が切れています",
                "クーポンの有効期限が切れているので、クーポンを使用できません。"
        );
    }

    /**
     * Check acquired premium coupons
     */
    private void checkPremiumCoupon() {
        // Article type 2 uses the use-count-only path, while type 1 first looks for unsent
        // purchase data before the coin check. Any other type does nothing.
        if (postInfo.getArticleType() == 2) {
            // if has remaining coupon, show confirmation dialog
            if (mBargain.getCntCouponRemaining() > 0) {
                Log.d(TAG, "checkPremiumCoupon");
                dialogUseCoupon();
            } else {
                // With no uses left, only a centered notice is shown and no dialog is offered.
                CustomAlertDialog.centerDialog(this, "クーポンの使用回数が残っておりません。");
            }

        } else if (postInfo.getArticleType() == 1) {
            // プレミアムクーポンの場合
            checkUnsentPurchaseData();
        }
    }
}
