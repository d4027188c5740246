/*
 * Shows the detail of a post whose PostInfo arrives serialized in the launching intent, and fills
 * the text, an image pager and a bookmark button from it. Article type 3 is treated as an
 * applicable coupon with a visible apply button, while other types show as PR articles without it.
 * Applying opens CouponApplicationInputActivity for a result, and onActivityResult copies the
 * returned applied flag into postInfo. Bookmark toggles and the applied flag live in that same
 * postInfo, which transitionBack copies into PostListPageFragment's static fields before leaving
 * so the list can show the new state.
 */
package jp.zalvano.kumatoku.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.zalvano.kumatoku.GoogleAnalytics.GAManager;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.main.ImgPagerAdapter;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.PostListPageFragment;
import jp.zalvano.kumatoku.manager.FuncManager;

import me.relex.circleindicator.CircleIndicator;

/**
 *  クーポン応募詳細画面
 */
public class CouponApplicationActivity extends CustomActionBarActivity {

    /**
     * Request code passed to startActivityForResult; onActivityResult acts only on this code.
     */
    protected final int INTENT_APPLICATION_INPUT = 1; // クーポン応募入力画面へ遷移

    /**
     * Kept for the screen's whole life and changed by bookmark taps and the apply result; its
     * final state is what transitionBack hands back.
     */
    private PostInfo postInfo;
    private ImageButton imbBookmark; // ブックマークボタン
    private int themeColor;

    // Google アナリティクス用
    private int mUserID;
    private int mUserRole;
    private int mPostID;
    private String mCategory;
    private GAManager mGam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 記事情報を取得
        Intent callIntent = getIntent();
        // The intent must carry a PostInfo under "PostInfo", since its nickname is needed as the
        // action bar title in the super.onCreate call below.
        postInfo = (PostInfo) callIntent.getSerializableExtra("PostInfo");

        // テーマカラーの取得
        themeColor = SkinManager.getSharedManager().getSkinColor();

        super.onCreate(savedInstanceState, R.layout.activity_coupon_applicationl, themeColor, postInfo.getNickName(), BUTTON_BACK, BUTTON_NONE);

        // オブジェクトのセット
        setObject();

