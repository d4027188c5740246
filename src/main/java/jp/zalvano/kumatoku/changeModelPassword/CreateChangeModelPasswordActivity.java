/*
 * Requests a password from the server's issue endpoint and shows it together with the user's code
 * in a dialog. A tap handler starts a worker thread that POSTs the user id and uuid. On success
 * the password is stored in a field and a profile lookup follows, whose success callback stores
 * the user code and opens a non-cancelable dialog. Failures at either step surface through
 * CustomAlertDialog.errorDialog, and onComplete closes the dialog and then the screen.
 */
package jp.zalvano.kumatoku.changeModelPassword;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.data.json.UserProfile;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONObject;

public class CreateChangeModelPasswordActivity extends CustomActionBarActivity {

    /**
     * Color from the launching intent's "ActionBarColor" extra, or the current skin color; it is
     * reused to tint the result dialog's header.
     */
    private int mThemeColor;
    /**
     * Written on the worker thread and in the profile callback, then read by
     * dialogCompleteChangeModelPassword; both must be set before the dialog is built, or its text
     * views show nothing.
     */
    private String strChangeModelPassword, strUserCode;
    /**
     * Kept so onComplete can dismiss the dialog before finishing; it stays null until the dialog
     * is first created.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
        super.onCreate(savedInstanceState, R.layout.activity_create_change_model_password, mThemeColor, "機種変更する", BUTTON_BACK, BUTTON_NONE);

    }

    /**
     * Public and taking a View so it can serve as a click handler; the view itself is not used.
     */
    public void onCreateChangeModelPassword(View v) {
        createChangeModelPassword();
    }

    /**
     * 機種変更パスワード発行
     */
    private void createChangeModelPassword() {

        // Parameters are gathered on the calling thread before the worker starts; user_id is the
        // numeric id turned into a string by concatenation.
        final UserInfo myInfo = FuncManager.getUserInfo(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", myInfo.getUserId() + "");
        params.put("uuid", myInfo.getUuid());

        final Map<String, String> connectionParams = params;
        // Network I/O runs off the main thread; the worker ends after one request and is neither
        // tracked nor cancelled.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = ConnectionManager.getAPIURL("api/secured/issue");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept", "application/json");

                    // setParams returns the connection to use, so the variable takes its result
                    // before connect is called.
                    urlConnection = ConnectionManager.setParams(urlConnection, connectionParams);

                    urlConnection.connect();
                    int statusCode = urlConnection.getResponseCode();

                    // Any HTTP status other than 200 is treated as a failed connection with the
                    // generic message.
                    if (Integer.valueOf(statusCode) == 200) {
                        JSONObject jsonResponse = ConnectionManager.getInputStreamToJSON(urlConnection.getInputStream());
                        JSONObject jsonResult = jsonResponse.getJSONObject("result");

                        // An empty "result" object is also reported as a connection failure.
                        if (jsonResult.length() > 0) {
                            int resultCode = jsonResult.getInt("result_code");

                            if (resultCode == 200) {
                                // The password is read from the top level of the response, not
                                // from inside "result".
                                strChangeModelPassword = jsonResponse.getString("password");

                                // The profile request starts from this worker thread; the dialog
                                // opens only from its success callback.
                                getUserCode(); // UserCode 取得

                            } else {
                                String errorMessage = jsonResult.getString("err");
                                // The server's "err" text becomes the dialog message; a missing
                                // "err" key throws JSONException, and that exception's message is
                                // shown instead.
                                throw new Exception(errorMessage);
                            }
                        } else {
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }
                    } else {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // JSON and I/O errors land here too, so the dialog shows whatever message the
                    // exception carries.
                    CustomAlertDialog.errorDialog(CreateChangeModelPasswordActivity.this, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (urlConnection != null) {
                        // Runs on every path, including after an error, so the connection is
                        // always released.
                        urlConnection.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * パスワード・UserCode表示
     */
    private void dialogCompleteChangeModelPassword() {

        // カスタムダイアログ生成
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with no parent, since the dialog supplies the container.
        View customView = layoutInflater.inflate(R.layout.custom_dialog_complete_change_model_password, null);

        // ヘッダー部分
        RelativeLayout areaHead = (RelativeLayout)customView.findViewById(R.id.areaHead);
        areaHead.setBackgroundColor(mThemeColor);

        TextView txtChangeModelPassword = (TextView)customView.findViewById(R.id.txtChangeModelPassword);
        txtChangeModelPassword.setText(strChangeModelPassword);

        TextView txtUserCode = (TextView)customView.findViewById(R.id.txtUserCode);
        txtUserCode.setText(strUserCode);

        AlertDialog.Builder customAlertDialogBuilder = new AlertDialog.Builder(this);
        customAlertDialogBuilder.setView(customView);
        // The back key and outside taps do not close the dialog, so it stays up until onComplete
        // dismisses it.
        customAlertDialogBuilder.setCancelable(false);

        alertDialog = customAlertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Dismisses the result dialog if it is showing, then finishes; the null check covers a call
     * made before any dialog was created.
     */
    public void onComplete(View v) {

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        finish();
        // Called right after finish so the fade animations replace the default exit transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * UserCode取得
     */
    private void getUserCode() {

        // On failure the generic connection error is shown and no dialog opens, even though a
        // password was already issued by the server.
        SNSUtil.getUserProfile(this, new SNSUtil.ProfileListener() {
            @Override
            public void onSuccess(UserProfile userProfile) {

                strUserCode = userProfile.userCode; // UserCode

                dialogCompleteChangeModelPassword(); // 機種変更パスワード完了画面
            }

            @Override
            public void onFailure() {
                CustomAlertDialog.errorDialog(CreateChangeModelPasswordActivity.this, getString(R.string.err_title__common), getString(R.string.err_msg__api_connection_failed));
            }
        });
    }
}
