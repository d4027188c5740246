/*
 * Shows the terms-of-use and privacy-policy text, loaded from the API host into a WebView, with
 * the buttons tinted in a theme color taken from the launching intent. The intent's FromSetting
 * flag decides which single button is visible. The agree button opens the disclaimer screen, while
 * the back button only closes this screen, and both close it with a fade transition.
 */
package jp.zalvano.kumatoku.termsofuse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.beginning.AppStartActivity;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.disclaimer.DisclaimerActivity;

/**
 * 利用規約画面アクティビティクラス
 */
public class TermsOfUseActivity extends CustomActionBarActivity {
    private static String TAG = AppStartActivity.class.getSimpleName();
    private int themeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses the "ActionBarColor" extra, falling back to the current skin color when absent;
        // kept in a field so setButtonVisible can tint the buttons with it.
        themeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
        super.onCreate(savedInstanceState, R.layout.activity_terms_of_use, themeColor, "利用規約・プライバシーポリシー", BUTTON_NONE, BUTTON_NONE);

        WebView webView = (WebView)findViewById(R.id.webViewTermsOfUse);
        webView.setWebViewClient(new WebViewClient());  // ページ遷移をWebView内で完結させるための処理。
        webView.setHorizontalScrollBarEnabled(false);  // 水平スクロールバー無効
        // Passing true also clears the disk cache, so the policy text is fetched again instead of
        // showing a stale copy.
        webView.clearCache(true);
        // The path is appended directly, so API_DOMAIN must end with a slash.
        webView.loadUrl(GlobalDefines.API_DOMAIN + "uploads/company/2x/privacy_policy.txt");

        setButtonVisible();

    }

    /**
     * ボタンの表示・非表示を切り替える
     */
    private void setButtonVisible(){
        // A missing extra counts as false, so the agree button is shown by default.
        boolean isFromSetting = getIntent().getBooleanExtra("FromSetting",false);
        Button agreeButton = (Button)findViewById(R.id.btnAgreeTermsOfUse);
        agreeButton.setBackgroundColor(themeColor);
        Button backButton = (Button)findViewById(R.id.btnBackTermsOfUse);
        backButton.setBackgroundColor(themeColor);

        if(isFromSetting) {
            // 設定画面から推移の場合

            agreeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);

        } else {
            // 通常の遷移の場合

            agreeButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

        }

    }

    public void onAgreeTermsOfUse(View v)
    {
        startActivity(new Intent(this, DisclaimerActivity.class));
        // Finishing here removes this screen from the back stack, so going back from the
        // disclaimer does not return to it.
        this.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void onBackTermsOfUse(View v)
    {
        this.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
