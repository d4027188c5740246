package jp.zalvano.kumatoku.manager;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * 実行時パーミッションの確認・要求
 */
public class PermissionManager {

    /** ストレージ読み込みのリクエストコード */
    public static final int REQUESTCODE_READ_EXTERNAL_STORAGE = 101;
    /** 位置情報のリクエストコード */
    public static final int REQUESTCODE_ACCESS_FINE_LOCATION = 102;

    /**
     * パーミッションが許可済みか確認し、未許可のものがあれば指定のパーミッションを要求する。
     * 要求の結果は Activity の onRequestPermissionsResult に通知される。
     * @param activity Activity
     * @param permissions パーミッション
     * @param requestCode リクエストコード
     * @return true: すべて許可済み | false: 許可を要求した
     */
    public static boolean checkPermmision(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * パーミッション要求の結果を判定する。
     * @param requestCode onRequestPermissionsResult のリクエストコード
     * @param grantResults onRequestPermissionsResult の結果
     * @param expectedCode 判定するリクエストコード
     * @param activity Activity
     * @return true: 対象の要求で許可された(いずれかが許可) | false: それ以外
     */
    public static boolean getPermissionResult(int requestCode, int[] grantResults, int expectedCode, Activity activity) {
        if (requestCode != expectedCode) {
            return false;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
