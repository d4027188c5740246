/*
 * Runs the device-change login: the user code and password are checked locally, then posted on a
 * worker thread to api/secured_uuid. On result_code 200, any stored UserInfo is deleted and a new
 * record is inserted with the returned user_id and a fresh random UUID. The return value of that
 * insert decides whether the confirmation dialog or SNSUtil.ChangeModelDialog follows. Confirming
 * posts the stored UUID to api/user/update_uuid, runs the maintenance check and shows a completion
 * dialog that restarts MainActivity. The screen also toggles password visibility, can fill both
 * fields from PasswordActivity's result, and exits through a fade transition on back.
 */
package jp.zalvano.kumatoku.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.main.data.intent.MissionInfo;
import jp.zalvano.kumatoku.main.data.json.UserProfile;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONObject;

/**
 * Implements PostAPI.MyClassCallbacks so that changeDialog can register this activity with
 * PostAPI.setCallbacks.
 */
public class ChangeModelActivity  extends CustomActionBarActivity implements PostAPI.MyClassCallbacks {

    /**
     * Holds this activity as a Context; changeModelProcess and registerUUID declare a local named
     * context that shadows this field.
     */
    final Context context = this;

    private static String TAG = ChangeModelActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");

        // The action bar color comes from the launching intent's ActionBarColor extra and falls
        // back to the current skin color when that extra is absent.
        int abc = getIntent().getIntExtra("ActionBarColor",SkinManager.getSharedManager().getSkinColor());
        // The base-class overload takes the layout, the color, the title and two button kinds;
        // BUTTON_NONE is passed for both button slots.
        super.onCreate(savedInstanceState, R.layout.activity_change_model,
                abc,
                "機種変更",
                BUTTON_NONE,
                BUTTON_NONE);

        /** パスワード表示の設定 */
        setCheckBoxDispPassword();

        /** 機種変更の遷移が消えているかのフラグ */
        PreferencesUtils.loadInt(ChangeModelActivity.this, "NOT_BACK_TO_CHANGE_ACTIVITY", 0);

