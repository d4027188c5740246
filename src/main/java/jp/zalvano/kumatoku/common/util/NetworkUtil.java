/*
 * Reports whether the active network exists and is connected, using the connectivity system
 * service; no active network counts as not connected.
 */
package jp.zalvano.kumatoku.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク関連のユーティリティ
 */
public class NetworkUtil {

    /**
     * ネットワークに接続しているかどうか
     * @param context コンテキスト
     * @return true: 接続中 | false: 未接続
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
