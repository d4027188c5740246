/*
 * Sends bookmark changes, user reports, maintenance checks and Google Play purchase results to the
 * app's HTTP API, each as an HttpURLConnection POST on a new background thread. Every request
 * builds a string map, lets ConnectionManager resolve the URL and attach the map, and accepts the
 * reply only when the HTTP code is 200, the "result" object is non-empty and its result_code is
 * 200. Outcomes flow back through callback interfaces kept in static fields, so a setter called on
 * any instance replaces the callback for every caller. Reporting runs in order: action sheet, then
 * input dialog, then request. The maintenance and purchase calls need their callbacks registered
 * beforehand, and most calls need a Context that is an Activity.
 */
package jp.zalvano.kumatoku.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.util.Purchase;
import jp.zalvano.kumatoku.common.ui.ActionSheetView;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONObject;

/**
 * Has no instance fields; instances exist to reach the callback setters and the two non-static
 * purchase methods.
 */
public class PostAPI {

    private static String TAG = PostAPI.class.getSimpleName();
    /**
     * Called with the purchase type when getMaintenanceKinggaku sees status 0, or when the user
     * presses OK on a maintenance dialog whose status is neither 0 nor 1.
     */
    private static MyClassCallbacksKinggaku _myClassCallbacksKinggaku;
    /**
     * Same role as the field above for getMaintenance, with no argument.
     */
    private static MyClassCallbacks _myClassCallbacks;
    /**
     * Both purchase fields share one interface, but only the success method is invoked on
     * mSuccessCallbacks and only the failure method on mFailureCallbacks, so one object may be
     * registered for both.
     */
    private static PurchaseCallbacks mSuccessCallbacks;
    private static PurchaseCallbacks mFailureCallbacks;

    public interface MyClassCallbacks
    {
        void callbackMethod();

    }
    public interface MyClassCallbacksKinggaku
    {
        void callbackMethodKinggaku(int type);

    }
    public void setCallbacks(MyClassCallbacks callbacks)
    {
        // Writes a static field through this, so the most recent registration from any instance is
        // the one used.
        this._myClassCallbacks = callbacks;
    }
    public void setCallbacksKinggaku(MyClassCallbacksKinggaku callbacks)
    {
        this._myClassCallbacksKinggaku = callbacks;
    }

    public interface PurchaseCallbacks
    {
        void callbackPurchaseSuccessMethod();
        /**
         * Receives the user id read on the calling thread before the request, and the same
         * Purchase whose fields were posted.
         */
        void callbackPurchaseFailureMethod(int userId, Purchase purchaseInfo);

    }

    public void setPurchaseSuccessCallbacks(PurchaseCallbacks callbacks)
    {
        this.mSuccessCallbacks = callbacks;
    }
    public void setPurchaseFailureCallbacks(PurchaseCallbacks callbacks)
    {
        this.mFailureCallbacks = callbacks;

    }