        Button button = findViewById(R.id.buttonChangeModel);
    }

    /**
     * Takes a View, which is the signature Android requires for onClick handlers declared in a
     * layout; it ends the screen the same way transitionBack does.
     */
    public void onBack(View v){
        finish();
        // overridePendingTransition is called right after finish() so that the fade animation
        // applies to this exit.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void onDecision(View v) {
        changeModelProcess();
    }

    /**
     * 機種変更処理
     *
     */
    private void changeModelProcess() {
        Log.d(TAG,"changeModelProcess");

        // 1. 入力チェック
        // 1.1 IDの入力文字数チェック
        String strUserCode = ((EditText) findViewById(R.id.edtUserCode)).getText().toString();
        String strPassWord = ((EditText) findViewById(R.id.edtChangeModelPass)).getText().toString();
        String strMessage = "";

        // CheckInput returns null for an acceptable value and an error message otherwise. The
        // first failing check shows a login-error dialog and returns, so the password is checked
        // only after the user code passes.
        strMessage = CheckInput.checkUserCode(strUserCode);
        if(strMessage != null) {
            CustomAlertDialog.errorDialog(this, "ログインエラー", strMessage);
            return;
        }

        //ログインパスワードの入力文字数チェック
        strMessage = CheckInput.checkPassword(strPassWord);
        if (strMessage != null) {
            CustomAlertDialog.errorDialog(this, "ログインエラー", strMessage);
            return;
        }

        // 2.ユーザーコードとパスワードを送信し、secured_uuidを取得する。//

        // 入力したユーザーコードとパスワードを送る
        final HashMap<String, String> params = new HashMap();
        // The request body carries the user code, the password and an os_flag fixed at "0"; the
        // map is final so that the worker thread can capture it.
        params.put("user_code", strUserCode);
        params.put("password", strPassWord);
        params.put("os_flag", "0");
        final ChangeModelActivity context = this;
        // Network I/O runs on its own thread because Android forbids it on the main thread, and
        // every outcome of this request is handled inside run().
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection con = null;
                URL url;
                try {
                    // ConnectionManager.setParams returns the connection to keep using, so its
                    // result replaces con before connect().
                    url = ConnectionManager.getAPIURL("api/secured_uuid");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");
                    con = ConnectionManager.setParams(con, params);
                    con.connect();

                    // Any HTTP status other than 200 is turned into an exception, which lands in
                    // the catch below and becomes the common error dialog.
                    if (Integer.valueOf(con.getResponseCode()) != 200){	//接続不可
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    // The response is expected to hold a "result" object containing result_code,
                    // with user_id at the top level beside it.
                    JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());
                    JSONObject obj = json.getJSONObject("result");
                    Log.d(TAG, "result: " + obj);
                    // An empty result object and a result_code other than 200 both lead to
                    // SNSUtil.ChangeModelDialog, and neither touches the stored UserInfo.
                    if(obj.length() > 0) {

                        int result_code = obj.getInt("result_code");	// result_codeが200以外だったらエラーを確認する。 //
                        if(result_code == 200){
                            // user_idを取得。
                            int user_id = json.getInt("user_id");
                            // user_idの設定ができたらUserInfoがある場合はデータが残っているので削除。
                            UserInfo userInfo = FuncManager.getUserInfo(ChangeModelActivity.this);
                            // Any existing local UserInfo is deleted before the new user_id and
                            // UUID are inserted.
                            if(userInfo != null){
                                SNSUtil.deleteUserInfo(ChangeModelActivity.this);
                            }
                            //uuid生成
                            UUID uuid = UUID.randomUUID();
                            final String strUUID = uuid.toString();
                            Log.d(TAG, "changeModelProcess' user_id : " + user_id);
                            Log.d(TAG, "changeModelProcess' me strUUID generated");
                            //UserInfoにuser_idとUUIDを登録する
                            boolean bRet = SNSUtil.insertUserInfo(ChangeModelActivity.this, user_id, strUUID);
                            SNSUtil.updateIsRegistPasswordOfUserInfo(ChangeModelActivity.this, user_id, 1);


                            // The profile request is not awaited: the branch below runs at once,
                            // and only a failure produces a dialog.
                            SNSUtil.getUserProfile(ChangeModelActivity.this, new SNSUtil.ProfileListener() {
                                @Override
                                public void onSuccess(UserProfile profile) {

                                }

                                @Override
                                public void onFailure() {
                                    String strTitle = "エラー";
                                    String strMsg = "プロフィール取得失敗。";
                                    CustomAlertDialog.errorDialog(ChangeModelActivity.this, strTitle, strMsg);

                                    return;
                                }
                            });

                            // Which branch runs depends only on the value insertUserInfo returned.
                            // Only the false branch asks for confirmation; its OK registers the
                            // UUID with the server.
                            if (bRet == false) {
                                // The confirmation dialog must be built on the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //機種変更しますか的ダイアログ
                                        changeDialog(ChangeModelActivity.this);
                                    }
                                });

                            } else {
                                SNSUtil.ChangeModelDialog(ChangeModelActivity.this);
                            }

                        } else {
                            Log.d(TAG, "Error 1");
                            SNSUtil.ChangeModelDialog(ChangeModelActivity.this);
                        }
                    } else {	//結果JSONが取得できなかった場合。
                        Log.d(TAG, "Error 2");
                        SNSUtil.ChangeModelDialog(ChangeModelActivity.this);
                    }

                } catch (Exception e) {
                    // Failures in the request, the status check or JSON parsing all end here, and
                    // the exception's message becomes the dialog text.
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    // Disconnecting in finally releases the connection whether the request
                    // succeeded or threw.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * MyClassCallbacks実装
     */
    @Override
    public void callbackMethod() {
        // Logs a method name taken from the current thread's stack trace and does nothing else.
        Log.d(TAG , Thread.currentThread().getStackTrace()[2].getMethodName());

    }

    @Override
    public void clickedButtonBack() {
        // The action-bar back press takes the same exit path as the hardware back key.
        transitionBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed by returning true after the fade exit, and every other key
        // returns false.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            transitionBack();
            return true;
        }

        return false;
    }

    /**
     * トランジション
     */
    private void transitionBack() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Shown when the OK in changeDialog finds no connection; OK only dismisses the dialog, while
     * cancelling it finishes the activity.
     */
    private void networkAlertDialog() {
        // ダイアログで表示するクラス
        AlertDialog.Builder builder = new AlertDialog.Builder(ChangeModelActivity.this);

        // ダイアログタイトル
        builder.setTitle("ネットワークエラー");

        // メッセージ
        builder.setMessage("ネットワークに接続されていません。\n設定を変更するか、電波の良い場所で再度お試しください。");

        // ボタン
        builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        // 端末のバックキーを押下したときは、この画面を終了させる
        builder.setCancelable(true);
        // The cancel listener can fire only because the dialog is cancelable; tapping OK dismisses
        // without cancelling, so the screen stays open.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // AlertDialogを作成して表示する
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * パスワード文字の表示、非表示処理
     */
    private void setCheckBoxDispPassword() {
        // Each click switches the password field between visible and masked text, according to the
        // checkbox's new checked state.
        final CheckBox cb = findViewById(R.id.checkBoxDispPassword);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edit = (EditText) findViewById(R.id.edtChangeModelPass);
                //チェックされているかを判定し、パスワードを表示
                if (((CheckBox) v).isChecked()) {
                    // TYPE_CLASS_TEXT is combined with the variation flag, and setSelection moves
                    // the cursor back to the end of the text after the type change.
                    edit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    edit.setSelection(edit.getText().toString().length());
                } else {
                    //チェックが外れている場合パスワードを非表示
                    edit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    edit.setSelection(edit.getText().toString().length());
                }
            }
        });
    }

    /**
     * パスワード画面への遷移
     * @param v
     */
    public void moveToChange(View v){
        /** ログ */
        Log.d(TAG , Thread.currentThread().getStackTrace()[2].getMethodName());

        // Request code 100 ties this launch to the check in onActivityResult.
        startActivityForResult(new Intent(this, PasswordActivity.class), 100);
    }

    /**
     * パスワード画面からの戻り
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** ログ */
        Log.d(TAG , Thread.currentThread().getStackTrace()[2].getMethodName());

        // Only a RESULT_OK return with data for request 100 fills the fields; a cancelled return
        // leaves whatever the user typed.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            String strUser = data.getStringExtra("USER_CODE");
            String strPass = data.getStringExtra("PASSWORD");

            ((EditText) findViewById(R.id.edtUserCode)).setText(strUser);
            ((EditText) findViewById(R.id.edtChangeModelPass)).setText(strPass);
        }

    }

    /**
     * Not cancelable, so the OK button is the only way to close the dialog, and OK finishes the
     * activity.
     */
    private void showChangeModelErrorDialog() {
        // ダイアログで表示するクラス
        AlertDialog.Builder builder = new AlertDialog.Builder(ChangeModelActivity.this);

        // ダイアログタイトル
        builder.setTitle("エラー");

        // メッセージ
        builder.setMessage("既に機種変更済みです。");

        // ボタン(押したら終了する)
        builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });

        builder.setCancelable(false);

        // AlertDialogを作成して表示する
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * 機種変更しますか的ポップアップ
     */
    public void changeDialog(Context ct){
        // Shows a warning that the previous device's data will be deleted. Cancel only dismisses
        // it, and setCancelable(false) stops the back key or an outside tap from closing it. OK
        // checks the network first, then starts the UUID registration.
        Log.d(TAG , Thread.currentThread().getStackTrace()[2].getMethodName());

        androidx.appcompat.app.AlertDialog.Builder ks_dial = new androidx.appcompat.app.AlertDialog.Builder(ct);
        ks_dial.setMessage("以前に使用していた端末では、データが削除されます。よろしいですか？");
        ks_dial.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
            }
        });
        ks_dial.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                Log.d(TAG , Thread.currentThread().getStackTrace()[2].getMethodName());

                // 通信チェック
                if (!NetworkUtil.isConnected(ChangeModelActivity.this)) {
                    networkAlertDialog();
                    return;
                }

                // バックグランドでUUIDの登録処理を行う。
                // The UUID is the one stored with the new user row before this dialog.
                registerUUID(FuncManager.getUserInfo(ChangeModelActivity.this).getUuid());
                // setCallbacks registers this activity on the new PostAPI instance, while the
                // maintenance check is the static getMaintenance called with this activity.
                PostAPI postApi = new PostAPI();
                postApi.setCallbacks(ChangeModelActivity.this);
                PostAPI.getMaintenance(ChangeModelActivity.this);
                //引継ぎ完了ポップアップ
                overDialog(ChangeModelActivity.this);

            }
        });

        ks_dial.setCancelable(false);
        androidx.appcompat.app.AlertDialog ks_alertdial = ks_dial.create();
        ks_alertdial.show();

    }


    /**
     * 引継ぎ完了ポップアップ
     */
    public void overDialog(final Context ct){
        // The completion dialog has only an OK button, and it is cancelable by default.
        Log.d(TAG , Thread.currentThread().getStackTrace()[2].getMethodName());
        androidx.appcompat.app.AlertDialog.Builder ft_dial = new androidx.appcompat.app.AlertDialog.Builder(ct);
        ft_dial.setTitle("引継ぎ完了");
        ft_dial.setMessage("データの引継ぎが完了しました。");
        ft_dial.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG , Thread.currentThread().getStackTrace()[2].getMethodName());
                Intent intent = new Intent(ct, MainActivity.class);
                // CLEAR_TOP removes any activities above an existing MainActivity in the task, and
                // NEW_TASK lets ct be a non-Activity Context.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                ct.startActivity(intent);

                finish();
            }
        });

        androidx.appcompat.app.AlertDialog ft_alertdial = ft_dial.create();
        ft_alertdial.show();

    }

    /**
     * UUIDの通信登録処理
     */
    private void registerUUID(String strUUID){
        // Sends user_id from the stored UserInfo together with the given UUID to
        // api/user/update_uuid on a worker thread.
        final HashMap<String, String> params = new HashMap();
        final UserInfo userInfo = FuncManager.getUserInfo(ChangeModelActivity.this);
        // user_id is turned into a string by concatenating it with an empty string.
        params.put("user_id", "" + userInfo.getUserId()); ///UserInfoから取得
        // The final copy is captured by the Runnable and reused for the local update after the
        // server accepts.
        final String strUUID1 = strUUID;
        params.put("uuid",strUUID1);

        final ChangeModelActivity context = this;
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection con = null;
                URL url;
                try {
                    url = ConnectionManager.getAPIURL("api/user/update_uuid");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");
                    con = ConnectionManager.setParams(con, params);
                    con.connect();

                    if (Integer.valueOf(con.getResponseCode()) != 200){	//接続不可
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());
                    JSONObject obj = json.getJSONObject("result");
                    // Unlike changeModelProcess, an empty result or a non-200 result_code throws
                    // here; for a non-200 code, the server's err string becomes the dialog
                    // message.
                    if(obj.length() <= 0){
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    int result_code = obj.getInt("result_code");	// result_codeが200以外だったらエラーを確認する。 //
                    if(result_code != 200){
                        String strErrMessage = obj.getString("err");	// エラーメッセージ //
                        throw new Exception(strErrMessage);
                    }

                    // The local UserInfo receives this UUID only after the server returns
                    // result_code 200, and the mission report is sent after that.
                    SNSUtil.updateUuidOfUserInfo(ChangeModelActivity.this, userInfo.getUserId(), strUUID1);
                    SNSUtil.sendMission(ChangeModelActivity.this, "00000", "11100", 0, new SNSUtil.MissionListener() {
                        @Override
                        public void onSuccess(MissionInfo missionInfo) {
                            Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

                            // The mission status string is saved as MISSION_FLAG whether or not it
                            // counts as cleared.
                            String strMissionFlag = missionInfo.missionStatus;
                            int nMissonClearFlag = missionInfo.clearFlag;

                            // mission_flag もセットする。
                            PreferencesUtils.saveString(ChangeModelActivity.this, "MISSION_FLAG", strMissionFlag);
                            // MISSION_CLEAR_FLAG becomes 1 only for the exact status "11111"; any
                            // other value, for example "11110", stores 0.
                            if(strMissionFlag.equals("11111")){
                                PreferencesUtils.saveInt(ChangeModelActivity.this, "MISSION_CLEAR_FLAG", 1); // ミッションクリアした。
                            } else {
                                PreferencesUtils.saveInt(ChangeModelActivity.this, "MISSION_CLEAR_FLAG", 0); // ミッションクリアしてない。
                            }

                        }
                        @Override
                        public void onFailure() {

                            Log.d(TAG , Thread.currentThread().getStackTrace()[2].getMethodName());

                            // A failed mission report shows SNSUtil's error dialog, but the UUID
                            // already saved locally is kept.
                            SNSUtil.showErrorDialog(ChangeModelActivity.this);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // A connection failure, a bad status or an empty result shows the common error
                    // dialog with the exception's message.
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

}
