/*
 * Serves as the login entry screen: onCreate sets the layout and loads a fixed page into its
 * WebView with JavaScript enabled. The device-change and account-creation handlers each start
 * their activity, finish this one and fade out. The class also holds a nickname length check and a
 * background GET that counts the returned topic items and reports the count through toasts posted
 * to the UI thread.
 */
package jp.zalvano.kumatoku.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.registration.GeneralUserRegistrationActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The WebView is configured after setContentView because findViewById needs the layout to
        // be in place.
        webViewTest();
    }

    /**
     * ニックネームチェック処理
     *
     * @param nickname
     */
    private boolean checkNickName(String nickname) {

        // An empty name fails first. length() counts UTF-16 units, so full-width and half-width
        // characters each count one: 50 characters pass and 51 fail, while a surrogate-pair
        // character counts two.
        if(nickname.isEmpty() == true) {
            return false;
        }

        //全角・半角共に50文字以内
        int count = nickname.length();
        if(count > 50){
            return false;
        }

        return true;
    }


    /**
     * ログインボタン押下
     *
     * @param v
     */
    public void onLoginButton(View v){
    }

    /**
     * 機種変更ボタン押下
     *
     * @param v
     */
    public void onChangeModel(View v) {

        // Finishing here keeps the login screen from staying beneath the next screen in the back
        // stack.
        startActivity(new Intent(this, ChangeModelActivity.class));
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * アカウント作成ボタン押下
     *
     * @param v
     */
    public void onLoginCreateAccountButton(View v) {
        // The same pattern as onChangeModel: the registration screen replaces this one with a
        // fade.
        startActivity(new Intent(this, GeneralUserRegistrationActivity.class));
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    /**
     * API取得テスト用
     */
    private void testAsyncTask() {
        // The local alias is passed to errorDialog in the catch block.
        final LoginActivity context = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                URL url;

                try {
                    // A plain GET with no body, whose response must be a JSON object holding an
                    // "items" array.
                    url = new URL("http://api.minkei.net/GetTopics.php?key=YOUR_API_KEY&lim=1");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    con.setRequestProperty("Accept", "application/json");
                    con.connect();

                    if (Integer.valueOf(con.getResponseCode()) != 200){	//接続不可
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());
                    JSONArray items = json.getJSONArray("items");
                    // Toasts are posted to the UI thread. The count toast shows once and the
                    // completion toast shows once per item, so three items give one count toast
                    // and three completion toasts.
                    if(items.length() > 0) {
                        final int count = items.length();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, "取得件数：" + count + " 件", Toast.LENGTH_LONG).show();
                            }
                        });
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject obj = items.getJSONObject(i);
                            // getString throws if any of these keys is missing, which ends the
                            // loop in the catch; the returned values are not kept.
                            obj.getString("title");
                            obj.getString("url");
                            obj.getString("photo");
                            obj.getString("name");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, "取得完了", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Failures at any stage show the common error dialog with the exception's
                    // message.
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * WebView確認用
     */
    private void webViewTest() {
        WebView wv = (WebView) findViewById(R.id.webView);
        WebSettings settings = wv.getSettings();
        //JavaScript有効化
        settings.setJavaScriptEnabled(true);
        //画面にフィット
        settings.setUseWideViewPort(true);
        //くずれた時用
        settings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        wv.setWebViewClient(new WebViewClient());
        // clearCache(true) also removes the disk cache, so the page is fetched fresh each time the
        // screen is created.
        wv.clearCache(true);
        wv.loadUrl("https://www.google.co.jp/maps/place/%E3%82%BF%E3%83%A0%E3%83%88%E3%83%AB%E3%83%8D%E3%83%BC%E3%83%89+TAM+TORNADO/@35.612761,140.11729,3a,75y,92h,90t/data=!3m8!1e1!3m6!1s8ekDx7YAGsoAAAQIt6BPTg!2e0!3e2!6s%2F%2Fgeo0.ggpht.com%2Fcbk%3Fcb_client%3Dmaps_sv.tactile%26output%3Dthumbnail%26thumb%3D2%26panoid%3D8ekDx7YAGsoAAAQIt6BPTg%26w%3D223%26h%3D75%26yaw%3D92%26pitch%3D0%26thumbfov%3D120%26ll%3D35.612761,140.117290!7i13312!8i6656!4m2!3m1!1s0x602284b73bf9f9c7:0xc181db64ed8d21cd!6m1!1e1");
    }
}