    /**
     * ブックマーク登録/解除
     * @param mContext コンテキスト
     * @param user_id ユーザーID
     * @param post_id 投稿ID
     * @param status ステータス
     * @param category カテゴリ
     */
    public static void postBookmarkInfo(final Context mContext, int user_id, int post_id, int status, int category) {
        // 記事種別
        int articleType = 2;
        // Maps category to the article_type sent: 0 gives 0, 1 or 2 give 1, and any other value,
        // for example 3 or -1, keeps the default 2.
        if (category == 0) {
            articleType = 0;
        }else if(category == 1 || category == 2) {
            articleType = 1;
        }

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", user_id + "");
        params.put("post_id", post_id + "");
        params.put("article_type", articleType + "");
        // Sends the opposite flag: status 0 posts "1", and any non-zero status, for example 1 or
        // 5, posts "0".
        params.put("status", status == 0 ? "1" : "0");

        // Returns at once with no result; a failure surfaces only as the error dialog from the
        // catch block, and success produces nothing visible.
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;

                try {
                    // Only a relative path is given here; ConnectionManager.getAPIURL turns it
                    // into the full URL.
                    URL url = ConnectionManager.getAPIURL("api/regist/bookmark");

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");

                    //パラメーター設定
                    conn = ConnectionManager.setParams(conn, params);

                    // 接続
                    conn.connect();

                    // Any non-200 HTTP code is turned into the generic connection-failed message
                    // before the body is read.
                    Integer status = conn.getResponseCode();
                    if(status != 200) {
                        throw new Exception(mContext.getString(R.string.err_msg__api_connection_failed));
                    }

                    JSONObject json = ConnectionManager.getInputStreamToJSON(conn.getInputStream());
                    // getJSONObject throws when "result" is missing, and the catch below treats
                    // that like any other failure.
                    JSONObject result = json.getJSONObject("result");
                    // An empty result object is reported with the same generic message as a bad
                    // HTTP code.
                    if (result.length() <= 0) {
                        throw new Exception(mContext.getString(R.string.err_msg__api_connection_failed));
                    }
                    int resultCode = result.getInt("result_code");
                    if (resultCode != 200) {
                        // When result_code is not 200, the server's "err" text becomes the
                        // exception message, and with it the dialog body.
                        String errMsg = result.getString("err");
                        throw new Exception(errMsg);
                    }
                }
                catch(final Exception err) {
                    // Every failure in the try block, whether network, JSON or server-reported,
                    // ends here and is shown through CustomAlertDialog.errorDialog.
                    err.printStackTrace();
                    // Error Dialog
                    CustomAlertDialog.errorDialog(mContext, mContext.getString(R.string.err_title__common), err.getLocalizedMessage());
                }
                finally
                {
                    // conn stays null when getAPIURL or openConnection throws, so the check avoids
                    // calling disconnect on nothing.
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 通報メッセージ
     * @param mContext コンテキスト
     * @param post_id ポストID
     * @param func_id ファンクションID
     */
    public static void reportProcessing(final Context mContext, final int post_id, final int func_id) {
        // Offers a single option; a tap on any row takes the same path, so the position is only
        // logged.
        ActionSheetView.show(mContext, "通報しますか？", new String[]{"通報します"}, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, final long l) {
                Log.e("xxx", i + "");
                ActionSheetView.dismissDialog();
                // The action sheet is dismissed before the input dialog opens, so only one of them
                // is on screen.
                dialogReport(mContext, post_id, func_id);
            }
        });
    }

