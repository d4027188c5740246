/*
 * Shows a description page for the monthly plan, with a buy button tinted in the theme color.
 * onMonthlyBuy creates a PostAPI, registers this activity for its general, success and failure
 * callbacks, and calls getMaintenance. On success the user is sent straight to the top screen; on
 * failure an error dialog appears whose OK button does the same.
 */
package jp.zalvano.kumatoku.accounting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.util.Purchase;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.SkinManager;

public class MonthlyDescriptionActivity extends PurchaseActivity {

    private static final String TAG = MonthlyDescriptionActivity.class.getSimpleName();

    private Button mBtnMonthlyBuy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String title = getResources().getString(R.string.monthly_description_title);

        // Logs, under TAG, a method name read from the current thread's stack trace.
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

        // The same color fallback as the coin shop: the ActionBarColor extra, else the skin color,
        // which is also reused below for the button.
        int mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
        super.onCreate(savedInstanceState, R.layout.activity_monthly_description, mThemeColor, title, BUTTON_BACK, BUTTON_NONE);

        getIntent().getBooleanExtra("FromSetting", false);

        mBtnMonthlyBuy = (Button) findViewById(R.id.btnMonthlyBuy);
        mBtnMonthlyBuy.setBackgroundColor(mThemeColor);
    }

    public void onMonthlyBuy(View view) {
        mPostAPI = new PostAPI();
        // Uses setCallbacks and getMaintenance rather than the Kinggaku variants the coin shop
        // uses.
        mPostAPI.setCallbacks(this);
        mPostAPI.setPurchaseSuccessCallbacks(this);
        mPostAPI.setPurchaseFailureCallbacks(this);
        PostAPI.getMaintenance(this);
    }

    /** 購入成功 **/
    @Override
    public void callbackPurchaseSuccessMethod() {
        // The base success handler is not called here; the user goes straight to the top screen.
        goToTopView();
    }

    /** 購入失敗 */
    @Override
    public void callbackPurchaseFailureMethod(int errorCode, Purchase purchase) {
        super.callbackPurchaseFailureMethod(errorCode, purchase);

        // The same error dialog as the coin shop: OK goes to the top screen, while cancelling with
        // back only closes it.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("エラー");
        builder.setMessage("課金情報の更新に失敗しました"); //エラーメッセージの表示
        builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goToTopView();
            }
        });
        builder.setCancelable(true);
        // Called on the request's worker thread, so the dialog is shown on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                builder.create().show();
            }
        });
    }
}
