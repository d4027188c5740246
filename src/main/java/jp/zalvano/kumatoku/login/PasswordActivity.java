/*
 * Lets the user request a reissued password for a user code they enter. getPassword checks the
 * code, then posts it to the server on a worker thread. On success it stores the returned password
 * in mPassword and shows a completion dialog on the UI thread. onComplete then closes that dialog
 * and hands the user code and password back to the calling activity as its result. mPassword and
 * alertDialog are the state these steps share, so the expected order is getPassword, then the
 * dialog, then onComplete.
 */
package jp.zalvano.kumatoku.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;

import org.json.JSONObject;

public class PasswordActivity extends CustomActionBarActivity {

    private static String TAG = PasswordActivity.class.getSimpleName();

    private String strUserCode;
    /**
     * Written only by the worker thread when the server reports success. It is read later by the
     * dialog and by onComplete, and it stays null if onComplete runs before any success.
     */
    private String mPassword;
    /**
     * Comes from the "ActionBarColor" extra, falling back to the current skin color. It tints both
     * the action bar and the dialog header.
     */
    private int mThemeColor;
    /**
     * Kept so onComplete can dismiss the dialog. It is null until the first successful reissue.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
        //カスタムアクションバーの作成
        super.onCreate(savedInstanceState, R.layout.activity_password, mThemeColor, "パスワード再発行", BUTTON_NONE, BUTTON_NONE);
    }

    //パスワード再発行をサーバーへ要求する
    public void getPassword() {
        // Logs a method name read from the current thread's stack trace, as an entry trace.
        Log.d(TAG, Thread.currentThread().getStackTrace()[2]
                .getMethodName());

        //入力されたユーザコードを取得
        String userCode = ((EditText) findViewById(R.id.editUserCode)).getText().toString();
        //入力のチェックを行う
        String strMessage = CheckInput.checkUserCode(userCode);
        // checkUserCode returns null for valid input and a message otherwise. On a message, no
        // request is sent.
        if (strMessage != null) {
            CustomAlertDialog.errorDialog(this, "入力チェックエラー", strMessage);
            return;
        }

        // Declared final so the anonymous Runnable below can capture it.
        final Map<String, String> params = new HashMap<>();
        params.put("user_code"
                , userCode);

        final PasswordActivity context = this;

        //サーバーへの接続
        Thread getPass = new Thread(new Runnable() {
            @Override
            public void run() {
                //URLの接続
                HttpURLConnection http = null;
                // Every failure path ends in the catch block: a non-200 HTTP status, an empty
                // "result", a server error code, or an I/O or JSON error.
                try {
                    URL url = ConnectionManager
                            .getAPIURL("api/secured/saihakkou");
                    http = (HttpURLConnection) url.openConnection();
                    http.setRequestMethod("POST");
                    http.setRequestProperty("Accept", "application/json");
                    //パラメータを渡す
                    http = ConnectionManager.setParams(http, params);
                    http.connect();
                    Integer result = http.getResponseCode();
                    if (result == 200) {
                        JSONObject json = ConnectionManager.getInputStreamToJSON(http
                                .getInputStream());

                        JSONObject resultJson = json
                                .getJSONObject("result");
                        // An empty "result" object is treated the same as a failed connection.
                        if (resultJson.length() > 0) {
                            int resultCode = resultJson
                                    .getInt("result_code");
                            // result_code is the server's own status inside the body, separate
                            // from the HTTP code checked above.
                            if (resultCode == 200) {
                                // The password is read from the top-level JSON, not from the
                                // "result" object.
                                mPassword = json.getString("password");
                                // The dialog builds views, so it is posted to the UI thread rather
                                // than shown from this worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        saiDialogCompleteChangeModelPassword();
                                    }
                                });
                            } else {
                                // The server's "err" text becomes the exception message, which the
                                // catch block shows to the user.
                                String err = resultJson.getString("err");
                                throw new Exception(err);
                            }
                        } else {
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }
                    } else {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(context,
                            getString(R.string.err_title__common),
                            e.getMessage());
                } finally {
                    // Runs on success and failure alike. http is still null if the exception came
                    // before openConnection returned.
                    if (http != null) {
                        http.disconnect();
                    }
                }
            }
        });
        getPass.start();
    }

    /**
     * Click handler taking a View parameter; it only delegates to getPassword.
     */
    public void givePassword(View view) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2]
                .getMethodName());
        getPassword();
    }

    public void saiDialogCompleteChangeModelPassword() {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2]
                .getMethodName());
        //カスタムビューの設定
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.custom_dialog_complete_change_model_password,
                null);
        RelativeLayout relHead = (RelativeLayout) layout.findViewById(R.id.areaHead);
        relHead.setBackgroundColor(mThemeColor);
        TextView txtPassword = (TextView) layout.findViewById(R.id.txtChangeModelPassword);
        txtPassword.setText(mPassword);
        TextView txtUserCode = (TextView) layout.findViewById(R.id.txtUserCode);
        txtUserCode.setText(((EditText) findViewById(R.id.editUserCode)).getText().toString());
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(layout);
        // Because the dialog is not cancelable, it can only be closed through onComplete.
        dialog.setCancelable(false);
        alertDialog = dialog.create();
        alertDialog.show();
    }

    public void onComplete(View view) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2]
                .getMethodName());
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        // The user code is read from the field again at this point, not taken from the value that
        // was sent.
        String userCode = ((EditText) findViewById(R.id.editUserCode)).getText().toString();
        Intent data = new Intent();
        data.putExtra("USER_CODE", userCode);
        data.putExtra("PASSWORD", mPassword);
        // The caller receives the extras "USER_CODE" and "PASSWORD"; PASSWORD is whatever
        // mPassword holds at this moment.
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
