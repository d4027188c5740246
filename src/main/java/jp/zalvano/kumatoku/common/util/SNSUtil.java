/*
 * Groups account-related helpers: background POST calls that fetch a user profile or report
 * tutorial progress, a set of AlertDialogs, thin wrappers over the local SQLite Dao, and an
 * area-name lookup. Each network method builds its parameters on the calling thread, runs the
 * request on a new Thread, parses the JSON reply, and posts either onSuccess or onFailure back
 * through runOnUiThread. Every dialog and callback casts the Context to Activity, so callers must
 * pass an Activity. The clear dialogs chain: stampDialog opens showMissionClearDialog, which moves
 * to MissionActivity. Each database wrapper opens its own Dao, makes one call and closes it, so no
 * database handle is kept between calls.
 */
package jp.zalvano.kumatoku.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.db.Dao;
import jp.zalvano.kumatoku.common.error.NetworkErrorException;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.main.data.intent.MissionInfo;
import jp.zalvano.kumatoku.main.data.json.Result;
import jp.zalvano.kumatoku.main.data.json.UserProfile;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.mission.MissionActivity;

import org.json.JSONObject;

/**
 * All members are static, so every helper is called without an instance, and the only mutable
 * state is the static userRole field.
 */
public class SNSUtil {
    /**
     * Resolves to the simple class name. Every Log call here uses it except selectUserInfo, which
     * logs under its own literal tag.
     */
    private static final String TAG = SNSUtil.class.getSimpleName();

    /**
     * Public and static, so one value is shared by every caller in the process.
     */
    public static String userRole;

