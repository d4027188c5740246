/*
 * ID input screen that registers a code for the current user. The send button first checks
 * connectivity, then registers this activity as a PostAPI callback and starts a maintenance
 * request. The ID is sent only from callbackMethod, which calls sendIdProcess. That method
 * validates the input and posts user_id and code to api/user/contractant on a background thread.
 * On success it opens MainActivity; each failure is raised as an exception whose message becomes
 * an error dialog.
 */
package jp.zalvano.kumatoku.idinput;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONObject;

/**
 * ID入力画面
 */
public class IdInputActivity extends CustomActionBarActivity implements
        PostAPI.MyClassCallbacks {
    /**
     * 生成時に呼び出されるメソッド
     */
    protected void onCreate(Bundle savedInstanceState) {
        String inputTitle = this.getResources().getString(R.string.id_input_title);
        // A color value, not an ID, despite the name: it comes from the "ActionBarColor" extra or
        // defaults to the skin color, and it tints both the action bar and the send button.
        int skinId  = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
        super.onCreate(savedInstanceState,R.layout.activity_id_input, skinId, inputTitle, BUTTON_BACK, BUTTON_NONE);
        Button buttonSendID = (Button) findViewById(R.id.buttonSendID);
        // スキンカラーセット
        buttonSendID.setBackgroundColor(skinId);
    }

    /**
     * 送信ボタン押下時の処理
     *
     * @param v
     */
    public void onClickSendID(View v) {
        // ネットワークの接続チェック
        if (!NetworkUtil.isConnected(this)) {
            // Cancelling this dialog closes the screen, while pressing OK leaves the user here.
            networkAlertDialog();
        } else {
            // Nothing is sent in this branch; the request itself starts only in callbackMethod.
            PostAPI pAPI = new PostAPI();
            pAPI.setCallbacks(this);
            PostAPI.getMaintenance(this);
        }
    }

    /**
     * 入力したIDの送信API通信
     */
    private void sendIdProcess() {
        EditText editTxtIdInput = (EditText) findViewById(R.id.editTxtIdInput);
        // A non-null result is an error message to show; null means the input passed.
        final String err = CheckInput.checkInputId(editTxtIdInput.getText()
                .toString());
        if (err != null) {
            CustomAlertDialog.errorDialog(this, "入力チェックエラー", err);
            return;
        }
        // 送信するパラメータ
        final HashMap<String, String> params = new HashMap<>();
        // Concatenating with "" turns the user ID into a string whatever its type.
        params.put("user_id", FuncManager.getUserInfo(this).getUserId() + "");
        params.put("code", "" + editTxtIdInput.getText().toString());

        // The activity is captured so the catch block can pass it to the error dialog from inside
        // the Runnable.
        final IdInputActivity context = this;
        // 別スレッドで通信処理開始
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    // API設定を設定し、HttpURLConnectionを取得
                    URL reqUrl = ConnectionManager.getAPIURL("api/user/contractant");
                    // 接続設定
                    urlConnection = (HttpURLConnection) reqUrl.openConnection();
                    // メソッドを指定する
                    urlConnection.setRequestMethod("POST");
                    // ヘッダをセットする
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // パラメータをセットする
                    urlConnection = ConnectionManager.setParams(urlConnection, params);
                    // 接続
                    urlConnection.connect();
                    // APIレスポンスコード
                    int status = urlConnection.getResponseCode();
                    // Any HTTP status other than 200 goes straight to the catch block with a
                    // generic connection message.
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                    // Only the "result" object of the response body is used.
                    JSONObject resultJsonObj = ConnectionManager.getInputStreamToJSON(
                            urlConnection.getInputStream()).getJSONObject("result");
                    // 結果が存在しない
                    if (resultJsonObj.length() <= 0) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                    // ステータスコードのチェック
                    if (resultJsonObj.getInt("result_code") != 200) {
                        String errMessage = resultJsonObj.getString("err");
                        throw new Exception(errMessage);
                    }
                    // Starting an activity and finishing must happen on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intentNext =
                                    new Intent(IdInputActivity.this, MainActivity.class);
                            // If MainActivity is already in the back stack, the activities above
                            // it are cleared.
                            intentNext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intentNext);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(context,
                            getString(R.string.err_title__common), e.getMessage());
                } finally {
                    // Runs after both success and failure, so the connection is released either
                    // way.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * networkAlertDialogの表示
     */
    private void networkAlertDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("ネットワークエラー");
        dialog.setMessage("ネットワークに接続されていません。\n設定を変更するか、電波の良い場所で再度お試しください。");
        // The empty listener only lets the button dismiss the dialog.
        dialog.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setCancelable(true);
        // Cancelling through the back key or an outside tap ends the activity as well.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.create().show();
    }

    @Override
    public void callbackMethod() {
        // Entry point for the actual ID submission, reached only through the PostAPI callback.
        sendIdProcess();
    }
}
