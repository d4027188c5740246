/*
 * Offers two ways to get a coupon: becoming a monthly member, which opens
 * MonthlyDescriptionActivity, or exchanging 500 points after a yes/no confirmation, which opens
 * CouponActivity. Each button handler logs a method name from the current stack trace at debug
 * level, and the back button simply finishes the activity.
 */
package jp.zalvano.kumatoku.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.MonthlyDescriptionActivity;
import jp.zalvano.kumatoku.common.fragment.CommonDialogFragment;

public class CouponGetActivity extends AppCompatActivity {

    private final static String TAG = CouponGetActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, Thread.currentThread().getStackTrace()[1].getMethodName());

        setContentView(R.layout.activity_coupon_get);
    }

    public void onBecomeMemberButton(View view) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[1].getMethodName());

        // 月額登録説明へ
        Intent intent = new Intent(CouponGetActivity.this, MonthlyDescriptionActivity.class);
        // This screen stays under the membership explanation, so going back returns here.
        startActivity(intent);
    }

    public void onUsePointButton(View view) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[1].getMethodName());

        // 選択肢のダイアログ
        CommonDialogFragment dialog = new CommonDialogFragment();
        // The title is empty and the setters chain on the fragment; "Yes" starts CouponActivity
        // while this screen stays in the back stack, and "No" only dismisses the dialog.
        dialog
            .setTitle("")
            .setMessage("クーポンと500ポイントを引き換えますか?")
            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(CouponGetActivity.this, CouponActivity.class);
                    startActivity(intent);
                }
            }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                }
            });
        // Shown through the framework fragment manager with an empty tag.
        dialog.show(getFragmentManager(), "");
    }

    /**
     * 画面遷移
     * @param view 戻るボタン
     */
    public void onBackButton(View view) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[1].getMethodName());
        finish();
    }

}
