package jp.zalvano.kumatoku.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 型ごとの値の保存・取得・削除(アプリのデフォルトのSharedPreferencesを使用)
 * LSSharedPreferences のファイル "pref" とは別のファイル(パッケージ名_preferences)に保存する。
 */
public class PreferencesUtils {

    /**
     * int値を保存する。
     * @param context コンテキスト
     * @param key キー
     * @param value 値
     */
    public static void saveInt(Context context, String key, int value) {
        SharedPreferences.Editor ed = getPreferences(context).edit();
        ed.putInt(key, value);
        ed.commit();
    }

    /**
     * int値を取得する。
     * @param context コンテキスト
     * @param key キー
     * @param defValue 未保存時の値
     * @return 保存している値
     */
    public static int loadInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    /**
     * 文字列を保存する。
     * @param context コンテキスト
     * @param key キー
     * @param value 値
     */
    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor ed = getPreferences(context).edit();
        ed.putString(key, value);
        ed.commit();
    }

    /**
     * 文字列を取得する。
     * @param context コンテキスト
     * @param key キー
     * @param defValue 未保存時の値
     * @return 保存している値
     */
    public static String loadString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    /**
     * boolean値を保存する。
     * @param context コンテキスト
     * @param key キー
     * @param value 値
     */
    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor ed = getPreferences(context).edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    /**
     * boolean値を取得する。
     * @param context コンテキスト
     * @param key キー
     * @param defValue 未保存時の値
     * @return 保存している値
     */
    public static boolean loadBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    /**
     * 値を削除する。
     * @param context コンテキスト
     * @param key キー
     */
    public static void remove(Context context, String key) {
        SharedPreferences.Editor ed = getPreferences(context).edit();
        ed.remove(key);
        ed.commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