    /**
     * Fetches the current user's profile from api/user/profile and reports it through listener on
     * the UI thread. The method returns at once and the listener fires later. The context must be
     * an Activity, because both outcomes are posted with runOnUiThread.
     */
    public static void getUserProfile(
            final Context context,
            final ProfileListener listener
    ) {
        //ユーザ情報
        final UserInfo userInfo = FuncManager.getUserInfo(context);
        //パラメータ
        final HashMap<String, String> params = new HashMap<>();
        // The user id is read here, on the caller's thread, before the worker starts, so the
        // worker only reads a finished map. If userInfo were null, this would throw before any
        // thread exists, and no callback would be sent.
        params.put("user_id", String.valueOf(userInfo.getUserId()));

        //スレッド開始
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can disconnect whatever connection
                // was opened, even when a later step throws.
                HttpURLConnection connection = null;
                try {
                    URL apiURL = ConnectionManager.getAPIURL("api/user/profile");
                    connection = (HttpURLConnection)apiURL.openConnection();

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    // setParams hands back the connection to use from here on, so the variable is
                    // replaced, and the finally block disconnects this returned instance.
                    connection = ConnectionManager.setParams(connection, params);
                    connection.connect();

                    // getResponseCode sends the request and waits for the status. Any status other
                    // than 200, such as 500, becomes an exception, so it ends in the same
                    // onFailure path as a parse error.
                    final int statusCode = connection.getResponseCode();
                    if(statusCode != 200) {
                        throw new NetworkErrorException("NetworkErrorException: " + statusCode);
                    }

                    //レスポンス
                    JSONObject responseJson = ConnectionManager.getInputStreamToJSON(connection.getInputStream());
                    // The whole reply body is logged at debug level, including every profile
                    // field.
                    Log.d(TAG, "response: " + responseJson.toString());
                    //API結果
                    JSONObject resultJson = responseJson.getJSONObject("result");
                    // Both result_code and err must be present. A missing key throws
                    // JSONException, which lands in the catch and reports onFailure even though
                    // the HTTP status was 200.
                    final String resultCode = resultJson.getString("result_code");
                    final String errorMessage = resultJson.getString("err");

                    final Result result = new Result();
                    result.resultCode = resultCode;
                    result.err = errorMessage;

                    // The server's own status is compared as the text "200". A reply with HTTP 200
                    // but a result_code of, for example, "400" still fails.
                    if(!result.resultCode.equals("200")) {
                        throw new NetworkErrorException("NetworkErrorException: " + result.resultCode);
                    }
                    else {
                        final UserProfile profile = new UserProfile();
                        profile.nickname = responseJson.getString("nickname");
                        profile.imageUser = responseJson.getString("image_user");
                        profile.gender = responseJson.getString("gender");
                        // point_cnt and area are read as strings and parsed, unlike age, roles and
                        // the coupon count, which use getInt. For "point_cnt":"120" the count is
                        // 120, while a value such as "12a" throws NumberFormatException, and the
                        // caller gets onFailure.
                        profile.pointCnt = Integer.parseInt(responseJson.getString("point_cnt"));
                        profile.area = Integer.parseInt(responseJson.getString("area"));
                        profile.age = responseJson.getInt("age");
                        profile.roles = responseJson.getInt("roles");
                        profile.cntRemainingCoupon = responseJson.getInt("cnt_remaining_coupon");
                        profile.userCode = responseJson.getString("user_code");

                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(profile);
                            }
                        });
                    }
                }
                catch (Exception e) {
                    // Any exception from opening, sending, status checking or parsing arrives
                    // here. It is logged, and only onFailure is posted, so the listener never sees
                    // the exception itself.
                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                    Log.e(TAG, e.getMessage());
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure();
                        }
                    });
                }
                finally {
                    // Runs on both success and failure. The connection is still null only if
                    // getAPIURL or openConnection threw.
                    if(connection != null) connection.disconnect();
                }
            }
        }).start();
    }


    /**
     * Reports tutorial progress to api/tutorial, using the mission flag last saved in preferences.
     * clear_flag is always "1" and mission_start is always "00000". The five-argument overload
     * sends caller-chosen values to the same endpoint and reads the reply the same way.
     */
    public static void sendMission(
            final Context context,
            final MissionListener listener
    ) {
        //ユーザ情報
        final UserInfo userInfo = FuncManager.getUserInfo(context);
        //保存されたミッションフラグを取得
        // When nothing has been saved under MISSION_FLAG, the default "00000" is sent.
        final String missionFlag = PreferencesUtils.loadString(
                context,
                "MISSION_FLAG",
                "00000"
        );

        //パラメータ
        final HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userInfo.getUserId()));
        // The saved string is sent unchanged; nothing here checks its length or content.
        params.put("mission_flag", missionFlag);
        params.put("clear_flag", "1");
        params.put("mission_start", "00000");

        // These request values are logged before the thread starts, so they appear even if the
        // connection fails later; mission_start is not logged.
        Log.d(TAG, "request user_id: " + userInfo.getUserId());
        Log.d(TAG, "request missionFlag: " + missionFlag);
        Log.d(TAG, "request clear_flag: 1");

        //スレッド開始
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same open, send and check sequence as getUserProfile; only the endpoint and the
                // parsed fields differ.
                HttpURLConnection connection = null;
                try {
                    URL apiURL = ConnectionManager.getAPIURL("api/tutorial");
                    connection = (HttpURLConnection)apiURL.openConnection();

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    connection = ConnectionManager.setParams(connection, params);
                    connection.connect();

                    final int statusCode = connection.getResponseCode();
                    if(statusCode != 200) {
                        throw new NetworkErrorException("NetworkErrorException: " + statusCode);
                    }

                    //レスポンス
                    JSONObject responseJson = ConnectionManager.getInputStreamToJSON(connection.getInputStream());
                    Log.d(TAG, "response: " + responseJson.toString());
                    //API結果
                    JSONObject resultJson = responseJson.getJSONObject("result");
                    final String resultCode = resultJson.getString("result_code");
                    final String errorMessage = resultJson.getString("err");

                    final Result result = new Result();
                    result.resultCode = resultCode;
                    result.err = errorMessage;

                    // As with the profile call, result_code must equal the text "200"; otherwise
                    // the listener gets onFailure.
                    if(!result.resultCode.equals("200")) {
                        throw new NetworkErrorException("NetworkErrorException: " + result.resultCode);
                    }
                    else {
                        final MissionInfo missionInfo = new MissionInfo();
                        // The reply must carry mission_status as a string and clear_flag and
                        // coupon_limit as numbers. If any of them is missing or not numeric, the
                        // getter throws, and the listener gets onFailure instead.
                        missionInfo.missionStatus = responseJson.getString("mission_status");
                        missionInfo.clearFlag = responseJson.getInt("clear_flag");
                        missionInfo.couponLimit = responseJson.getInt("coupon_limit");

                        Log.d(TAG, "mission_status: " + missionInfo.missionStatus);
                        Log.d(TAG, "clear_flag: " + missionInfo.clearFlag);
                        Log.d(TAG, "coupon_limit: " + missionInfo.couponLimit);

                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(missionInfo);
                            }
                        });

                    }

                }
                catch (Exception e) {
                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                    Log.e(TAG, e.getMessage());
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure();
                        }
                    });
                }
                finally {
                    if(connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Same request as the two-argument sendMission, but mission_flag, mission_start and clear_flag
     * come from the caller, and nothing is read from preferences. clear_flag goes out as its
     * decimal text, so 0 is sent as "0" and 1 as "1".
     */
    public static void sendMission(
            final Context context,
            final String mission_flag,
            final String mission_start,
            final int clear_flag,
            final MissionListener listener
    ) {
        //ユーザ情報
        final UserInfo userInfo = FuncManager.getUserInfo(context);

        //パラメータ
        final HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userInfo.getUserId()));
        params.put("mission_flag", mission_flag);
        params.put("clear_flag", String.valueOf(clear_flag));
        params.put("mission_start",mission_start);

        // Logs the user id, mission flag and clear flag before the request; mission_start is not
        // logged.
        Log.d(TAG, "request user_id: " + userInfo.getUserId());
        Log.d(TAG, "request missionFlag: " + mission_flag);
        Log.d(TAG, "request clear_flag: " + clear_flag);

        //スレッド開始
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL apiURL = ConnectionManager.getAPIURL("api/tutorial");
                    connection = (HttpURLConnection)apiURL.openConnection();

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    connection = ConnectionManager.setParams(connection, params);
                    connection.connect();

                    final int statusCode = connection.getResponseCode();
                    if(statusCode != 200) {
                        throw new NetworkErrorException("NetworkErrorException: " + statusCode);
                    }

                    //レスポンス
                    JSONObject responseJson = ConnectionManager.getInputStreamToJSON(connection.getInputStream());
                    Log.d(TAG, "response: " + responseJson.toString());
                    //API結果
                    JSONObject resultJson = responseJson.getJSONObject("result");
                    final String resultCode = resultJson.getString("result_code");
                    final String errorMessage = resultJson.getString("err");

                    final Result result = new Result();
                    result.resultCode = resultCode;
                    result.err = errorMessage;

                    if(!result.resultCode.equals("200")) {
                        throw new NetworkErrorException("NetworkErrorException: " + result.resultCode);
                    }
                    else {
                        final MissionInfo missionInfo = new MissionInfo();
                        missionInfo.missionStatus = responseJson.getString("mission_status");
                        // clear_flag is taken from the reply, not copied from the argument, so the
                        // listener sees the value the server returned even if it differs from what
                        // was sent.
                        missionInfo.clearFlag = responseJson.getInt("clear_flag");
                        missionInfo.couponLimit = responseJson.getInt("coupon_limit");

                        Log.d(TAG, "mission_status: " + missionInfo.missionStatus);
                        Log.d(TAG, "clear_flag: " + missionInfo.clearFlag);
                        Log.d(TAG, "coupon_limit: " + missionInfo.couponLimit);

                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(missionInfo);
                            }
                        });

                    }

                }
                catch (Exception e) {
                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                    Log.e(TAG, e.getMessage());
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure();
                        }
                    });
                }
                finally {
                    if(connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Shows the clear dialog for tutorialNo and, on OK, returns to MissionActivity. tutorialNo
     * indexes two GlobalDefines arrays, so it must be a valid index into both. An index past the
     * end of either array throws on the UI thread while the title or message is built, and no
     * dialog appears.
     */
    public static void showMissionClearDialog(final Context context, final int tutorialNo) {

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //タイトルメッセージを設定する
                builder.setTitle("チュートリアル" + GlobalDefines.MISSION_TITLE_NUMBER[tutorialNo] + "クリア！");

                //内容メッセージを設定する
                builder.setMessage("プレミアムコイン1枚GET!!\n チュートリアル" + GlobalDefines.MISSION_COIN_NUMBER[tutorialNo] + "もトライしてみよう！");
                // With cancel turned off, the back key and outside taps do nothing, so the OK
                // handler below is the only way to close the dialog.
                builder.setCancelable(false);//キャンセル不可
                //OKボタン
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        //次画面へ
                        Intent intent = new Intent(context, MissionActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP: if a MissionActivity is already in the task,
                        // the activities above it are finished rather than a new copy being pushed
                        // on top of them.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create();
                alDialog.show();
            }
        });
    }

    /**
     * Final variant shown after all tutorials are cleared. It takes no index, so it cannot go out
     * of bounds. OK goes to MainActivity instead of MissionActivity, again clearing anything
     * stacked above it.
     */
    public static void showMissionFiveClearDialog(final Context context) {

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //タイトルメッセージを設定する
                builder.setTitle("全チュートリアルクリア！");

                //内容メッセージを設定する
                builder.setMessage("プレミアムコイン1枚GET!! \n全チュートリアルクリアルクリアしました！\n引き続き「もっトク」をお楽しみ下さい！");
                builder.setCancelable(false);//キャンセル不可
                //OKボタン
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        //前画面へ
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create();
                alDialog.show();
            }
        });
    }

    /**
     * Asks whether to leave with items still blank. いいえ only closes the dialog and leaves the
     * current screen as it was; はい returns to MissionActivity with the stack above it cleared.
     */
    public static void showMissionOneFailDialog(final Context context, final int stage) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //内容メッセージを設定する
                builder.setMessage("未入力項目があります。\nよろしいですか?");
                // An empty handler is enough, because AlertDialog buttons dismiss the dialog by
                // themselves after onClick returns.
                builder.setNegativeButton("いいえ", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton("はい", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        //前画面へ
                        Intent intent = new Intent(context, MissionActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create(); //AlertDialogのインスタンスを作成

                // Cancelable is set on the built dialog here rather than on the builder, with the
                // same result: the back key and outside taps are ignored.
                alDialog.setCancelable(false);//キャンセル不可
                alDialog.show(); // AlertDialogを表示
            }
        });
    }

    /**
     * Warns that entering a comment is what clears the tutorial and asks whether to send anyway.
     * The positive slot carries いいえ and only logs; the negative slot carries はい and moves to
     * MissionActivity. Swapping a label without moving its handler would change which answer
     * navigates.
     */
    public static void MissionFiveCommentErrorDialog(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // AlertDialog の内容をセット
                builder.setMessage("コメントを入力するとチュートリアルをクリアすることができます。\nこのまま送信してもよろしいですか？");
                // AlertDialog にボタンをセット
                builder.setPositiveButton("いいえ",
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                            }
                        });
                builder.setNegativeButton("はい",
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                //ミッション画面へ
                                Intent intent = new Intent(context, MissionActivity.class);
                                // Clears anything stacked above an existing MissionActivity, as
                                // the other mission dialogs do.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                //画面を遷移
                                context.startActivity(intent);
                            }
                        });


                // 表示
                AlertDialog alDialog = builder.create(); //AlertDialogのインスタンスを作成

                alDialog.setCancelable(false);//キャンセル不可
                alDialog.show(); // AlertDialogを表示
            }
        });
    }

    /**
     * Error shown when no rating was given. OK only logs and closes, so the user stays on the
     * current screen.
     */
    public static void MissionFiveStartNCommentErrorDialog(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //タイトルメッセージを設定する
                builder.setTitle("エラー");

                //内容メッセージを設定する
                builder.setMessage("評価は必ず入力してください。");
                builder.setCancelable(false);//キャンセル不可
                //OKボタン
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create();
                alDialog.show();
            }
        });
    }

    /**
     * Thanks the user and, on OK, chains into showMissionClearDialog with the same tutorialIndex,
     * so that index must satisfy the clear dialog's array bounds. onClick already runs on the UI
     * thread, so the nested runOnUiThread there executes immediately instead of being queued.
     */
    public static void stampDialog(final Context context, final int tutorialIndex) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //内容メッセージを設定する
                builder.setMessage("ご利用ありがとうございました。");

                builder.setCancelable(false);//キャンセル不可
                //OKボタン
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //クリアダイアログへ
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        showMissionClearDialog(context, tutorialIndex);
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create();
                alDialog.show();
            }
        });
    }

    /**
     * Shows a login-error dialog about a wrong user code or password. OK only logs, and because
     * the dialog can't be cancelled, that button is the only way to close it.
     */
    public static void ChangeModelDialog(final Context context) {

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //タイトルメッセージを設定する
                builder.setTitle("ログインエラー");

                //内容メッセージを設定する
                builder.setMessage("ユーザーコード、またはパスワードが間違っています。");
                builder.setCancelable(false);//キャンセル不可
                //OKボタン
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create();
                alDialog.show();
            }
        });
    }

    /**
     * Login error saying the ID is already in use. Unlike most dialogs here, building it is not
     * logged; only the OK press is.
     */
    public static void UsedDialog(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run(){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //タイトルメッセージを設定する
                builder.setTitle("ログインエラー");

                //内容メッセージを設定する
                builder.setMessage("このIDは既に使用されています。");

                builder.setCancelable(false);//キャンセル不可
                //OKボタン
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create();
                alDialog.show();
            }
        });
    }

    /**
     * Login error for an expired period of use; it has the same shape as UsedDialog, with only the
     * OK press logged.
     */
    public static void TimeOverDialog(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run(){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //タイトルメッセージを設定する
                builder.setTitle("ログインエラー");

                //内容メッセージを設定する
                builder.setMessage("使用期限が過ぎています。");

                builder.setCancelable(false);//キャンセル不可
                //OKボタン
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create();
                alDialog.show();
            }
        });
    }

    /**
     * Reads user info through a fresh Dao on local_sns.sqlite and closes it before returning the
     * Dao's list as is. The list size is logged under the tag "PasswordActivity" rather than TAG.
     */
    public static List<UserInfo> selectUserInfo(Context context) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        List<UserInfo> userInfoList = dao.selectUserInfo();
        Log.d("PasswordActivity", "list size: " + userInfoList.size());
        dao.close();
        return userInfoList;
    }

    /**
     * This wrapper and the ones after it share one pattern: open a Dao on local_sns.sqlite, make
     * one call, close the Dao, and return the Dao's boolean unchanged. Because each call reopens
     * the database, no handle is held between calls.
     */
    public static boolean updateUserRoleOfUserInfo(Context context,
                                                   int userId,
                                                   int userRole) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        boolean isError = dao.updateUserRoleOfUserInfo(userId, userRole);
        dao.close();
        return isError;
    }

    /**
     * Passes the coupon count for userId straight to the Dao; this wrapper does no range check, so
     * a negative count is forwarded as given.
     */
    public static boolean updateCouponRemainCountOfUserInfo(Context context,
                                                   int userId,
                                                   int couponRemainCount) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        boolean isError = dao.updateCouponRemainCountOfUserInfo(userId, couponRemainCount);
        dao.close();
        return isError;
    }

    /**
     * isRegistPassword is an int, not a boolean; the value is passed to the Dao as given.
     */
    public static boolean updateIsRegistPasswordOfUserInfo(Context context,
                                                           int  userId,
                                                           int  isRegistPassword) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        boolean isError = dao.updateIsRegistPasswordOfUserInfo(userId, isRegistPassword);
        dao.close();
        return isError;
    }

    /**
     * The nickname string is forwarded unchanged; this wrapper does not trim or check its length.
     */
    public static boolean updateNickNameOfUserInfo(Context context,
                                                   int userId,
                                                   String nickName) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        boolean isError = dao.updateNickNameOfUserInfo(userId, nickName);
        dao.close();
        return isError;
    }

    /**
     * Only userId and uuid are passed to the Dao; any other column of the new row is up to the
     * Dao.
     */
    public static boolean insertUserInfo(Context context,
                                         int userId,
                                         String uuid) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        boolean isError = dao.insertUserInfo(userId, uuid);
        dao.close();
        return isError;
    }

    /**
     * Takes no user id, so this wrapper does not narrow the delete to one user.
     */
    public static boolean deleteUserInfo(Context context) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        boolean isError = dao.deleteUserInfo();
        dao.close();
        return isError;
    }

    /**
     * tableName is passed straight through, and the list the Dao builds is returned after the Dao
     * is closed.
     */
    public static List<String> getTableColumns(Context context,
                                               String tableName) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        List<String> tableColumns = dao.getTableColumns(tableName);
        dao.close();
        return tableColumns;
    }

    /**
     * No table or column name is passed from here; the Dao call alone decides what is altered.
     */
    public static boolean alterUuidOfUserInfo(Context context) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        boolean isError = dao.alterUuidOfUserInfo();
        dao.close();
        return isError;
    }

    /**
     * Like alterUuidOfUserInfo, this takes only the context, and the Dao decides the change.
     */
    public static boolean alterAreaOfUserInfo(Context context) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        boolean isError = dao.alterAreaOfUserInfo();
        dao.close();
        return isError;
    }

    /**
     * Stores uuid for userId through a single Dao call.
     */
    public static boolean updateUuidOfUserInfo(Context context,
                                               int userId,
                                               String uuid) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        boolean isError = dao.updateUuidOfUserInfo(userId, uuid);
        dao.close();
        return isError;
    }

    /**
     * Stores the area code for userId; getAreaName below maps only 1 and 2 to names.
     */
    public static boolean updateAreaOfUserInfo(Context context,
                                               int userId,
                                               int area) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        boolean isError = dao.updateAreaOfUserInfo(userId, area);
        dao.close();
        return isError;
    }

    /**
     * Both ids go to a single Dao call, so from this side the replacement is one step.
     */
    public static boolean replaceUserId(Context context,
                                        int oldUserId,
                                        int newUserId) throws SQLException {
        Dao dao = new Dao(context, "local_sns.sqlite");
        boolean isError = dao.replaceUserId(oldUserId, newUserId);
        dao.close();
        return isError;
    }

    /**
     * Communication-error dialog built with the framework android.app.AlertDialog instead of the
     * androidx builder used elsewhere. Unlike the other dialogs here, it stays cancelable, so the
     * back key or an outside tap also closes it, and nothing is logged.
     */
    public static void showErrorDialog(final Context context) {

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
        /*アラートダイアログ*/
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);

                builder.setTitle("通信エラー");

                builder.setMessage("通信エラーが発生しました。アプリを再起動してください。");

                // A null listener is allowed: the button still closes the dialog but runs no code.
                builder.setPositiveButton("O K", null);

        /*キャンセル機能をつけるかどうか*/
                builder.setCancelable(true);

        /*画面表示*/
                builder.create().show();

            }
        });
    }

    /**
     * 入居者ダイアログ
     * @param context
     */
    public static void preDialog(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //内容メッセージを設定する
                builder.setMessage("入居者様サービスをご利用中の為、\n購入できません。");

                builder.setCancelable(false);//キャンセル不可
                //OKボタン
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    // finish() is called on the context itself, so the context must be the screen
                    // that should close along with the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        //画面を閉じる
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        ((Activity)context).finish();
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create();
                alDialog.show();
            }
        });
    }

    /**
     * 福利会員ダイアログ
     * @param context
     */
    public static void preDialog_welfare(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //内容メッセージを設定する
                builder.setMessage("福利会員サービスをご利用中の為、\n購入できません。");

                // Same flow as preDialog with the welfare-member message: the dialog can't be
                // cancelled, and OK finishes the calling Activity.
                builder.setCancelable(false);//キャンセル不可
                //OKボタン
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //画面を閉じる
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        ((Activity)context).finish();
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create();
                alDialog.show();
            }
        });
    }

    /**
     * 入居者ダイアログ
     * @param context
     */
    public static void chkResident(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tells the user they are already a resident. OK finishes the calling Activity,
                // and neither building nor clicking is logged.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //内容メッセージを設定する
                builder.setMessage("既に入居者様です。");

                builder.setCancelable(false);//キャンセル不可
                //OKボタン
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //画面を閉じる
                        ((Activity)context).finish();
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create();
                alDialog.show();
            }
        });
    }

    /**
     * 福利厚生ダイアログ
     * @param context
     */
    public static void chkWelfare(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Welfare-member counterpart of chkResident: OK finishes the calling Activity, and
                // no logging is done.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                //内容メッセージを設定する
                builder.setMessage("既に福利会員です。");

                builder.setCancelable(false);//キャンセル不可
                //OKボタン
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //画面を閉じる
                        ((Activity)context).finish();
                    }
                });
                //AlertDialog表示
                AlertDialog alDialog = builder.create();
                alDialog.show();
            }
        });
    }

    /**
     * Maps area codes to prefecture names: 1 gives 熊本県 and 2 gives 鹿児島県. Any other value, such as
     * 0 or 3, returns an empty string rather than null, so the result can be displayed without a
     * null check.
     */
    public static String getAreaName(int area){
        String[] AREA_STR = {
                "熊本県",
                "鹿児島県"
        };
        if(area == 1){
            return AREA_STR[0];
        }else if(area == 2){
            return AREA_STR[1];
        }else{
            return "";
        }
    }

    /**
     * Callback for both sendMission overloads. It is invoked on the UI thread, and one request
     * leads to at most one of the two methods.
     */
    public static interface MissionListener {
        public void onSuccess(MissionInfo missionInfo);
        public void onFailure();
    }

    /**
     * Callback for getUserProfile, invoked on the UI thread. onSuccess receives a profile in which
     * every field was filled from the reply.
     */
    public static interface ProfileListener {
        public void onSuccess(UserProfile userProfile);
        public void onFailure();
    }

}
