/*
 * Loads the user's coin expiry entries from the server and shows them as a list, or shows an
 * explanatory empty state. onCreate starts a worker thread that POSTs the user id. A result code
 * of 200 hands the "deadline_list" array to setCoinDeadline on the UI thread, 209 switches
 * straight to coinDeadlineEmpty, and anything else becomes an error dialog. setCoinDeadline turns
 * each entry into a CoinDeadlineInfo whose date is held as a "/Date(ms)/" string, and
 * CoinDeadlineAdapter renders those entries. Both states toggle the same two layout areas, so each
 * path that reaches either method leaves exactly one area visible.
 */
package jp.zalvano.kumatoku.coinDeadline;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinDeadlineActivity extends CustomActionBarActivity {

    /**
     * Action bar color from the "ActionBarColor" intent extra, falling back to the current skin
     * color.
     */
    private int mThemeColor;
    /**
     * Set from the response's "owned_coins" value on the worker thread when the result code is
     * 200.
     */
    private int mOwnedCoins; // 利用可能なコイン

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
        super.onCreate(savedInstanceState, R.layout.activity_coin_deadline, mThemeColor, "コイン有効期限", BUTTON_BACK, BUTTON_NONE);

        // The request starts as soon as the layout is set, so the list reloads each time the
        // activity is created.
        getCoinDeadlineList(); // コイン有効期限取得

    }


     /**
     * コイン有効期限取得
     */
    private void getCoinDeadlineList() {
        final UserInfo myInfo = FuncManager.getUserInfo(this);
        Map<String, String> params = new HashMap<String, String>();
        // Only the user id is sent; it is turned into a string by concatenation.
        params.put("user_id", myInfo.getUserId() + "");

        final Map<String, String> connectionParams = params;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = ConnectionManager.getAPIURL("api/payment/expired_coin/list");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept", "application/json");

                    // setParams returns the connection used for the request, so its result
                    // replaces the variable.
                    urlConnection = ConnectionManager.setParams(urlConnection, connectionParams);

                    urlConnection.connect();
                    int statusCode = urlConnection.getResponseCode();

                    // Any status other than 200 is reported with the generic connection-failure
                    // message.
                    if (Integer.valueOf(statusCode) == 200) {
                        JSONObject jsonResponse = ConnectionManager.getInputStreamToJSON(urlConnection.getInputStream());
                        JSONObject jsonResult = jsonResponse.getJSONObject("result");

                        if (jsonResult.length() > 0) {
                            int resultCode = jsonResult.getInt("result_code");
                            if (resultCode == 200) {

                                mOwnedCoins = jsonResponse.getInt("owned_coins"); // 利用可能なコイン
                                // Declared final so the UI-thread runnable below can read it;
                                // views are touched only inside runOnUiThread.
                                final JSONArray deadlineList = jsonResponse.getJSONArray("deadline_list"); // コイン有効期限リスト

                                CoinDeadlineActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setCoinDeadline(deadlineList); // コイン有効期限リスト セット
                                    }
                                });

                            } else if (resultCode == 209) {
                                // Result code 209 skips parsing "deadline_list" and goes straight
                                // to the empty state.
                                CoinDeadlineActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        coinDeadlineEmpty(); // コイン有効期限リストが存在しない
                                    }
                                });

                            } else {
                                String errorMessage = jsonResult.getString("err");
                                // Other result codes surface the server's "err" text; a missing
                                // "err" key throws JSONException instead, and that exception's
                                // message is shown.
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
                    // Every failure, including JSON and I/O errors, ends here and shows the
                    // exception's message.
                    CustomAlertDialog.errorDialog(CoinDeadlineActivity.this, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (urlConnection != null) {
                        // Runs on every path so the connection is released even after an error.
                        urlConnection.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * コイン有効期限リストセット
     */
    private void setCoinDeadline(JSONArray deadlineList) {

        // An empty array gets the same empty state as result code 209.
        if (deadlineList.length() == 0) {
            coinDeadlineEmpty(); // コイン有効期限リスト存在しない
            return;
        }

        // The list is built in full before any view changes, so a JSONException partway through
        // leaves the list and empty areas as they were.
        final ArrayList<CoinDeadlineInfo> cdInfoList = new ArrayList<CoinDeadlineInfo>();

        try {
            CoinDeadlineInfo cdInfo;
            JSONObject deadlineCoin;
            for (int i = 0; i < deadlineList.length(); i++) {
                deadlineCoin = deadlineList.getJSONObject(i);
                cdInfo = new CoinDeadlineInfo();

                // A missing "date" or "num_of_coins" key throws JSONException, which drops the
                // whole list; it is logged and the user is told.
                String deadline_date = deadlineCoin.getString("date");
                if ((deadline_date != null) && (!deadline_date.isEmpty())) {
                    try {
                        // SimpleDateFormat uses the device's default time zone, so a "yyyy-MM-dd"
                        // value becomes that day's local midnight in epoch milliseconds; a new
                        // formatter is created for each entry.
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        java.util.Date deadlineDate = formatter.parse(deadline_date);
                        long milliseconds = deadlineDate.getTime();

                        // Wrapped as "/Date(ms)/", the form that CoinDeadlineAdapter passes to
                        // SNSDateUtils for display.
                        cdInfo.setDeadlineDate("/Date(" + milliseconds + ")/"); // 有効期限

                    } catch (ParseException e) {
                        // An unparseable date gets this fixed fallback value rather than dropping
                        // the entry; an empty date leaves the field null.
                        cdInfo.setDeadlineDate("/Date(1406841597000)/"); // 暫定
                    }
                }

                // Parsed as a decimal integer, so "12" becomes 12 and the row shows 12枚; an empty
                // value leaves the count at 0.
                String num_of_coins = deadlineCoin.getString("num_of_coins");
                if ((num_of_coins != null) && (!num_of_coins.isEmpty())) {
                    cdInfo.setNumOfCoin(Integer.parseInt(num_of_coins)); // 残コイン数
                }

                cdInfoList.add(cdInfo); // コイン有効期限リストに追加
            }

            // Each entry is either added or the loop throws, and the array is non-empty here, so
            // this check always passes.
            if (cdInfoList.size() != 0) {

                RelativeLayout areaListCoinDeadline = (RelativeLayout)findViewById(R.id.areaListCoinDeadline); // コイン有効期限リスト
                RelativeLayout areaNotCoinDeadline = (RelativeLayout)findViewById(R.id.areaNotCoinDeadline); // コイン有効期限リスト存在しない

                areaListCoinDeadline.setVisibility(View.VISIBLE);
                areaNotCoinDeadline.setVisibility(View.GONE);

                // The resource id 0 is not used for rows, because the adapter's getView inflates
                // its own layout.
                CoinDeadlineAdapter adapter = new CoinDeadlineAdapter(CoinDeadlineActivity.this, 0, cdInfoList);
                ListView listView = (ListView) findViewById(R.id.txtListCoinDeadline);
                listView.setAdapter(adapter);
            }

        } catch (JSONException e) {
            Log.e(null, "パースー中に予期せぬエラーが発生しました", e);
            // A parse error shows the generic connection-failure message, not the exception text.
            CustomAlertDialog.errorDialog(this, getString(R.string.err_title__common), getString(R.string.err_msg__api_connection_failed));
        }
    }

    /**
     * コイン有効期限リスト存在しない
     */
    private void coinDeadlineEmpty() {

        // Reached from the 209 response and from an empty array, and in both cases it runs on the
        // UI thread.
        RelativeLayout areaListCoinDeadline = (RelativeLayout)findViewById(R.id.areaListCoinDeadline); // コイン有効期限リスト
        RelativeLayout areaNotCoinDeadline = (RelativeLayout)findViewById(R.id.areaNotCoinDeadline); // コイン有効期限リスト存在しない

        areaListCoinDeadline.setVisibility(View.GONE);
        areaNotCoinDeadline.setVisibility(View.VISIBLE);

        final UserInfo myInfo = FuncManager.getUserInfo(this);
        // Roles 4 and 3 with coupons remaining get the same membership text.
        if ((myInfo.getUserRole() == 4) && (myInfo.getCouponRemainCount() != 0 )) { // ロール4 クーポン残あり
            TextView txtNoCoinDead = (TextView)findViewById(R.id.txtNoCoinDead); // コイン有効期限
            txtNoCoinDead.setText("現在会員中です。\nコインはカウントされません。\n会員解約後、180日の有効期限が発生します。");
        } else if ((myInfo.getUserRole() == 3) && (myInfo.getCouponRemainCount() != 0)) { // ロール3 クーポン残あり
            TextView txtNoCoinDead = (TextView)findViewById(R.id.txtNoCoinDead); // コイン有効期限
            txtNoCoinDead.setText("現在会員中です。\nコインはカウントされません。\n会員解約後、180日の有効期限が発生します。");
        } else if (myInfo.getCouponRemainCount() == 0) { // クーポン残なし
            TextView txtNoCoinDead = (TextView)findViewById(R.id.txtNoCoinDead); // コイン有効期限
            txtNoCoinDead.setText("プレミアムコインはありません。");
        }
    }

}
