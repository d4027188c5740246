/*
 * Lets the user register a password for their account. The decision button first checks
 * connectivity, then registers this activity as a PostAPI callback and calls getMaintenance.
 * callbackMethod runs toChangeModelProcess, which validates both password fields and posts the
 * password with the nickname and user id on a worker thread. On success it updates the local
 * registered flag and shows a completion dialog on the UI thread. The dialog's OK button either
 * returns to the settings screen or moves on to ApplicationDescriptionActivity. The "FromSetting"
 * extra decides whether a back button is shown and whether the back key works. The screen also
 * holds a checkbox that shows or hides the password and a random password generator.
 */
package jp.zalvano.kumatoku.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.applicationDescription.ApplicationDescriptionActivity;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONObject;

public class ToChangeModelActivity extends CustomActionBarActivity implements PostAPI.MyClassCallbacks{

    /**
     * Set once in onCreate from the "FromSetting" extra. It controls the action bar back button
     * and the back-key handling in onKeyDown.
     */
    private boolean isFromSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //intentから色を取り出し
        int color = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
        isFromSetting = getIntent().getBooleanExtra("FromSetting", false);
        //カスタムアクションバーの作成
        if(isFromSetting){
            // The two branches differ only in whether BUTTON_BACK is shown on the left.
            super.onCreate(savedInstanceState, R.layout.activity_to_change_model,color, "パスワード登録", BUTTON_BACK, BUTTON_NONE);
        }else{
            super.onCreate(savedInstanceState, R.layout.activity_to_change_model, color, "パスワード登録", BUTTON_NONE, BUTTON_NONE);
        }

