/*
 * Shows disclaimer text, loaded from the API domain into a WebView, with one of two buttons chosen
 * by the "FromSetting" intent extra. When the extra is false, only the agree button shows; tapping
 * it opens the area choice screen with NEW_DEVICE set to true and closes this screen. When it is
 * true, only the back button shows, and it just closes the screen. Both exits use a fade
 * transition.
 */
package jp.zalvano.kumatoku.disclaimer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.beginning.AppStartActivity;
import jp.zalvano.kumatoku.beginning.ChoiceAreaActivity;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;

public class DisclaimerActivity extends CustomActionBarActivity
{
    private static String TAG = AppStartActivity.class.getSimpleName();
    /** アクションバーの色 */
    private int themeColor;
    private boolean isFromSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because the base class takes this color for the action bar;
        // it falls back to the current skin color when no "ActionBarColor" extra is given.
        themeColor =
            getIntent().getIntExtra("ActionBarColor",
                                    SkinManager.getSharedManager().getSkinColor());
        isFromSetting =
            getIntent().getBooleanExtra("FromSetting", false);
        super.onCreate(savedInstanceState,R.layout.activity_disclaimer,
                       themeColor,"免責事項",BUTTON_NONE,BUTTON_NONE);

        WebView wv = (WebView)findViewById(R.id.webViewDisclaimer);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        wv.setWebViewClient(new WebViewClient());
        wv.setHorizontalScrollBarEnabled(false);
        wv.loadUrl(GlobalDefines.API_DOMAIN + "uploads/company/2x/escape_clause.txt");
        // Must run after super.onCreate, which sets the layout that findViewById searches.
        setButtonVisible();
    }

    private void setButtonVisible() {
        Button btnAgree =(Button)findViewById(R.id.btnAgreeDisclaimer);
        // The agree button always uses the skin color, while the back button follows the passed
        // theme color.
        btnAgree.setBackgroundColor(SkinManager.getSharedManager().getSkinColor());
        Button btnBack = (Button)findViewById(R.id.btnBackDisclaimer);
        btnBack.setBackgroundColor(themeColor);
        // Exactly one button is visible: back when opened from settings, agree otherwise.
        if (isFromSetting) {
            btnAgree.setVisibility(View.GONE);
            btnBack.setVisibility(View.VISIBLE);
        }
        else {
            btnAgree.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.GONE);
        }
    }

    public  void onAgreeDisclaimer(View v) {
        Intent intent =
            new Intent(DisclaimerActivity.this,ChoiceAreaActivity.class);
        intent.putExtra("NEW_DEVICE",true);
        startActivity(intent);
        // Finishing removes the disclaimer from the back stack, so pressing back on the next
        // screen does not return here.
        finish();
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    public void onBackDisclaimer(View v) {
        finish();
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }
}
