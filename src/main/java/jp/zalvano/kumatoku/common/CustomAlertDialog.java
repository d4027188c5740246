/*
 * Shows simple OK-only alert dialogs and keeps the last one created in a static field, so
 * isShowingAlertDialog can tell whether it is still on screen. errorDialog posts its work to the
 * UI thread and so can be called from other threads, but its context must be an Activity because
 * of the cast. centerDialog builds and shows on the caller's thread, so it belongs on the UI
 * thread, and then centres the message text. Each call replaces the stored dialog, so the check
 * only reflects the most recent one.
 */
package jp.zalvano.kumatoku.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 独自ダイアログ<br>
 *
 */
public class CustomAlertDialog {

    private static AlertDialog alertDialog;

    /**
     * タイトル・メッセージを設定するエラーメッセージ
     * @param context (Activity)Activity
     * @param title   (String)エラータイトル
     * @param message   (String)エラーメッセージ
     */
    public static void errorDialog(final Context context, final String title, final String message) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(title);
                builder.setMessage(message);

                // The handler is empty; the positive button's default behaviour still dismisses
                // the dialog.
                builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                builder.setCancelable(true);
                // 変数AlertDialogに生成したAlertDialogを代入
                alertDialog = builder.create();
                // ダイアログの表示
                alertDialog.show();
            }
        });
    }

    public static void centerDialog(Context context, String message) {
        // ダイアログの生成
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        // The message TextView exists only once the dialog is shown, which is why gravity is set
        // after show().
        alertDialog = builder.show();
        // デフォルトで設定されたStyleのメッセージ部分を取得
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /***
     * アラートダイアログ表示判定
     * @return　表示している：true,表示していない：false
     */
    public static boolean isShowingAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return true;
        }
        return false;
    }
}
