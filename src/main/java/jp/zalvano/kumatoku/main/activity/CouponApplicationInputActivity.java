/*
 * Collects an email address twice and checks it, then registers the user's application for the
 * post given by the PostInfo intent extra. A tap on the decision button first checks connectivity,
 * then registers this activity as a PostAPI callback and asks for the maintenance status, and
 * callbackMethod then runs postApplication. The POST runs on a worker thread; on success it marks
 * postInfo as applied and shows a dialog on the UI thread whose OK button returns that flag to the
 * caller with RESULT_OK. Validation and request failures are shown as error dialogs, and the
 * screen stays open.
 */
package jp.zalvano.kumatoku.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.HashMap;

import jp.zalvano.kumatoku.GoogleAnalytics.GAManager;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONObject;

/**
 * クーポン応募入力画面
 */
public class CouponApplicationInputActivity extends CustomActionBarActivity implements PostAPI.MyClassCallbacks {

    public static final String TAG = CouponApplicationInputActivity.class.getSimpleName();
    /**
     * Deserialized copy sent by the detail screen; only its applied flag changes here, and that
     * flag is sent back through setResult.
     */
    private PostInfo postInfo;

    // Google アナリティクス用
    private int mUserID;
    private int mUserRole;
    private int mPostID;
    private String mCategory;
    private GAManager mGam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // テーマカラーを取得
        int themeColor = SkinManager.getSharedManager().getSkinColor();

        super.onCreate(savedInstanceState, R.layout.activity_coupon_info_input, themeColor, "応募入力画面", BUTTON_BACK, BUTTON_NONE);

        // インテントの取得
        Intent callIntent = getIntent();
        postInfo = (PostInfo) callIntent.getSerializableExtra("PostInfo");

        // 決定ボタン
        Button btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setBackgroundColor(themeColor);

