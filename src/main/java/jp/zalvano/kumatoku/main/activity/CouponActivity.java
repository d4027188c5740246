/*
 * Shows one bargain coupon passed in the launching Intent, fetches the user's stamp history for it
 * on a worker thread, and only then fills in the coupon details and up to three stamp slots on the
 * UI thread. Tapping the stamp button checks connectivity, locks the button and asks PostAPI for a
 * maintenance check. The register request starts only from callbackMethod, the
 * PostAPI.MyClassCallbacks hook registered in onStamp. On success it lowers the remaining counts,
 * draws the next stamp slot, tracks the tap and may advance the mission flag. listCouponHistory
 * links the history fetch, setObject and setStamp, and isUseCoupon is handed back to the caller
 * when the screen closes.
 */
package jp.zalvano.kumatoku.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.zalvano.kumatoku.GoogleAnalytics.GAManager;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.SNSDateUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.data.intent.Coupon;
import jp.zalvano.kumatoku.main.data.intent.MissionInfo;
import jp.zalvano.kumatoku.main.data.json.Bargain;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupon screen with a custom action bar (back button only) that receives PostAPI callbacks to
 * continue the stamp flow.
 */
public class CouponActivity extends CustomActionBarActivity implements PostAPI.MyClassCallbacks {

    private static final String TAG = CouponActivity.class.getSimpleName() ;

    /**
     * Read from the "BargainInfo" Intent extra in onCreate; setStamp later lowers its remaining
     * count in place.
     */
    private Bargain mBargain;
    private Coupon mCoupon;
    /* ---------- TagManager用の変数 ----------Start*/
    private GAManager mGam;
    /**
     * The user id, role and post id below are used only to build analytics labels.
     */
    private int mUserID;
    private int mUserRole;
    private int mPostID;
    /* ---------- TagManager用の変数 ----------End*/
    boolean isUseCoupon = false;


    /**
     * The launching Intent must carry a Bargain under "BargainInfo", because its nickname becomes
     * the action bar title before the layout is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* クーポン情報 */
        mBargain = (Bargain) getIntent().getSerializableExtra("BargainInfo");

        /* スーパークラスの呼び出し */
        super.onCreate(savedInstanceState, R.layout.activity_coupon,
                SkinManager.getSharedManager().getSkinColor(),
                mBargain.getNickname(),       //タイトルの名称
                BUTTON_BACK,
                BUTTON_NONE
        ) ;

        //アクション中のスタンプ数の取得
        getCouponHistory();

