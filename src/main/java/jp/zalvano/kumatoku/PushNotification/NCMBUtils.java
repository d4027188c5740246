/*
 * Connects the device to the NIFCLOUD mobile backend for push delivery. initNCMB initializes the
 * SDK with the app and client keys. getInstallation then stores the device token in this device's
 * installation record. updatePushSegmentValue looks that record up by token and writes the age,
 * gender and user role strings used for segment targeting. It returns early whenever the current
 * installation has no device token, so the token must be saved first.
 */
package jp.zalvano.kumatoku.PushNotification;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.nifcloud.mbaas.core.DoneCallback;
import com.nifcloud.mbaas.core.FindCallback;
import com.nifcloud.mbaas.core.NCMB;
import com.nifcloud.mbaas.core.NCMBException;
import com.nifcloud.mbaas.core.NCMBInstallation;
import com.nifcloud.mbaas.core.NCMBObject;
import com.nifcloud.mbaas.core.NCMBQuery;
import com.nifcloud.mbaas.core.TokenCallback;

import java.util.List;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.GlobalDefines;

public class NCMBUtils {
    static final String TAG = "PUSH";

    /**
     * NCMBの初期化を行います。
     *
     * @param context アクティビティのコンテキスト
     */
    public static void initNCMB(Context context) {
        final Activity activity = (Activity)context;
        NCMB.initialize(context, GlobalDefines.NCMB_APP_KEY, GlobalDefines.NCMB_CLI_KEY);
        // Auto-init lets Firebase Messaging create its token without a separate explicit request.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    /**
     * 現在の端末のinstallationにデバイストークンを設定して保存します。
     * initNCMBの後に呼び出してください。
     */
    public static void getInstallation() {
        final NCMBInstallation installation = NCMBInstallation.getCurrentInstallation();
        // Both steps run in the background: the token callback sets the token and starts the save,
        // and a failure at either step is logged and ends the chain.
        installation.getDeviceTokenInBackground(new TokenCallback() {
            @Override
            public void done(String token, NCMBException e) {
                if (e != null) {
                    Log.e(TAG, "デバイストークンの取得に失敗しました。" + e.getMessage());
                    return;
                }
                installation.setDeviceToken(token);
                installation.saveInBackground(new DoneCallback() {
                    @Override
                    public void done(NCMBException e) {
                        if (e != null) {
                            Log.e(TAG, "端末情報の保存に失敗しました。" + e.getMessage());
                            return;
                        }
                        Log.d(TAG, "端末情報を保存しました。");
                    }
                });
            }
        });
    }

    /**
     * cloudのセグメントタグ更新
     *
     * @param context アプリケーションコンテキスト
     * @param ageBirthIndex ageIdx　Indexが渡される
     * @param genderIndex sex index　Indexが渡される
     * @param userRoleIndex user role index　Indexが渡される
     */
    public static void updatePushSegmentValue(final Context context,
                                              int ageBirthIndex,
                                              int genderIndex,
                                              int userRoleIndex) {
        // "-1" marks the age as unknown, so a negative index skips the resource lookup and, later,
        // the age update.
        String age = "-1";
        if (ageBirthIndex < 0) {
            age = "-1";
        } else {
            // Each index selects the display string at that position in its resource array, so it
            // must be within that array's bounds; for example, ageBirthIndex 2 picks the third
            // entry. The gender and role indexes get no negative check.
            age = context.getResources().getStringArray(R.array.spnAgeCreateAccount)[ageBirthIndex];
        }

        final String strGender = context.getResources().getStringArray(R.array.spnGender)[genderIndex];
        final String strUserRole = context.getResources().getStringArray(R.array.spnUserRole)[userRoleIndex];

        /* 現在の端末を取得 */
        NCMBInstallation installation = NCMBInstallation.getCurrentInstallation();

        /* プッシュパラメータ更新用クエリを生成 */
        NCMBQuery<NCMBObject> query = new NCMBQuery<>("installation");
        String strDeviceToken = installation.getDeviceToken();

        // deviceTokenにより端末を検索
        query.whereEqualTo("deviceToken", strDeviceToken);
        // With no device token the method returns before the query is sent, so nothing is updated.
        if (strDeviceToken == null) {
            Log.e("ERROR","デバイストークンが取得出来なかったので更新しません。");
            return;
        }
        final String strAge = age;
        // age, gender, userRoleを更新
        query.findInBackground(new FindCallback<NCMBObject>() {
            @Override
            public void done(List<NCMBObject> objectList, NCMBException e) {
                if(e == null) {
                    // Every installation record matching the token is updated; an empty result or
                    // a query error leaves everything unchanged, and the caller is never told
                    // either way.
                    for(NCMBObject obj:objectList) {
                        if(!strAge.equals("-1")) {
                            updateObj(obj, "age", strAge);
                        }
                        updateObj(obj, "gender", strGender);
                        updateObj(obj, "userRole", strUserRole);
                    }
                }
            }
        });
    }

    /**
     * Sets one field and saves the object in the background. A failed put is only printed and the
     * save still runs. The save's outcome is not checked. Each call to this method is a separate
     * save.
     */
    private static void updateObj(NCMBObject obj, String fieldName, String value) {
        try {
            obj.put(fieldName,value);
        } catch (NCMBException e) {
            e.printStackTrace();
        }

        obj.saveInBackground(new DoneCallback() {
            @Override
            public void done(NCMBException e) {
            }
        });
    }
}