        // Googleアナリティクス用
        UserInfo user = FuncManager.getUserInfo(this);
        mUserID = user.getUserId();
        mUserRole = user.getUserRole();
        mPostID = postInfo.getPostId();
        mGam = new GAManager(this);
        // Type 3 picks the coupon label for analytics and every other type picks the PR article
        // label; setObject uses the same test for the apply button.
        if(postInfo.getArticleType() == 3){
            mCategory = "応募クーポン詳細画面";
        }else{
            mCategory = "PR記事画面";
        }
        String label = GAManager.getGALabel(1, mUserID, mUserRole, mPostID);
        mGam.trackerSend(mCategory, "画面表示", label);

    }

    /**
     * オブジェクトのセット
     */
    private void setObject() {

        // 商品名
        TextView txtProductName = (TextView) findViewById(R.id.txtProductName);
        txtProductName.setText(postInfo.getGoodsName());

        // キャッチコピー
        TextView txtCatchCopy = (TextView) findViewById(R.id.txtCatchCopy);
        txtCatchCopy.setText(postInfo.getApplicationCatchCopy());

        // 詳細内容
        TextView txtContents = (TextView) findViewById(R.id.txtContents);
        txtContents.setText(postInfo.getApplicationContents());

        // 記事内容画像
        ViewPager viewPagerImg = (ViewPager) findViewById(R.id.imgViewPagerApplication);
        ArrayList<String> imgStringList = postInfo.getContentImageURLStringList();
        // With no image URLs, no adapter or indicator is attached and the pager stays empty.
        if (!imgStringList.isEmpty()) {
            viewPagerImg.setAdapter(new ImgPagerAdapter(this, imgStringList, false));
            CircleIndicator indicator = (CircleIndicator)findViewById(R.id.circleIndicator);
            indicator.setViewPager(viewPagerImg);
        }

        // 応募ボタン
        Button btnApplication = (Button) findViewById(R.id.btnApplication);
        btnApplication.setBackgroundColor(themeColor);

        // 記事種別によって、応募ボタンの表示を切り替える
        ScrollView scrollViewApplication = (ScrollView) findViewById(R.id.scrollViewApplication);
        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) scrollViewApplication.getLayoutParams();
        // For non-coupon articles the apply button is removed from the layout, and the scroll view
        // gets a bottom margin from application_bottom instead.
        if (postInfo.getArticleType() == 3) {
            btnApplication.setVisibility(View.VISIBLE);
        } else {
            btnApplication.setVisibility(View.GONE);
            lps.bottomMargin = (int) getResources().getDimension(R.dimen.application_bottom);
            scrollViewApplication.setLayoutParams(lps);
        }

        // ブックマークボタン
        imbBookmark = (ImageButton) findViewById(R.id.btnBookmark);
        // 0 means not bookmarked; any other value shows the on icon.
        int btnResource = (postInfo.getIsBookmark() == 0) ? R.drawable.btn_bookmark_off : R.drawable.btn_bookmark_on;
        imbBookmark.setBackgroundResource(btnResource);

    }

    /**
     * クーポン応募
     *
     * @param view タップしたview
     */
    public void onBtnApplication(View view) {
        // 1 means already applied, whether from the intent or from a RESULT_OK returned by the
        // input screen; in that case the input screen is not opened.
        if (postInfo.getIsAlreadyApplication() == 1) {
            // すでに応募済みのため
            CustomAlertDialog.errorDialog(this, "", "既に応募済みです。");
        } else {
            // 未応募
            Intent intent = new Intent(CouponApplicationActivity.this, CouponApplicationInputActivity.class);
            intent.putExtra("PostInfo", postInfo);
            startActivityForResult(intent, INTENT_APPLICATION_INPUT);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            // googleアナリティクス用
            String label = GAManager.getGALabel(1, mUserID, mUserRole, mPostID);
            mGam.trackerSend(mCategory, "「応募する」ボタン押下", label);
        }
    }

    /**
     * ブックマーク登録・削除
     *
     * @param view タップしたview
     */
    public void onBookmark(View view) {

        // The API receives the state from before the toggle, 0 when adding and 1 when removing;
        // the local flag, icon and count are flipped right after the call returns.
        PostAPI.postBookmarkInfo(this, postInfo.getUserId(), postInfo.getPostId(), postInfo.getIsBookmark(), postInfo.getArticleType());

        if (postInfo.getIsBookmark() == 0) {
            // ブックマーク登録
            postInfo.setIsBookmark(1);
            imbBookmark.setBackgroundResource(R.drawable.btn_bookmark_on);

            // For example, a count of 4 becomes 5 when adding; removing subtracts one the same
            // way.
            int bookmark = postInfo.getCountBookmark() + 1;
            postInfo.setCountBookmark(bookmark);

        } else {
            // ブックマーク削除
            postInfo.setIsBookmark(0);
            imbBookmark.setBackgroundResource(R.drawable.btn_bookmark_off);

            int bookmark = postInfo.getCountBookmark() - 1;
            postInfo.setCountBookmark(bookmark);

        }
    }

    @Override
    public void clickedButtonBack() {
        transitionBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both the action bar back button and the hardware back key go through transitionBack, so
        // the list always receives the updated state.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            transitionBack();
            return true;
        }
        // Other keys return false and are reported as unhandled.
        return false;
    }

    private void transitionBack() {
        // ブックマーク状態や応募状態を前画面に受け渡す
        PostListPageFragment.mPostIdDetail = postInfo.getPostId();
        PostListPageFragment.mIsBookmarkDetail = postInfo.getIsBookmark();
        PostListPageFragment.mBookmarkCountDetail = postInfo.getCountBookmark();
        PostListPageFragment.mCommentCountDetail = postInfo.getCountComment();
        PostListPageFragment.mIsAlreadyApplication = postInfo.getIsAlreadyApplication();
        PostListPageFragment.mRatingCoupon = postInfo.getRatingCoupon();
        PostListPageFragment.mIsRemainingCoupon = postInfo.getIsRemainingCoupon();
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case INTENT_APPLICATION_INPUT:
                // クーポン応募完了
                if (resultCode == RESULT_OK) {
                    // 完了したときの応募状態を受け取る
                    int isAlreadyApplication = data.getIntExtra("isAlreadyApplication", 0);
                    postInfo.setIsAlreadyApplication(isAlreadyApplication);
                }
                break;

            default:
                break;

        }
    }
}