        // The history request started above reads the user id itself, so it does not depend on
        // these fields being set first.
        UserInfo userInfo = FuncManager.getUserInfo(this);
        mUserID = userInfo.getUserId();
        mUserRole = userInfo.getUserRole();
        mPostID = mBargain.getId();
        mGam = new GAManager(CouponActivity.this);
        //タグ送信
        String label = GAManager.getGALabel(1, mUserID, mUserRole, mPostID);
        // One screen-view event is sent per creation of the activity.
        mGam.trackerSend("クーポン画面", "画面表示", label);
    }

    /**
     * スタンプ数取得
     *
     */
    private void getCouponHistory() {

        // Built on the UI thread and captured as final by the worker thread below, for example
        // coupon_id "12" and user_id "34".
        final Map<String, String> params = new HashMap<>();
        params.put("coupon_id", "" + mBargain.getId());
        params.put("user_id", "" + FuncManager.getUserInfo(this).getUserId());


        // The request runs on a plain background thread because Android rejects network calls on
        // the main thread; UI work is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) ConnectionManager.getAPIURL("api/coupon/count").openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");

                    // setParams returns the connection to use, so the reference is reassigned
                    // before connect.
                    con = ConnectionManager.setParams(con, params);

                    con.connect();

                    // The boxed Integer is unboxed for the comparison with the int constant, so
                    // this is a value check.
                    Integer status = con.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {

                        //JSON取得
                        JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());
                        // An empty "result" object is treated like a connection failure and
                        // handled in the else branch below.
                        JSONObject jsonResult  = json.getJSONObject("result") ;

                        if (jsonResult.length() > 0) {
                            int resultCode = jsonResult.getInt("result_code");

                            // Only result_code 200 stores the history and fills the screen, so
                            // after any failure the coupon details are never shown.
                            if (resultCode == 200) {
                                // Written here on the worker thread and read later on the UI
                                // thread by setObject and setStamp.
                                listCouponHistory = json.getJSONArray("history");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setObject();
                                    }
                                });
                            }
                            else {
                                // The server's "err" text becomes the exception message and is
                                // shown in the dialog in the catch block.
                                String errMsg = jsonResult.getString("err");
                                throw new Exception(errMsg);
                            }
                        }
                        else {
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }
                    }
                    else {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    //エラーダイアログ
                    CustomAlertDialog.errorDialog(CouponActivity.this, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    // Runs on success and failure alike, so the connection is always released.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 画面設定
     */
    private void setObject() {
        /* 商品名 */
        ((TextView)findViewById(R.id.txtProductName)).setText(mBargain.getGoods());
        /* 定価 */
        TextView txtRegularPrice = (TextView) findViewById(R.id.txtRegularPrice);
        // An empty or null unit shows the price alone; otherwise the unit is appended, so "980"
        // with "円" displays "980円".
        if (mBargain.getPriceRegularUnit() == null || mBargain.getPriceRegularUnit().equals(""))
            txtRegularPrice.setText(mBargain.getPriceRegular());
        else
            txtRegularPrice.setText(String.valueOf(mBargain.getPriceRegular()) + mBargain.getPriceRegularUnit());
        /* お買い得価格 */
        TextView txtCouponPrice = (TextView) findViewById(R.id.txtCouponPrice);
        if (mBargain.getPriceCouponUnit() == null || mBargain.getPriceCouponUnit().equals(""))
            txtCouponPrice.setText(mBargain.getPriceCoupon());
        else
            txtCouponPrice.setText(String.valueOf(mBargain.getPriceCoupon()) + mBargain.getPriceCouponUnit());
        /* 有効期限　*/
        String limitDate = SNSDateUtils.convertedStringDateYYYYMd(mBargain.getCouponPeriod()) + "まで";
        ((TextView)findViewById(R.id.txtLimitDate)).setText(limitDate);
        // 当日予約
        boolean apply = false;
        // apply becomes true if any of the four requirement flags is non-zero; if all four are 0
        // the whole usage-condition block is hidden.
        ImageView imgYoyaku = (ImageView) findViewById(R.id.imgYoyaku);
        // A flag of 0 selects the greyed "g_" drawable; any other value selects the normal
        // drawable and counts as an active requirement.
        if (mBargain.getRequirementTypeYoyaku() == 0) {
            imgYoyaku.setBackgroundResource(R.drawable.g_yoyaku);
        } else {
            imgYoyaku.setBackgroundResource(R.drawable.yoyaku);
            apply = true;
        }
        // ご利用時間
        ImageView imgTime = (ImageView) findViewById(R.id.imgTime);
        if (mBargain.getRequirementTypeTime() == 0) {
            imgTime.setBackgroundResource(R.drawable.g_time);
        } else {
            imgTime.setBackgroundResource(R.drawable.time);
            apply = true;
        }
        // 利用制限（曜日・イベント）
        ImageView imgGentei = (ImageView) findViewById(R.id.imgGentei);
        if (mBargain.getRequirementTypeWeekDay() == 0) {
            imgGentei.setBackgroundResource(R.drawable.g_gentei);
        } else {
            imgGentei.setBackgroundResource(R.drawable.gentei);
            apply = true;
        }
        // 利用制限（クーポンの数）
        ImageView imgGentei2 = (ImageView) findViewById(R.id.imgGentei2);
        if (mBargain.getRequirementTypeLimit() == 0) {
            imgGentei2.setBackgroundResource(R.drawable.g_gentei2);
        } else {
            imgGentei2.setBackgroundResource(R.drawable.gentei2);
            apply = true;
        }
        ((TextView)findViewById(R.id.txtRequirement)).setText(mBargain.getRequirement());
        // 予約、時間、利用制限（曜日・イベント/クーポン）全てOFFの場合は非表示
        if (!apply)
            ((LinearLayout)findViewById(R.id.usingCondition_coupon)).setVisibility(View.GONE);
        /* 残り回数 */
        TextView txtRemainCnt = (TextView) findViewById(R.id.txtRemainCnt);
        // Shows the count as given by the Bargain; setStamp updates this same text after a
        // successful stamp.
        txtRemainCnt.setText(String.valueOf(mBargain.getCntCouponRemaining()));
        /* スタンプシート */
        int resId = 0 ;
        // The sheet background follows the coupon's stamp count: 3 and 2 have their own images,
        // and any other value, including 1 or 0, uses stamp_sheet_1.
        if (mBargain.getCntCoupon() == 3) {
            resId = R.drawable.stamp_sheet;
        } else if (mBargain.getCntCoupon() == 2) {
            resId = R.drawable.stamp_sheet_2;
        } else {
            resId = R.drawable.stamp_sheet_1;
        }
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.layoutStampSheet);
        frameLayout.setBackgroundResource(resId);

        /* レイアウト */
        FrameLayout frameLayout01 = (FrameLayout) findViewById(R.id.layoutStamp1);
        FrameLayout frameLayout02 = (FrameLayout) findViewById(R.id.layoutStamp2);
        FrameLayout frameLayout03 = (FrameLayout) findViewById(R.id.layoutStamp3);
        // All three slots start hidden, so only slots with a matching history entry become
        // visible.
        frameLayout01.setVisibility(View.GONE);
        frameLayout02.setVisibility(View.GONE);
        frameLayout03.setVisibility(View.GONE);

        // Entry i reveals slot i+1; with five entries only the first three are drawn and the rest
        // are ignored.
        for (int i = 0 ; i < listCouponHistory.length() ; i++ ){
            JSONObject jsonCoupon = null;
            try {
                jsonCoupon = listCouponHistory.getJSONObject(i);

                // The slot is made visible before the date is read, so an entry without "date"
                // still shows its stamp, only without the date text.
                if (i == 0 ) {
                    frameLayout01.setVisibility(View.VISIBLE);
                    /* 取得日 */
                    TextView txtStampUseTime = (TextView) findViewById(R.id.txtStampUseTime1);

                    String useDate = jsonCoupon.getString("date");
                    // An empty date leaves the TextView's layout text in place.
                    if (useDate != null && !useDate.isEmpty()) {
                        txtStampUseTime.setText(useDate);
                    }
                } else if (i == 1 ) {
                    frameLayout02.setVisibility(View.VISIBLE);
                    /* 取得日 */
                    TextView txtStampUseTime = (TextView) findViewById(R.id.txtStampUseTime2);

                    String useDate = jsonCoupon.getString("date");
                    if (useDate != null && !useDate.isEmpty()) {
                        txtStampUseTime.setText(useDate);
                    }
                } else if (i == 2 ) {
                    frameLayout03.setVisibility(View.VISIBLE);
                    /* 取得日 */
                    TextView txtStampUseTime = (TextView) findViewById(R.id.txtStampUseTime3);

                    String useDate = jsonCoupon.getString("date");
                    if (useDate != null && !useDate.isEmpty()) {
                        txtStampUseTime.setText(useDate);
                    }
                }
            } catch (JSONException e) {
                // A parse error affects only this entry; the loop continues with the next one.
                Log.e(null, "パース中に予期せぬエラーが発生しました", e);
            }
        }
    }

    /**
     * スタンプを押す
     * @param v
     */
    public void onStamp(View v) {

        // Offline taps stop here with a dialog whose cancel closes the screen, and the button
        // stays enabled.
        if(!NetworkUtil.isConnected(this)) {
            networkAlertDialog() ;
            return;
        }

        // Registers this activity so PostAPI can call callbackMethod, which starts stampProcess.
        PostAPI mPostAPI = new PostAPI();
        // コールバックを受け取れるようにする
        mPostAPI.setCallbacks(CouponActivity.this);

        // メンテナンスの確認
        PostAPI.getMaintenance(CouponActivity.this);

        /* 二重タップ対策 */
        ImageButton ibtnStamp = (ImageButton) findViewById(R.id.btnUseStamp);
        // The button is locked before any request runs; only dialogFailStamp unlocks it, so after
        // a successful stamp it stays disabled for the rest of the screen's life.
        ibtnStamp.setEnabled(false);
        ibtnStamp.setClickable(false);
        // The overlay view is shown together with the lock and hidden again in dialogFailStamp.
        findViewById(R.id.viewButtonDisAble).setVisibility(View.VISIBLE);
    }

    /**
     * スタンプを押す
     */
    private void stampProcess() {

        // Same parameters as the history request, sent to the register endpoint instead.
        final Map<String, String> params = new HashMap<>();
        params.put("coupon_id", "" + mBargain.getId());
        params.put("user_id", "" + FuncManager.getUserInfo(this).getUserId());

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    // Follows the same request and error pattern as getCouponHistory, but failures
                    // go to dialogFailStamp instead of showing the message.
                    con = (HttpURLConnection) ConnectionManager.getAPIURL("api/coupon/regist").openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");

                    con = ConnectionManager.setParams(con, params);

                    con.connect();

                    Integer status = con.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {

                        //JSON取得
                        JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());

                        //result取得
                        JSONObject result = json.getJSONObject("result");

                        if (result.length() > 0) {
                            int resultCode = result.getInt("result_code");
                            // On success all UI and preference work happens on the UI thread:
                            // redraw the stamp, track the tap, then check mission progress.
                            if (resultCode == 200) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setStamp();
                                        // タグ送信
                                        String label = GAManager.getGALabel(1, mUserID, mUserRole, mPostID);
                                        // Sent after setStamp, so only a stamp the server accepted
                                        // is tracked.
                                        mGam.trackerSend("クーポン画面", "「スタンプ」ボタン押下", label);

                                        // ミッション進行中
                                        if (PreferencesUtils.loadString(CouponActivity.this, "MISSION_START_FLAG", "00000")
                                                .equals("11100")) {

                                            // 2ステップまで済んでいる
                                            if (PreferencesUtils.loadString(CouponActivity.this, "MISSION_FLAG", "00000")
                                                    .equals("11000")) {

                                                // 3ステップを済ませる
                                                PreferencesUtils.saveString(CouponActivity.this, "MISSION_FLAG", "11100");

                                                // Runs only when MISSION_START_FLAG is "11100" and
                                                // MISSION_FLAG was "11000"; the flag is saved as
                                                // "11100" before sending, so a later stamp no longer
                                                // matches and does not resend, even if this send
                                                // fails.
                                                SNSUtil.sendMission(CouponActivity.this, new SNSUtil.MissionListener() {
                                                    @Override
                                                    public void onSuccess(MissionInfo missionInfo) {
                                                        // Stack index 2 gives the name of the calling method
                                                        // for the debug log.
                                                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                                        // Shown only after the mission send reports success.
                                                        SNSUtil.stampDialog(CouponActivity.this, 2);
                                                    }

                                                    @Override
                                                    public void onFailure() {
                                                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                                        // On failure the generic connection error is shown,
                                                        // but MISSION_FLAG keeps the "11100" value saved
                                                        // above.
                                                        CustomAlertDialog.errorDialog(CouponActivity.this, getString(R.string.err_title__common), getString(R.string.err_msg__api_connection_failed));
                                                    }
                                                });
                                            }
                                        }

                                    }
                                });
                            }
                            else {
                                // These exception messages are printed only to the stack trace;
                                // the user sees the fixed text from dialogFailStamp.
                                throw new Exception("resultCode = " + resultCode);
                            }
                        }
                        else {
                            throw new Exception("json.length() <= 0");
                        }
                    }
                    else {
                        throw new Exception("onFailure");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unlocks the stamp button so the user can try again.
                    dialogFailStamp();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();

    }

    /**
     * setStamp
     */
    private void setStamp() {
        // Returned to the caller by transitionBack, so the previous screen learns that a coupon
        // was used.
        isUseCoupon = true;
        // bargain refers to the same object as mBargain, so the decrement below changes the coupon
        // this screen holds.
        final Bargain bargain = mBargain;

        // 残り回数を更新
        bargain.setCntCouponRemaining(bargain.getCntCouponRemaining() - 1);

        /* 残り回数 */
        TextView txtRemainCnt = (TextView) findViewById(R.id.txtRemainCnt);
        // The remaining count is lowered locally by one and is not read back from the server
        // response.
        txtRemainCnt.setText(String.valueOf(bargain.getCntCouponRemaining()));

        /* ユーザ情報のバーゲン使用できる残り回数を更新 */
        UserInfo userInfo = FuncManager.getUserInfo(CouponActivity.this);
        // The user's overall coupon count is also lowered by one from the cached UserInfo value.
        SNSUtil.updateCouponRemainCountOfUserInfo(CouponActivity.this, userInfo.getUserId(), userInfo.getCouponRemainCount() - 1);

        /* スタンプ */
        // 履歴の取得に失敗した場合は何枠目か分からないので押さない
        if (listCouponHistory == null) {
            // With no history there is no known slot to draw, but both counts above have already
            // been lowered.
            return;
        }
        // The next slot follows the fetched history size: 0 entries fills slot 1, 1 fills slot 2,
        // 2 fills slot 3, and 3 or more draws nothing. listCouponHistory is not appended, so its
        // length still reflects the fetched history.
        if (listCouponHistory.length() == 0) {
            FrameLayout frameLayout01 = (FrameLayout) findViewById(R.id.layoutStamp1);
            frameLayout01.setVisibility(View.VISIBLE);
            /* 取得日 */
            TextView txtStampUseTime = (TextView) findViewById(R.id.txtStampUseTime1);
            // The current time in milliseconds is wrapped as "/Date(millis)/", the form the date
            // converter takes, and formatted with minutes and slashes.
            txtStampUseTime.setText(SNSDateUtils.convertedStringDateyyyyMMddHHmmSlash("/Date(" + new Date().getTime() + ")/"));
        } else if (listCouponHistory.length() == 1) {
            FrameLayout frameLayout01 = (FrameLayout) findViewById(R.id.layoutStamp2);
            frameLayout01.setVisibility(View.VISIBLE);
            /* 取得日 */
            TextView txtStampUseTime = (TextView) findViewById(R.id.txtStampUseTime2);
            txtStampUseTime.setText(SNSDateUtils.convertedStringDateyyyyMMddHHmmSlash("/Date(" + new Date().getTime() + ")/"));
        } else if (listCouponHistory.length() == 2) {
            FrameLayout frameLayout01 = (FrameLayout) findViewById(R.id.layoutStamp3);
            frameLayout01.setVisibility(View.VISIBLE);
            /* 取得日 */
            TextView txtStampUseTime = (TextView) findViewById(R.id.txtStampUseTime3);
            txtStampUseTime.setText(SNSDateUtils.convertedStringDateyyyyMMddHHmmSlash("/Date(" + new Date().getTime() + ")/"));
        }

    }

    /**
     * The action bar back button takes the same exit path as the hardware back key.
     */
    @Override
    public void clickedButtonBack() {
        //バック遷移
        transitionBack();
    }

    /**
     * The back key is consumed and returns the result; other keys return false without reaching
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        /*
         * Keycodeによる押下ボタンの判別
         */
        switch (keyCode) {
            /* バックボタン押下時 */
            case KeyEvent.KEYCODE_BACK:
                //バック遷移
                transitionBack();
                result = true;
                break;
            /* デフォルト時 */
            default:
                break;
        }
        return result;
    }



    /**
     * 呼び元画面に戻る
     */
    private void transitionBack() {
        // RESULT_OK is set on every exit through this method, and isUseCoupon tells the caller
        // whether a stamp succeeded.
        Intent intent = new Intent();
        intent.putExtra("isUseCoupon", isUseCoupon);
        setResult(RESULT_OK, intent);
        finish();

        // 画面フェードアニメーション
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out) ;
    }


    /**
     * Stays null until a history fetch succeeds; setStamp checks for null, and setObject runs only
     * after the assignment.
     */
    JSONArray listCouponHistory;

    /*====================================================================================*/
    /* POST、GET処理のコールバック処理
    /*------------------------------------------------------------------------------------*/
    @Override
    public void callbackMethod() {
        // 通信処理の開始
        stampProcess();
    }

    /**
     *　スタンプ失敗時の処理
     */
    private void dialogFailStamp(){

        // Posted to the UI thread because this method is called from the worker thread in
        // stampProcess.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /* 二重タップ対策 */
                ImageButton ibtnStamp = (ImageButton) findViewById(R.id.btnUseStamp);
                ibtnStamp.setEnabled(true);
                ibtnStamp.setClickable(true);
                findViewById(R.id.viewButtonDisAble).setVisibility(View.GONE);
            }
        });

        // Shows a fixed failure message with an empty title, whatever caused the failure.
        CustomAlertDialog.errorDialog(this, "", "クーポンの使用に失敗しました。");
    }

    /**
     * ネットワークにつながっていない旨のアラートダイアログを表示します。
     */
    private void networkAlertDialog() {
        // Built on demand each time an offline stamp tap happens.
        AlertDialog.Builder msg = new AlertDialog.Builder(CouponActivity.this);
        msg.setTitle("ネットワークエラー");
        msg.setMessage("ネットワークに接続されていません。\n設定を変更するか、電波の良い場所で再度お試しください。");
        // OK only dismisses the dialog and leaves the screen open.
        msg.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Cancelling, for example with the back key, finishes the activity without setResult, so
        // the caller receives RESULT_CANCELED and no isUseCoupon extra.
        msg.setCancelable(true);
        msg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        msg.create().show();
    }
}
