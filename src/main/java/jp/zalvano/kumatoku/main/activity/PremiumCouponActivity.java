/*
 * Shows the premium coupon screen themed with the Q&A skin color and a main-menu button. It then
 * sends one Google Analytics screen-view event labelled with the user's id and role.
 */
package jp.zalvano.kumatoku.main.activity;

import android.os.Bundle;

import jp.zalvano.kumatoku.GoogleAnalytics.GAManager;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.manager.FuncManager;

/**
 * プレミアムクーポン 画面
 */
public class PremiumCouponActivity extends CustomActionBarActivity {
    // テーマカラー
    private int themeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // スキンカラー
        themeColor = SkinManager.getSharedManager().getQASkinColor();
        super.onCreate(savedInstanceState, R.layout.activity_premium_coupon, themeColor, "くまもトクーポン", BUTTON_MAIN, BUTTON_NONE);
        // GoogleAnalytics送信
        sendGoogleAnalytics();
    }

    private void sendGoogleAnalytics() {
        UserInfo userInfo = FuncManager.getUserInfo(this);
        int userId = userInfo.getUserId();
        // ROLE取得
        int userRole = userInfo.getUserRole();
        GAManager gaManager = new GAManager(this);
        // The label is built from the user id and role, with the two other arguments fixed at 0.
        gaManager.trackerSend("プレミアムクーポン画面", "画面表示", GAManager.getGALabel(0, userId, userRole, 0));
    }
}