    /**
     * ダイアログ通報メッセージ
     * @param mContext コンテキスト
     * @param post_id ポストID
     * @param func_id ファンクションID
     */
    private static void dialogReport(final Context mContext, final int post_id, final int func_id) {
        LayoutInflater factory = LayoutInflater.from(mContext);
        // Inflated with a null root because the AlertDialog, not a parent view, hosts the layout.
        final View dialogView = factory.inflate(R.layout.custom_dialog_report, null);
        final EditText editView = (EditText) dialogView.findViewById(R.id.edtReport);
        // 入力欄付きのダイアログを表示する
        new AlertDialog.Builder(mContext)
                .setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // checkReport returns null when the text is acceptable and an error
                        // message otherwise; a non-null message blocks sending.
                        String errorReport = CheckInput.checkReport(editView.getText().toString());
                        if (errorReport != null) {
                            CustomAlertDialog.errorDialog(mContext, "入力チェックエラー", errorReport);
                        } else {
                            // The text is read again from the EditText, which holds the same
                            // contents that were just checked.
                            postReport(mContext, editView.getText().toString(), post_id, func_id);
                        }
                        // The soft keyboard is hidden after both the error and the send outcome,
                        // because the button closes the dialog either way.
                        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(editView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    // Pressing the button is enough to dismiss the AlertDialog, so nothing is
                    // sent.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 他に何もしない
                    }
                })
                .show();
    }


    /**
     * 通報メッセージ
     * @param mContext コンテキスト
     * @param message メッセージ
     * @param post_id ポストID
     * @param func_id ファンクションID
     */
    private static void postReport(final Context mContext, String message, int post_id, int func_id) {

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("post_id", post_id + "");
        params.put("func_id", func_id + "");
        // The user's text is posted unchanged; validation has already happened in dialogReport.
        params.put("text", message);

        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;

                try {
                    URL url = ConnectionManager.getAPIURL("api/send/notice");

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");

                    //パラメーター設定
                    conn = ConnectionManager.setParams(conn, params);

                    // 接続
                    conn.connect();

                    Integer status = conn.getResponseCode();
                    if(status != 200) {
                        throw new Exception(mContext.getString(R.string.err_msg__api_connection_failed));
                    }

                    JSONObject json = ConnectionManager.getInputStreamToJSON(conn.getInputStream());
                    JSONObject result = json.getJSONObject("result");
                    if (result.length() <= 0) {
                        throw new Exception(mContext.getString(R.string.err_msg__api_connection_failed));
                    }
                    int resultCode = result.getInt("result_code");
                    if (resultCode != 200) {
                        String errMsg = result.getString("err");
                        throw new Exception(errMsg);
                    }

                    // On success, CustomAlertDialog.errorDialog is reused to show a thank-you
                    // title and message rather than an error.
                    CustomAlertDialog.errorDialog(mContext, "通報しました","ご報告ありがとうございます");
                }
                catch(Exception err) {
                    // Shows err.getMessage(), which is either the generic connection-failed text
                    // or the server's "err" string.
                    err.printStackTrace();
                    // Error Dialog
                    CustomAlertDialog.errorDialog(mContext, mContext.getString(R.string.err_title__common), err.getMessage());
                }
                finally
                {
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * メンテナンス情報取得
     * @param mContext コンテキスト
     */
    public static void getMaintenance(final Context mContext) {

        final HashMap<String, String> params = new HashMap<String, String>();
        // area_id is always "1" in this request.
        params.put("area_id", "1");

        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;

                try {
                    URL url = ConnectionManager.getAPIURL("api/maintenance");

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");

                    //パラメーター設定
                    conn = ConnectionManager.setParams(conn, params);

                    // 接続
                    conn.connect();

                    Integer status = conn.getResponseCode();
                    if(status != 200) {
                        throw new Exception(mContext.getString(R.string.err_msg__api_connection_failed));
                    }

                    JSONObject json = ConnectionManager.getInputStreamToJSON(conn.getInputStream());
                    JSONObject result = json.getJSONObject("result");
                    if (result.length() <= 0) {
                        throw new Exception(mContext.getString(R.string.err_msg__api_connection_failed));
                    }
                    int resultCode = result.getInt("result_code");
                    if (resultCode != 200) {
                        String errMsg = result.getString("err");
                        throw new Exception(errMsg);
                    }

                    // status and message are read from the top level of the reply, beside "result"
                    // rather than inside it; a missing key throws and ends in the error dialog.
                    final int status2 = json.getInt("status");
                    final String message = json.getString("message");

                    final MaintenanceInfo maintenanceInfo = new MaintenanceInfo();
                    maintenanceInfo.setStatus(status2);
                    maintenanceInfo.setMessage(message);

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // Status 0 continues straight to the registered callback, while any
                            // other value, for example 1 or 2, shows the maintenance dialog with a
                            // null type.
                            if(status2 == 0) {
                                // The callback field is read when this runnable runs, so
                                // setCallbacks must be called before getMaintenance, and the cast
                                // above needs mContext to be an Activity.
                                _myClassCallbacks.callbackMethod();
                            }else {
                                // Maintenance Dialog
                                dialogMaintenance(mContext, maintenanceInfo, null);

                            }
                        }
                    });
                }
                catch(Exception err) {
                    err.printStackTrace();
                    // Error Dialog
                    CustomAlertDialog.errorDialog(mContext, mContext.getString(R.string.err_title__common), err.getMessage());
                }
                finally
                {
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * メンテナンス情報取得
     * @param mContext コンテキスト
     * @param type 購入種別
     */
    public static void getMaintenanceKinggaku(final Context mContext, final int type) {

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("area_id", "1");

        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;

                try {
                    URL url = ConnectionManager.getAPIURL("api/maintenance");

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");

                    //パラメーター設定
                    conn = ConnectionManager.setParams(conn, params);

                    // 接続
                    conn.connect();

                    Integer status = conn.getResponseCode();
                    if(status != 200) {
                        throw new Exception(mContext.getString(R.string.err_msg__api_connection_failed));
                    }

                    JSONObject json = ConnectionManager.getInputStreamToJSON(conn.getInputStream());
                    JSONObject result = json.getJSONObject("result");
                    if (result.length() <= 0) {
                        throw new Exception(mContext.getString(R.string.err_msg__api_connection_failed));
                    }
                    int resultCode = result.getInt("result_code");
                    if (resultCode != 200) {
                        String errMsg = result.getString("err");
                        throw new Exception(errMsg);
                    }

                    // Parsed the same way as in getMaintenance; only the follow-up differs.
                    final int status2 = json.getInt("status");
                    final String message = json.getString("message");

                    final MaintenanceInfo maintenanceInfo = new MaintenanceInfo();
                    maintenanceInfo.setStatus(status2);
                    maintenanceInfo.setMessage(message);

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // type autoboxes to a non-null Integer when passed below, which is
                            // what routes the dialog's OK button to the Kinggaku callback instead
                            // of the plain one.
                            if(status2 == 0) {
                                _myClassCallbacksKinggaku.callbackMethodKinggaku(type);
                            }else {
                                // Maintenance Dialog
                                dialogMaintenance(mContext, maintenanceInfo, type);

                            }
                        }
                    });
                }
                catch(Exception err) {
                    err.printStackTrace();
                    // Error Dialog
                    CustomAlertDialog.errorDialog(mContext, mContext.getString(R.string.err_title__common), err.getMessage());
                }
                finally
                {
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }


    /**
     * メンテナンスダイアログ
     * @param mContext コンテキスト
     * @param maintenanceInfo メンテナンス情報クラス
     * @param kinggakuType 購入種別(getMaintenanceKinggakuから)、getMaintenanceからはnull
     */
    private static void dialogMaintenance(final Context mContext, final MaintenanceInfo maintenanceInfo, final Integer kinggakuType) {

        // Only status 1 closes the app. Every other non-zero status gets a plain OK button that
        // continues through _myClassCallbacks, or through _myClassCallbacksKinggaku with the type
        // when the dialog came from getMaintenanceKinggaku.
        String buttonName = "O K";
        if(maintenanceInfo.getStatus() == 1) {
            buttonName = "アプリを閉じる";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(maintenanceInfo.getMessage());
        builder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        // Status 1 never reaches a callback: the user is sent to MainActivity
                        // instead.
                        if (maintenanceInfo.getStatus() == 1) {
                            Intent intent = new Intent(mContext, MainActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                            // MainActivity in the task, so that instance receives the intent.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // The extra is left for MainActivity to act on; this method only
                            // starts the activity.
                            intent.putExtra("isExitApplication", true);
                            mContext.startActivity(intent);
                        } else if (kinggakuType != null) {
                            _myClassCallbacksKinggaku.callbackMethodKinggaku(kinggakuType);
                        } else {
                            _myClassCallbacks.callbackMethod();
                        }
                    }
                });
            }
        });
        // A cancel, such as the back key, closes the dialog without running the button handler, so
        // neither the restart nor any callback happens.
        builder.setCancelable(true);
        // The dialog is built on the calling thread but shown through runOnUiThread; since both
        // maintenance methods already call this on the UI thread, the show runs immediately.
        final AlertDialog alertDialog = builder.create();

        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                alertDialog.show();
            }
        });
    }

    /**
     * Posts a completed purchase to the payment result endpoint and reports the outcome through
     * mSuccessCallbacks or mFailureCallbacks on the worker thread; both must be registered, and
     * context must give FuncManager a user.
     */
    public void updateMonthlyPurchaseInfo(final Context context, final Purchase purchase) {

        // The user id is read once on the calling thread and captured for both the request and the
        // failure callback.
        final int userId = FuncManager.getUserInfo(context).getUserId();
        Log.d(TAG, String.valueOf(userId));

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId + "");
        // Each Purchase field is sent as a string under its own key, with purchaseTime and
        // purchaseState converted from numbers by concatenation.
        params.put("orderId", purchase.getOrderId());
        params.put("packageName", purchase.getPackageName());
        params.put("productId", purchase.getSku());
        params.put("purchaseTime", purchase.getPurchaseTime()+"");
        params.put("purchaseState", purchase.getPurchaseState() + "");
        params.put("developerPayload", purchase.getDeveloperPayload());
        params.put("purchaseToken", purchase.getToken());
        params.put("signature", purchase.getSignature());

        Log.d("MonthlyPurchase", "ItemType :" + String.valueOf(purchase.getItemType()));
        Log.d("MonthlyPurchase", "userId" + String.valueOf(userId));
        Log.d("MonthlyPurchase", "OrderId :" + String.valueOf(purchase.getOrderId()));
        Log.d("MonthlyPurchase", "packageName" + String.valueOf(purchase.getPackageName()));
        Log.d("MonthlyPurchase", "productId" + String.valueOf(purchase.getSku()));
        Log.d("MonthlyPurchase", "purchaseTime" + String.valueOf(purchase.getPurchaseTime()));
        Log.d("MonthlyPurchase", "purchaseState" + String.valueOf(purchase.getPurchaseState()));
        Log.d("MonthlyPurchase", "developerPayload" + String.valueOf(purchase.getDeveloperPayload()));
        Log.d("MonthlyPurchase", "signature" + String.valueOf(purchase.getSignature()));

        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;

                try {
                    // Uses a different endpoint from updatePurchaseInfo and sends no num_of_coins.
                    URL url = ConnectionManager.getAPIURL("api/android/payment/result");

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");

                    //パラメーター設定
                    conn = ConnectionManager.setParams(conn, params);

                    // 接続
                    conn.connect();

                    Integer status = conn.getResponseCode();
                    if (status != 200) {
                        // Unlike the dialog-based calls, these messages are only logged in the
                        // catch block and are never shown to the user.
                        throw new Exception("responseCode : " + status);
                    }

                    JSONObject json = ConnectionManager.getInputStreamToJSON(conn.getInputStream());
                    Log.d("TAG", json.toString());
                    JSONObject result = json.getJSONObject("result");
                    if (result.length() <= 0) {
                        throw new Exception("json.length() <= 0");
                    }

                    int resultCode = result.getInt("result_code");
                    if (resultCode != 200) {
                        throw new Exception("resultCode : " + status);
                    }
                    Log.d("TAG", "1");
                    // Runs on the worker thread; an exception thrown from the success callback is
                    // caught below and also triggers the failure callback.
                    mSuccessCallbacks.callbackPurchaseSuccessMethod();
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });

                }
                catch(Exception err) {
                    err.printStackTrace();

                    Log.d("Err","err : " + err.getMessage());
                    // Every failure reaches the caller through this single path, together with the
                    // purchase that was sent.
                    mFailureCallbacks.callbackPurchaseFailureMethod(userId, purchase);

                }
                finally
                {
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
    /**
     * 購入情報更新
     * @param context コンテキスト
     * @param purchase Google Play 購入情報クラス
     */
    public void updatePurchaseInfo(final Context context, final Purchase purchase) {

        // Read on the calling thread, as in updateMonthlyPurchaseInfo, so the failure callback
        // gets the same id that was posted.
        final int userId = FuncManager.getUserInfo(context).getUserId();


        String sku = purchase.getSku();
        // Stays 0 when the SKU matches no entry, and 0 is then sent as num_of_coins.
        int coins = 0;

        // コイン数取得
        final int length = GlobalDefines.PURCHASE_ITEM.length;
        // PURCHASE_ITEM and SHOP_COIN_COUNT are read as parallel arrays: if sku equals
        // PURCHASE_ITEM[2], coins becomes Integer.parseInt(SHOP_COIN_COUNT[2]); the loop does not
        // stop early, so a later duplicate SKU wins.
        for(int i=0;i<length;i++){
            if(sku.equals(GlobalDefines.PURCHASE_ITEM[i])){
                coins = Integer.parseInt(GlobalDefines.SHOP_COIN_COUNT[i]);
            }
        }

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId + "");
        params.put("orderId", purchase.getOrderId());
        params.put("packageName", purchase.getPackageName());
        params.put("productId", purchase.getSku());
        params.put("purchaseTime", purchase.getPurchaseTime()+"");
        params.put("purchaseState", purchase.getPurchaseState() + "");
        params.put("developerPayload", purchase.getDeveloperPayload());
        params.put("purchaseToken", purchase.getToken());
        params.put("signature", purchase.getSignature());
        // The only field this request adds to the monthly version; it carries the coin count found
        // by the loop above.
        params.put("num_of_coins", coins + "");

        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;

                try {
                    URL url = ConnectionManager.getAPIURL("api/android/payment/consumable");

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");

                    //パラメーター設定
                    conn = ConnectionManager.setParams(conn, params);

                    // 接続
                    conn.connect();

                    Integer status = conn.getResponseCode();
                    if (status != 200) {
                        throw new Exception("responseCode : " + status);
                    }

                    JSONObject json = ConnectionManager.getInputStreamToJSON(conn.getInputStream());
                    JSONObject result = json.getJSONObject("result");
                    if (result.length() <= 0) {
                        throw new Exception("json.length() <= 0");
                    }

                    int resultCode = result.getInt("result_code");
                    if (resultCode != 200) {
                        throw new Exception("resultCode : " + status);
                    }

                    // Called on the worker thread with no UI-thread hop, so the callback must
                    // switch threads itself before it touches views.
                    mSuccessCallbacks.callbackPurchaseSuccessMethod();
                }
                catch(Exception err) {
                    err.printStackTrace();

                    // Any failure, including a non-200 result_code, reports the user id and the
                    // purchase back so the caller keeps what it needs to act on the unsent
                    // purchase.
                    mFailureCallbacks.callbackPurchaseFailureMethod(userId, purchase);
                }
                finally
                {
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }



}