        //ボタンのカラーを設定
        Button button = (Button) findViewById(R.id.buttonToChangeModel);
        // Uses the same theme color as the action bar.
        button.setBackgroundColor(color);
        // Must come after super.onCreate, which installs the layout holding the checkbox and the
        // edit fields.
        setCheckBoxDispPassword();
    }

    //ランダムパスワード生成メソッド(指定文字数)
    private String createPassword(int passLength) {
        // The result is always exactly passLength characters long, and passLength must be at least
        // 1 because the shuffle calls nextInt(passLength). For example, with passLength 8, the
        // first loop picks one uppercase letter, one lowercase letter and one digit. The remaining
        // 5 characters are drawn from the pooled 56 characters (24 + 24 + 8). With passLength 2,
        // only the uppercase and lowercase sets contribute.
        char[] f_password = new char[passLength];
        String[] chars = new String[3];
        chars[0] = "ABCDEFGHJKLMNPQRSTUVWXYZ";
        chars[1] = "abcdefghijkmnpqrstuvwxyz";
        chars[2] = "23456789";

        try {

            // システムの乱数生成器の PRNG アルゴリズムの、SHA1 アルゴリズムによる、SecureRandom オブジェクトを取得
            SecureRandom rnd =
                    SecureRandom.getInstance("SHA1PRNG");

            // 使用する全文字種を連結して格納する変数を初期化
            String rndc = "";

            // 文字種（A-Z, a-z, 2-9）単位でループして、各文字種から1文字ずつ選ぶ
            int i = 0;
            int count = 0;
            // Bound is min(number of sets, passLength), so a short password never overruns
            // f_password.
            for (; i < (chars.length < passLength ? chars.length : passLength); i++) {
                // Null or empty sets are skipped. count only advances for sets that are used, so
                // f_password is filled with no gaps.
                if (chars[i] != null && !"".equals(chars[i])) {
                    f_password[count] = chars[i].charAt(rnd.nextInt(chars[i].length()));
                    // rndc collects only the sets that actually contributed a character, so the
                    // fill loop draws only from those.
                    rndc += chars[i];
                    count++;
                }
            }

            // 残りの文字数分を全文字種からランダムに選ぶ
            for (; count < passLength; count++) {
                // Fills each remaining position from the pooled characters. With passLength 3 or
                // less, this loop does not run.
                f_password[count] = rndc.charAt(rnd.nextInt(rndc.length()));
            }

            // ランダムな位置同士の文字を規定回数入れ替えてシャッフルする
            for (int j = 100000; j >= 0; j--) {
                // 入れ替える2つの位置をランダムに選ぶ
                int position = rnd.nextInt(passLength);
                // Performs 100001 random swaps, because j runs from 100000 down to 0 inclusive.
                // When position equals position2 the swap leaves the array unchanged. The swaps
                // move the guaranteed one-per-set characters away from the front.
                int position2 = rnd.nextInt(passLength);
                // 2つの位置の文字を入れ替える
                char tmpChar = f_password[position];
                f_password[position] = f_password[position2];
                f_password[position2] = tmpChar;
            }

        }
        // アルゴリズムが使えない場合はスタックトレースを出力する
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return new String(f_password);

    }

    /**
     * チェックボックスを押すと、パスワードの文字が見えるようになる
     */
    private void setCheckBoxDispPassword() {
        CheckBox checkDisp = (CheckBox) findViewById(R.id.checkBoxDispPassword);
        // One checkbox switches both fields together, so the new and confirmation fields always
        // share the same visibility.
        checkDisp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edt_new_pass=(EditText) findViewById(R.id.edtToChangeModelNewPass);
                EditText edt_conf_pass=(EditText) findViewById(R.id.edtToChangeModelConfPass);
                // パスワードの文字が見えるようにする or 見えないようにする（true or false）
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {

                    edt_new_pass.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    edt_conf_pass.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            // Places the caret at the end of the text again after the input type
                            // changes.
                            edt_new_pass.setSelection(edt_new_pass.getText().toString().length());
                            edt_conf_pass.setSelection(edt_conf_pass.getText().toString().length());
                } else {
                    edt_new_pass.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    edt_conf_pass.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    edt_new_pass.setSelection(edt_new_pass.getText().toString().length());
                    edt_conf_pass.setSelection(edt_conf_pass.getText().toString().length());
                }
            }
        });
    }

    /**
     * 戻るボタン押下
     */
    public void onToChangeModelBack(View v){

        //画面フェード
        finish();
        // Called after finish so the closing uses the fade animation instead of the default
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    /**
     * 決定ボタン押下時のメソッド
     */
    public void onToChangeModelDecision(View v){

        //ネットワーク接続されていない場合
        if (!NetworkUtil.isConnected(this)) {
            // When offline, neither the maintenance check nor the registration request is started.
            networkAlertDialog();
        } else {
            // Callbacks are set on this PostAPI instance before the static getMaintenance call.
            // The registration itself only proceeds from callbackMethod.
            PostAPI cb = new PostAPI();
            cb.setCallbacks(this);
            PostAPI.getMaintenance(this);
        }

    }

    private void toChangeModelProcess() {
        // 入力
        EditText editText = (EditText) findViewById(R.id.edtToChangeModelNewPass);
        String strPass = editText.getText().toString();
        editText = (EditText) findViewById(R.id.edtToChangeModelConfPass);
        String strConf = editText.getText().toString();

        // 新しく登録するパスワードを検査
        // 確認用をチェック
        if (!strPass.equals(strConf)) {
            CustomAlertDialog.errorDialog(this, "入力チェックエラー", "確認用パスワードと同じものを入力してください");
            return;
        }

        // 新パスワードチェック
        String strMessage = CheckInput.checkPassword(strPass);
        // checkPassword returns null for valid input and an error message otherwise.
        if (strMessage != null) {
            CustomAlertDialog.errorDialog(this, "入力チェックエラー", strMessage);
            return;
        }
        // 確認用パスワードチェック
        strMessage = CheckInput.checkPassword(strConf);
        if (strMessage != null) {
            CustomAlertDialog.errorDialog(this, "入力チェックエラー", strMessage);
            return;
        }

        final UserInfo userInfo = FuncManager.getUserInfo(this);
        //入力値のパス
        final Map<String, String> params = new HashMap<>();
        // Sent parameters: change_flag fixed at "0", the new password, the stored nickname, and
        // the user id as a decimal string.
        params.put("change_flag"
                , "0");
        params.put("password", strPass);
        params.put("nickname", userInfo.getNickName());
        params.put("user_id", userInfo.getUserId() + "");

        final ToChangeModelActivity context = this;

        //サーバーへの接続
        Thread acRegi = new Thread(new Runnable() {
            @Override
            public void run() {
                //URLの接続
                HttpURLConnection http = null;
                try {
                    // Posts to the "api/secured" endpoint and follows the same response rules as
                    // the other request path: the HTTP code must be 200, "result" must be
                    // non-empty, and result_code must be 200.
                    URL url = ConnectionManager
                            .getAPIURL("api/secured");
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
                        // An empty "result" object is reported as a failed connection.
                        if (resultJson.length() > 0) {
                            int resultCode = resultJson
                                    .getInt("result_code");
                            if (resultCode == 200) {
                                // ユーザ情報の更新
                                //パスワード登録済みフラグを更新(1=登録済)
                                SNSUtil.updateIsRegistPasswordOfUserInfo(context,
                                        userInfo.getUserId(), 1);

                                //ダイアログ表示の為、UIスレッドに登録
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialogCompChange();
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
                    // Every failure ends here, including I/O, missing JSON keys, a non-200 HTTP
                    // code and a server error code.
                    e.printStackTrace();
                    //処理の失敗文表示
                    CustomAlertDialog.errorDialog(context,
                            getString(R.string.err_title__common),
                            e.getMessage());
                } finally {
                    // Releases the connection on both paths. http is null if the failure happened
                    // before openConnection returned.
                    if (http != null) {
                        http.disconnect();
                    }
                }
            }
        });
        //通信開始
        acRegi.start();
    }

    /**
     * 完了時のダイアログを設置。
     */
    private void dialogCompChange() {
        // Shown only after the server has accepted the new password and the local flag has been
        // updated.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // ダイアログタイトルの設置
        dialog.setTitle("パスワード登録完了");

        // カスタムビューの設定
        TextView textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Text size is set in dip, while the setPadding values below are raw pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        textView.setText("ニックネームとパスワードは\n以下のログイン時に必要になります。\n・機種変更後の新しい端末でログイン(認証)\n\n忘れないように注意してください。");
        textView.setPadding(50, 20, 30, 20);
        dialog.setView(textView);

        // ボタンを設置する場合
        dialog.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Reads the same extra as isFromSetting, so both navigation decisions agree.
                if (getIntent().getBooleanExtra("FromSetting", false)) {
                    //設定画面から遷移してきた場合

                    //画面フェード
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    //設定画面以外から遷移してきた場合
                    Intent intent = new Intent(ToChangeModelActivity.this, ApplicationDescriptionActivity.class);
                    intent.putExtra("FromAccountRegistration", true);
                    // If ApplicationDescriptionActivity is already in the task,
                    // FLAG_ACTIVITY_CLEAR_TOP clears the activities above it instead of stacking a
                    // new copy on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    //画面フェード
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        // ダイアログのキャンセルが可能かどうかを設定
        // (true:可能 / false:不可能)
        // ※ デフォルトでキャンセル可
        dialog.setCancelable(true);
        // The dialog is cancelable and has no cancel listener. Dismissing it with back or an
        // outside touch leaves the user on this screen without navigating.
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * The PostAPI callback entry point; it starts validation and registration.
     */
    @Override
    public void callbackMethod() {
        toChangeModelProcess();
    }

    /**
     * バックキーを無効
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // When not opened from settings, the back key is consumed and does nothing. From settings,
        // it finishes with a fade. Other keys, and the settings path, fall through to return
        // false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //設定画面から遷移してきた場合は無効化しない
                if(!isFromSetting){
                    return true;
                }else{
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
        }
        return false;
    }

    /**
     * ネットワークエラーのアラートダイアログを表示する。 ただしダイアログのキャンセル可
     */
    private void networkAlertDialog() {

        // OK only dismisses the dialog. Cancelling it with back or an outside touch closes this
        // activity through the cancel listener.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // ダイアログタイトルの設置
        dialog.setTitle("ネットワークエラー");

        // ダイアログメッセージの設置
        dialog.setMessage("ネットワークに接続されていません。\n設定を変更するか、電波の良い場所で再度お試しください。");

        // OK ボタンの配置
        dialog.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // ダイアログのキャンセルが可能かどうかを設定
        // (true:可能 / false:不可能)
        // ※ デフォルトでキャンセル可
        dialog.setCancelable(true);
        // Pressing OK dismisses the dialog rather than cancelling it, so this listener, and the
        // finish call, run only on a cancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //画面を閉じる
                finish();
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }
}
