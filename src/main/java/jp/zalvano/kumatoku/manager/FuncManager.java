/*
 * Reads the locally stored user record: the first row from SNSUtil.selectUserInfo, or null when
 * the query throws SQLException or returns nothing.
 */
package jp.zalvano.kumatoku.manager;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import java.util.List;

import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.util.SNSUtil;

/**
 * アプリ共通の機能
 */
public class FuncManager {

    private static final String TAG = FuncManager.class.getSimpleName();

    /**
     * ローカルDBに保存しているユーザー情報を取得する。
     * @param context コンテキスト
     * @return ユーザー情報(user_infoの1行目)。登録が無い場合はnull
     */
    public static UserInfo getUserInfo(Context context) {
        List<UserInfo> userInfoList;
        try {
            userInfoList = SNSUtil.selectUserInfo(context);
        } catch (SQLException e) {
            // DBやテーブルが無い場合も、ユーザー情報なしとして扱う
            Log.e(TAG, "ユーザー情報の取得に失敗しました", e);
            return null;
        }
        // A null list and an empty list both mean that no user is stored, so callers must handle a
        // null result.
        if (userInfoList == null || userInfoList.size() == 0) {
            return null;
        }
        // Only the first row is used; any further rows are ignored.
        return userInfoList.get(0);
    }
}
