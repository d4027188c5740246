/*
 * Runs the app's start-up screen: it checks connectivity, asks the server whether a newer app
 * version exists, and then routes the user to the update prompt, the error dialog, the main
 * screen, the start screen or the terms of use. Each server call runs on its own new Thread, and
 * its results come back to the UI through runOnUiThread on the static mContext. When no update is
 * needed, the flow prepares the local SQLite database, adds missing user_info columns, initialises
 * push through NCMBUtils and runs loginProcess. loginProcess must run before callbackMethod and
 * getUserInfo, because it sets the userInfo field that both of them read.
 */
package jp.zalvano.kumatoku.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.zalvano.kumatoku.PushNotification.NCMBUtils;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.beginning.AppStartActivity;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.db.DBHelper;
import jp.zalvano.kumatoku.common.util.FileUtil;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.main.data.json.UserProfile;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.termsofuse.TermsOfUseActivity;

import org.json.JSONObject;

/**
 * スプラッシュクラスorネットワークエラー画面クラス
 */
public class SplashActivity extends Activity implements PostAPI.MyClassCallbacks {
    private static String TAG = SplashActivity.class.getSimpleName();
    /**
     * Holds the same simple class name as TAG and is used only by the log line in
     * screenTransition.
     */
    private static String ServerTag = SplashActivity.class.getSimpleName();
    /**
     * Set to the current instance in onCreate. Background threads cast it to Activity to post work
     * to the UI thread, and checkIntegrityUserInfo uses it as the context for its error dialog.
     */
    public static Context mContext;
    /**
     * Set by loginProcess from FuncManager, where null means no local user. callbackMethod and
     * getUserInfo read it later, so it must be set before either of them runs.
     */
    private UserInfo userInfo;
    private int mArea;
    /**
     * Keeps the most recent network error dialog, so the retry button can dismiss the one still
     * showing before it builds a new one.
     */
    private AlertDialog alertDialogNetWork;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // This must be assigned before appVersionCheck starts, because that method's worker thread
        // posts its outcome through mContext.
        mContext = this;