        // Googleアナリティクス用
        UserInfo user = FuncManager.getUserInfo(this);
        mUserID = user.getUserId();
        mUserRole = user.getUserRole();
        mPostID = postInfo.getPostId();
        mGam = new GAManager(this);
        // Fixed category for every analytics event sent from this screen.
        mCategory = "応募情報入力画面";
        String label = GAManager.getGALabel(1, mUserID, mUserRole, mPostID);
        mGam.trackerSend(mCategory, "画面表示", label);

    }

    /**
     * 決定ボタン
     *
     * @param view タップしたView
     */
    public void onDecision(View view) {
        // ネットワークの接続状態確認
        if (!NetworkUtil.isConnected(this)) {
            // Without a connection no API call is made; cancelling this dialog with the back key
            // also closes the screen.
            networkAlertDialog();

            return;
        }
        // メンテナンスの確認
        PostAPI api = new PostAPI();
        // The callback is registered before the maintenance request so the callbackMethod hook
        // below is in place when the check runs.
        api.setCallbacks(this);
        PostAPI.getMaintenance(this);
    }

    /**
     * 入力チェック後、応募APIを実行
     */
    private void postApplication() {

        // テキスト取得
        String strMail = ((EditText) findViewById(R.id.edtMailAddress)).getText().toString();
        String strConfirmMail = ((EditText) findViewById(R.id.edtConfirmMailAddress)).getText().toString();

        // チェック
        String message = CheckInput.checkMailAddress(strMail);//メールアドレスの規約チェック
        if (message != null) {
            CustomAlertDialog.errorDialog(this, "入力チェックエラー", message);
            return;
        }

        message = CheckInput.checkMailAddress(strConfirmMail);//メールアドレスの規約チェック
        if (message != null) {
            CustomAlertDialog.errorDialog(this, "入力チェックエラー", message);
            return;
        }

        //メールアドレスが正しいか確認
        if (!strMail.equals(strConfirmMail)) {
            CustomAlertDialog.errorDialog(this, "入力チェックエラー", "メールアドレスを正しく入力してください");
            return;
        }

        // ユーザーIDの取得
        UserInfo mUserInfo = FuncManager.getUserInfo(this);

        // All values are sent as strings; area_id is always 1, and article_id comes from the post.
        final HashMap<String, String> params = new HashMap<>();

        // 応募者ユーザーID
        params.put("user_id", mUserInfo.getUserId() + "");

        // エリアID
        params.put("area_id", 1 + "");

        // 記事ID
        params.put("article_id", postInfo.getPostId() + "");

        // メールアドレス
        params.put("email", strMail);

        // API実行
        final CouponApplicationInputActivity context = this;
        // Network I/O runs off the main thread; the activity reference is captured for use in the
        // error dialog.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection http = null;
                try {
                    http = (HttpURLConnection) ConnectionManager.getAPIURL("api/regist/application").openConnection();
                    http.setRequestMethod("POST");
                    http.setRequestProperty("Accept", "application/json");

                    http = ConnectionManager.setParams(http, params);

                    http.connect();

                    // Any response code other than HTTP 200 is thrown as a generic connection
                    // error and caught below.
                    if (Integer.valueOf(http.getResponseCode()) != 200) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    JSONObject json = ConnectionManager.getInputStreamToJSON(http.getInputStream());
                    JSONObject result = json.getJSONObject("result");

                    // An empty result object is treated the same as a connection failure.
                    if (result.length() <= 0) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    // A non-200 result_code carries the server's own message in err, and that
                    // message becomes the dialog text.
                    if (result.getInt("result_code") != 200) {
                        final String err = result.getString("err");
                        throw new Exception(err);
                    }

                    // Set before the dialog is shown so that its OK handler reads 1 when it builds
                    // the result intent.
                    postInfo.setIsAlreadyApplication(1);

                    // 別スレッドからアラート出すのに必要
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialogSuccess();
                        }
                    });

                    // googleアナリティクス用
                    String label = GAManager.getGALabel(1, mUserID, mUserRole, mPostID);
                    // The analytics event is sent only after a successful application.
                    mGam.trackerSend(mCategory, "「応募する」ボタン押下", label);

                } catch (Exception e) {
                    e.printStackTrace();

                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());

                } finally {
                    // Disconnect runs after both success and failure.
                    if (http != null) {
                        http.disconnect();
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * 応募成功時のアラートダイアログ表示
     */
    private void dialogSuccess() {
        // アラート生成
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.custom_dialog_title_message_center, null);
        ((TextView) layout.findViewById(R.id.dialogTitle)).setText("応募完了");
        ((TextView) layout.findViewById(R.id.dialogMessage)).setText("当選者の発表は当選メールをもって代えさせていただきます。");

        // Pressing OK ends this screen with RESULT_OK, and CouponApplicationActivity then copies
        // the applied flag from the intent.
        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //setResultでintentの受け渡し
                        Intent intent = new Intent();

                        //応募状態
                        intent.putExtra("isAlreadyApplication", postInfo.getIsAlreadyApplication());

                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.motionless, R.anim.fade_out);
                    }
                })
                .show();
    }

    @Override
    public void callbackMethod() {
        // Entry point after the maintenance check; validation and the request start here.
        postApplication();
    }

    //通信できない旨を知らせるダイアログ
    private void networkAlertDialog() {
        // AlertDialogの準備
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ネットワークエラー");
        builder.setMessage("ネットワークに接続されていません。\n" + "設定を変更するか、電波の良い場所で再度お試しください。");
        // OK only dismisses the dialog, leaving the form open for another try.
        builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {

            }
        });

        // OnCancelListener
        // [BACK]キー操作時の処理
        builder.setCancelable(true);
        // Cancelling with the back key finishes this screen without setting a result.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface builder) {
                finish();
            }
        });

        // 画面に表示
        AlertDialog networkAlert = builder.create();
        networkAlert.show();
    }
}