        // ネットワークへの接続チェック
        if (!NetworkUtil.isConnected(this)) {
            // ネットワークに未接続の場合
            networkAlertDialog();
        } else {
            // When connected, the version check decides everything that follows. The offline path
            // instead waits for the retry button in networkAlertDialog, which skips the version
            // check entirely.
            appVersionCheck();
        }

    }


    /**
     *  アプリバージョンの最新かチェック
     */
    private void appVersionCheck() {
        // Logs a method name read from the current thread's stack trace, to trace progress through
        // the start-up sequence.
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        //Send Params to Server
        Map<String, String> params = new HashMap<String, String>();
        // The area id is fixed at "1" for this request; getAppColor sends its area under the key
        // "area" instead.
        params.put("area_id", "1");

        //API Communication
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Starts as null so that the finally block disconnects only a connection that was
                // actually opened.
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) ConnectionManager.getAPIURL("api/application/version/check").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    // setParams returns the connection to use, and the parameters must be written
                    // before connect() is called.
                    connection = ConnectionManager.setParams(connection, params);
                    connection.connect();
                    //Check API Response
                    if (Integer.valueOf(connection.getResponseCode()) == HttpURLConnection.HTTP_OK) {
                        //Response JSONData
                        InputStream stream = connection.getInputStream();
                        // The response must contain a non-empty "result" object whose result_code
                        // equals 200 (HTTP_OK is reused as the server's success code). Any other
                        // outcome ends in an exception.
                        JSONObject json = ConnectionManager.getInputStreamToJSON(stream);
                        JSONObject result = json.getJSONObject("result");
                        if (result.length() > 0) {
                            if (result.getInt("result_code") == HttpURLConnection.HTTP_OK) {
                                int resultCode;
                                // The server's version string is read from the top level of the
                                // response, not from inside "result".
                                String androidVersion = json.getString("Android_version");
                                // versionName is the app's own version string from the package
                                // manager; it is the second argument to compareVersion.
                                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                                if (androidVersion.equals(null) || androidVersion.equals("")) {
                                    // エラーの時（Androidのバージョン本来存在する）
                                    resultCode = -1;
                                } else {
                                    // A split limit of 0 drops trailing empty strings. For
                                    // example, "2.1.0" gives three parts and is accepted, while
                                    // "2.1" gives two parts and leads to resultCode -1.
                                    String[] serverVersion = androidVersion.split("\\.", 0);
                                    if (serverVersion.length == 3) {
                                        // compareVersion returns true only when the server's
                                        // version is strictly newer than the installed one.
                                        if (compareVersion(androidVersion, versionName)) {
                                            // アップデートの時
                                            resultCode = 1;
                                        } else {
                                            // アップデート不要の時
                                            initializeDB();
                                            // The database must exist before the user_info columns
                                            // are inspected. These steps run on this worker thread
                                            // before the UI is told to continue with loginProcess.
                                            checkUserInfoTable();
                                            initNCMB();
                                            resultCode = 0;
                                        }
                                    } else {
                                        // エラーの時（Androidのバージョン本来存在する）
                                        resultCode = -1;
                                    }

                                }

                                // The result is copied into a final local so the Runnable can read
                                // it. Its values mean -1 for an error, 1 for an update and 0 to
                                // proceed.
                                final int fResult = resultCode;
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fResult == -1) {
                                            errorAlertDialog();
                                        } else if (fResult == 1) {
                                            dialogVersionUp();
                                        } else if (fResult == 0) {
                                            loginProcess();
                                        }
                                    }
                                });

                            } else {
                                //API Error
                                final String error = result.getString("err");
                                // The server's "err" text becomes the exception message, which the
                                // catch block shows in the error dialog.
                                throw new Exception(error);
                            }
                        } else {
                            //APIに繋がらない時の対応
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }
                    } else {
                        //APIに繋がらない時の対応
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                    // Any failure ends here and shows the exception's message in an error dialog.
                    // This includes HTTP errors, JSON parse errors, a missing package info and
                    // non-numeric version parts.
                    CustomAlertDialog.errorDialog(SplashActivity.this, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (connection != null) {
                        // The connection is released on every path, including after an exception.
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * バージョンを比較する
     *
     * @param fVersion サーバのバージョン
     * @param sVersion アプリのバージョン
     * @return true の場合、アップデートする
     */
    private boolean compareVersion(String fVersion, String sVersion) {
        // Compares major, minor and patch numerically, in that order, and returns true as soon as
        // the server's part is greater. It returns false when the server's part is smaller or all
        // three parts are equal. For example, "1.10.0" against "1.9.5" has equal majors, then 10 >
        // 9, so it returns true. Each part must parse as an integer, or a NumberFormatException
        // propagates to appVersionCheck's catch.
        String[] fServerVersion = fVersion.split("\\.", 0);
        String[] sServerVersion = sVersion.split("\\.", 0);

        if (Integer.parseInt(fServerVersion[0]) > Integer.parseInt(sServerVersion[0])) {
            return true;
        } else if (Integer.parseInt(fServerVersion[0]) == Integer.parseInt(sServerVersion[0])) {
            if (Integer.parseInt(fServerVersion[1]) > Integer.parseInt(sServerVersion[1])) {
                return true;
            } else if (Integer.parseInt(fServerVersion[1]) == Integer.parseInt(sServerVersion[1])) {
                // The patch level is reached only when both major and minor are equal. For
                // example, "2.3.4" against "2.3.4" returns false, so no update is shown.
                if (Integer.parseInt(fServerVersion[2]) > Integer.parseInt(sServerVersion[2])) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * サーバ側のバージョンが新しい場合に
     * ユーザ側へ通知させるためダイアログ表示する
     * 「最新バージョンのアプリがあります。\n
     * アプリのアップデートを行ってください。」と表示する
     */
    private void dialogVersionUp() {

        // This dialog is shown on the UI thread when the server reports a newer version. Both OK
        // and cancel end the splash activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("アプリのアップデート");

        builder.setMessage("最新バージョンのアプリがあります。\nアプリのアップデートを行ってください。");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The activity is finished first, so returning from the store does not land on the
                // splash screen again.
                finish();
                try {
                    // The store app's market scheme is tried first. If no app handles it,
                    // ActivityNotFoundException triggers the web URL fallback.
                    startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.zalvano.kumatoku")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.zalvano.kumatoku")));
                }

                // Stores 1 under "CHECKVERSION" after the user accepts the update; this activity
                // never reads the value back.
                PreferencesUtils.saveInt(SplashActivity.this, "CHECKVERSION", 1);
            }
        });

        /**　ダイアログをCancelした時の処理
         * バックキーを押した時に、アプリを終了する
         */
        builder.setCancelable(true);
        // Cancelling the dialog, for example with the back key, closes the splash screen without
        // updating.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * アプリのテーマ色を取る
     */
    private void getAppColor() {
        // Fetches two theme colours and stores them through setAppColor. loginProcess starts it
        // without waiting, so it runs in parallel with the rest of the login flow.
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

        // サーバへ送信するデータ（連想配列）
        Map<String, String> params = new HashMap<String, String>();
        params.put("area", "1");

        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) ConnectionManager.getAPIURL("api/theme/color").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    connection = ConnectionManager.setParams(connection, params);
                    connection.connect();

                    // APIの接続をチェックする
                    if (Integer.valueOf(connection.getResponseCode()) == HttpURLConnection.HTTP_OK) {

                        // APIのレスポンスをJSONObejectに変換する
                        InputStream stream = connection.getInputStream();
                        JSONObject json = ConnectionManager.getInputStreamToJSON(stream);

                        JSONObject result = json.getJSONObject("result");
                        if (result.length() > 0) {

                            if (result.getInt("result_code") == HttpURLConnection.HTTP_OK) {
                                // 正常の時の場合

                                // 1: 一般タブの色、2: QAタブの色
                                String colorValue = json.getString("color");
                                // Each colour arrives as a decimal "R,G,B" string. Type 1 is the
                                // general tab colour and type 2 is the QA tab colour.
                                setAppColor(colorValue, 1);

                                String qAColorValue = json.getString("color2");
                                setAppColor(qAColorValue, 2);

                            } else {
                                // APIのエラー
                                final String error = result.getString("err");
                                throw new Exception(error);
                            }
                        } else {
                            // APIに繋がらない時の対応
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }
                    } else {
                        // APIに繋がらない時の対応
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                    // Errors raise the shared error dialog, but the login flow keeps going because
                    // it never waits on this thread.
                    CustomAlertDialog.errorDialog(SplashActivity.this, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * アプリのテーマ色をセーブする
     *
     * @param value サーバからのRGBの値
     * @param type  タブのRGBの値 1を設定すると、一般タブのRGBの値
     *              2を設定すると、QAタブのRGBの値
     */
    private void setAppColor(String value, int type) {
        // The value must have at least three comma-separated integer parts. Otherwise an exception
        // propagates to getAppColor's catch block.
        String[] colorValues = value.split(",", 0);
        String colorRed = Integer.toHexString(Integer.parseInt(colorValues[0]));
        String colorGreen = Integer.toHexString(Integer.parseInt(colorValues[1]));
        String colorBlue = Integer.toHexString(Integer.parseInt(colorValues[2]));

        String colorCode = "";
        // Single-digit hex values are padded to two digits. For example, "255,128,0" gives "ff",
        // "80" and "0"→"00", which joins to "ff8000".
        if (colorRed.length() < 2) {
            colorRed = "0" + colorRed;
        }

        if (colorGreen.length() < 2) {
            colorGreen = "0" + colorGreen;
        }

        if (colorBlue.length() < 2) {
            colorBlue = "0" + colorBlue;
        }

        // The code passed to SkinManager is six bare hex digits with no leading "#".
        colorCode = colorRed + colorGreen + colorBlue;

        // Any type other than 1 is treated as the QA colour.
        if (type == 1) {
            SkinManager.getSharedManager().setSkinColor(colorCode);
        } else {
            SkinManager.getSharedManager().setQASkinColor(colorCode);
        }
    }

    /**
     * ユーザー情報の保持を確認する
     */
    private void checkIntegrityUserInfo(UserInfo userInfo) {
        // Sends the stored user id and uuid to the server, and lets the answer choose between the
        // main screen and the start screen.
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        String uuid = userInfo.getUuid();
        if (uuid.equals("")) {
            // An empty stored uuid is replaced by a fresh random UUID for this request only. It is
            // not written back to userInfo here.
            uuid = UUID.randomUUID().toString();
        }

        // サーバへ送信するデータ（連想配列）
        final Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", "" + userInfo.getUserId());
        params.put("uuid", uuid);
        // os_flg "1" is sent as a fixed value with every uuid check.
        params.put("os_flg", "1");

        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) ConnectionManager.getAPIURL("api/login_uuid").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    connection = ConnectionManager.setParams(connection, params);
                    connection.connect();

                    // APIの接続をチェックする
                    if (Integer.valueOf(connection.getResponseCode()) == HttpURLConnection.HTTP_OK) {

                        // APIのレスポンスをJSONObejectに変換する
                        InputStream stream = connection.getInputStream();
                        JSONObject json = ConnectionManager.getInputStreamToJSON(stream);

                        JSONObject result = json.getJSONObject("result");
                        Log.d("Result: ", result.toString());

                        // A missing or failed result sends the user to the start screen instead of
                        // showing an error. Only a non-200 HTTP status or an exception reaches the
                        // error dialog, and in that case no screen change happens.
                        final boolean checkUserInfo = result.length() > 0 && result.getInt("result_code") == HttpURLConnection.HTTP_OK;
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // screenTransition must run on the UI thread, because it creates a
                                // Handler bound to the calling thread's looper.
                                screenTransition(checkUserInfo);
                            }
                        });
                    } else {
                        // APIに繋がらない時の対応
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                    // Unlike the other request methods, this one passes the static mContext rather
                    // than SplashActivity.this to the error dialog.
                    CustomAlertDialog.errorDialog(mContext, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }


    /**
     * 起動時のスプラッシュ画面表示
     * ユーザー情報の有無をチェックし、すでにアプリを使用した事があるユーザーはメイン画面、
     * まだ無いユーザーは開始画面へ移る
     * @param checkUserInfo ユーザー情報のチェックの値(true: 存在する、 false: 存在しない)、この値の有無で遷移画面が分岐する
     */
    private void screenTransition(final boolean checkUserInfo) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // The Handler posts to the looper of the thread that calls this method, and the transition
        // fires after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // [2000/1000秒後]に処理したい内容
                Intent intent = new Intent();
                Log.d(ServerTag, "screenTransition ' checkUserInfo : " + checkUserInfo);
                if (checkUserInfo) {
                    // ユーザー情報あり（すでにアプリを使用した事があるユーザー）→メイン画面遷移
                    getUserInfo();
                    intent.setClass(SplashActivity.this, MainActivity.class);
                } else {
                    // ユーザー情報なし → 開始画面
                    intent.setClass(SplashActivity.this, AppStartActivity.class);
                    // Users without confirmed server-side data reach the start screen with
                    // NEW_DEVICE set to false.
                    intent.putExtra("NEW_DEVICE", false);
                }
                startActivity(intent);
                // Finishing removes the splash screen from the back stack. The fade animation is
                // applied after startActivity and finish so that it covers this transition.
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, 2000);
    }

    /**
     * 起動時のスプラッシュ画面表示
     * ユーザー情報の無いユーザー新規のため、利用規約へ遷移する
     */
    private void screenTransitionNew() {
        // Used when no local user info exists: after the same 2000 ms delay, the terms of use
        // screen is opened instead of the start screen.
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // [2000/1000秒後]に処理したい内容
                Intent intent = new Intent();
                intent.setClass(SplashActivity.this, TermsOfUseActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, 2000);
    }


    /**
     * ネットワーク接続が未接続の場合のアラートダイアログ
     */
    private void networkAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ネットワークエラー");
        builder.setMessage("ネットワークに接続されていません。\n設定を変更するか、電波の良い場所で再読み込みしてください。");
        // The retry button checks connectivity again and either shows a fresh copy of this dialog
        // or continues the start-up.
        builder.setPositiveButton("もう一度接続", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // ネットワークへの接続チェック
                if (!NetworkUtil.isConnected(SplashActivity.this)) {
                    // The old dialog is dismissed before networkAlertDialog builds a replacement,
                    // so two copies are never stacked.
                    if (alertDialogNetWork != null) {
                        // すでにダイアログがある場合
                        if (alertDialogNetWork.isShowing()) {
                            alertDialogNetWork.dismiss();
                        }
                    }
                    // ネットワークに未接続の場合
                    networkAlertDialog();
                } else {
                    // These are the same setup steps as the no-update branch of appVersionCheck,
                    // but here they run on the UI thread and the version check is skipped.
                    initializeDB();
                    checkUserInfoTable();
                    initNCMB();
                    loginProcess();
                }
            }
        });

        /**　ダイアログをCancelした時の処理
         * バックキーを押した時に、アプリを終了する
         */
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // The new dialog is stored before it is shown, so a later retry can find and dismiss it.
        alertDialogNetWork = builder.create();
        alertDialogNetWork.show();
    }

    /**
     * DB基本チェック(アプリの初回時のDB作成)
     */
    private boolean initializeDB() {
        // Acts only when the database file does not exist yet: it creates an empty database and
        // then copies the bundled asset into it. It returns true only when that copy fails.
        DBHelper dbHelper;
        boolean errorFlag = false;
        if (!FileUtil.isDB(this, "local_sns.sqlite")) {
            // DBが存在しない場合、データベースファイルを作成
            dbHelper = new DBHelper(this, "local_sns.sqlite");
            dbHelper.createEmptyDatabase();
            // copyAssetsDB's success is inverted, so a failed copy yields true, matching the
            // method's error-flag meaning.
            errorFlag = FileUtil.copyAssetsDB(SplashActivity.this, "local_sns.sqlite") ? false : true;
            dbHelper.close();
        }
        return errorFlag;
    }

    /*
     * NCMB の初期化
     */
    private void initNCMB() {
        // Initialisation runs before getInstallation, the same order used by both callers.
        NCMBUtils.initNCMB(this);
        NCMBUtils.getInstallation();
    }

    /**
     * ログイン処理
     */
    private void loginProcess() {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // The colour request starts first and runs alongside the user-info branch below; nothing
        // here waits for it.
        getAppColor();
        // A null result means no user is stored locally, and that case leads to the terms of use
        // screen.
        userInfo = FuncManager.getUserInfo(SplashActivity.this);
        if (userInfo != null) {
            //ユーザー情報有り保持確認
            PostAPI postAPI = new PostAPI();
            // callbackMethod implements PostAPI.MyClassCallbacks and carries on with the uuid
            // check; getMaintenance is passed this activity.
            postAPI.setCallbacks(this);
            PostAPI.getMaintenance(this);
        } else {
            // ユーザー情報なし
            screenTransitionNew();
        }
    }

    @Override
    public void callbackMethod() {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        //ユーザー情報有り保持確認
        checkIntegrityUserInfo(userInfo);
    }

    /**
     * 通信エラーのダイアログ
     */
    private void errorAlertDialog() {
        // Shown when appVersionCheck gets an empty or malformed version string. Both OK and cancel
        // end the splash screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.err_title__common));
        builder.setMessage("通信エラーが発生しました。アプリを再起動してください。");
        builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });

        /**　ダイアログをCancelした時の処理
         * バックキーを押した時に、アプリを終了する
         */
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * user_infoテーブルのカラムチェック
     */
    private void checkUserInfoTable() {
        // Reads the current column names of user_info, so that columns missing from an older
        // database copy can be added.
        List<String> list = SNSUtil.getTableColumns(this, "user_info");
        checkUserInfoUuidColumn(list);
    }

    /**
     * user_infoテーブルにuuid、areaカラムが存在するかチェックし、無い場合はカラムを追加する
     */
    private void checkUserInfoUuidColumn(List<String> list) {
        // Column names must match exactly and case-sensitively. An empty list leads to both the
        // uuid column and the area column being added.
        boolean uuidExits = false;
        boolean areaExits = false;

        for (int i = 0; i < list.size(); i++) {

            if (list.get(i).toString().equals("uuid")) {
                uuidExits = true;
            }

            if (list.get(i).toString().equals("area")) {
                areaExits = true;
            }

        }

        // Each missing column is added independently, so an existing column is never altered
        // twice.
        if (uuidExits == false) {
            SNSUtil.alterUuidOfUserInfo(this);
        }

        if (areaExits == false) {
            SNSUtil.alterAreaOfUserInfo(this);
        }
    }

    /**
     * ユーザーのプロフィール情報取得
     */
    private void getUserInfo() {
        // Requests the user's profile by user_id and parses the fields into a local UserProfile
        // object.
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        //Send Params to Server
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", "" + userInfo.getUserId());
        Log.d(TAG, "userID" + params);
        //API Communication
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) ConnectionManager.getAPIURL("api/user/profile").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    connection = ConnectionManager.setParams(connection, params);
                    connection.connect();
                    //Check API Response
                    if (Integer.valueOf(connection.getResponseCode()) == HttpURLConnection.HTTP_OK) {
                        //Response JSONData
                        InputStream stream = connection.getInputStream();
                        JSONObject json = ConnectionManager.getInputStreamToJSON(stream);
                        JSONObject result = json.getJSONObject("result");
                        Log.d(TAG, "response: " + json.toString());

                        if (result.length() > 0) {
                            if (result.getInt("result_code") == HttpURLConnection.HTTP_OK) {

                                UserProfile userProfile = new UserProfile();
                                userProfile.nickname = json.getString("nickname");
                                userProfile.imageUser = json.getString("image_user");
                                userProfile.gender = json.getString("gender");
                                // point_cnt and area arrive as strings and are parsed to int,
                                // while age, roles and cnt_remaining_coupon are read directly as
                                // numbers. A missing key or a non-numeric value throws into the
                                // catch block.
                                userProfile.pointCnt = Integer.parseInt(json.getString("point_cnt"));
                                userProfile.area = Integer.parseInt(json.getString("area"));
                                userProfile.age = json.getInt("age");
                                userProfile.roles = json.getInt("roles");
                                userProfile.cntRemainingCoupon = json.getInt("cnt_remaining_coupon");
                                userProfile.userCode = json.getString("user_code");

                            } else {
                                //API Error
                                final String error = result.getString("err");
                                // As in the other requests, a server "err" string becomes the
                                // message of the error dialog.
                                throw new Exception(error);
                            }
                        } else {
                            //APIに繋がらない時の対応
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }
                    } else {
                        //APIに繋がらない時の対応
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                    // Errors show the shared dialog, but MainActivity has usually been started
                    // already, because screenTransition does not wait for this thread.
                    CustomAlertDialog.errorDialog(SplashActivity.this, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

}
