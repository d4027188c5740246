/*
 * Stores a few UI settings in the app-private preferences file "pref": two theme key strings, two
 * tab indexes and a reviewed flag. Each setter writes one key and commits it. Each getter reads
 * the same key with a fixed default, so a getter called before its setter returns that default.
 * Every method obtains the file through the application context that getContext supplies.
 */
package jp.zalvano.kumatoku.common;

import android.content.Context;
import android.content.SharedPreferences;

public class LSSharedPreferences {
	//---メインテーマ---
	private static final String PREFERENCES_KEY_MAIN_SKIN_COLOR = "MAIN_SKIN_COLOR";
    /**
     * メインテーマを保存する。
     * @param themeKey 呼び出し元で使用するキー文字列
     */
    public static void setMainThemeColor(final String themeKey) {
    	SharedPreferences pref = getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(PREFERENCES_KEY_MAIN_SKIN_COLOR,themeKey);
		// commit() writes before returning and reports success as a boolean, so a read that
		// follows sees the stored key.
		ed.commit();
    }
    
    /**
     * メインテーマを取得する。
     * @return 保存しているテーマの指定キー文字列
     */
    public static String getMainThemeColor() {
    	SharedPreferences pref = getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
		// "8CC841" is returned until a main theme has been saved, and getQAThemeColor falls back
		// to the same string.
		return pref.getString(PREFERENCES_KEY_MAIN_SKIN_COLOR,"8CC841");
    }

	//---Q&Aテーマ---
	private static final String PREFERENCES_KEY_QA_SKIN_COLOR = "QA_SKIN_COLOR";
	/**
	 * Q&Aテーマを保存する。
	 * @param themeKey 呼び出し元で使用するキー文字列
	 */
	public static void setQAThemeColor(final String themeKey) {
		SharedPreferences pref = getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(PREFERENCES_KEY_QA_SKIN_COLOR,themeKey);
		ed.commit();
	}

	/**
	 * Q&Aテーマを取得する。
	 * @return 保存しているテーマの指定キー文字列
	 */
	public static String getQAThemeColor() {
		SharedPreferences pref = getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_QA_SKIN_COLOR,"8CC841");
	}

	private static final String PREFERENCES_KEY_MAIN_TAB_INDEX     = "MAIN_TAB_INDEX";
	public static void setMainTabIndex(int mainTabIndex) {
		SharedPreferences pref = getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(PREFERENCES_KEY_MAIN_TAB_INDEX,mainTabIndex);
		ed.commit();
	}
	public static int getMainTabIndex() {
		SharedPreferences pref = getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
		// An unset main tab index reads as 2, whereas the Q&A tab index defaults to 0.
		return pref.getInt(PREFERENCES_KEY_MAIN_TAB_INDEX,2);
	}

	private static final String PREFERENCES_KEY_QNA_TAB_INDEX      = "Q&A_TAB_INDEX";
	public static void setQnaTabIndex(int qnaTabIndex) {
		SharedPreferences pref = getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(PREFERENCES_KEY_QNA_TAB_INDEX,qnaTabIndex);
		ed.commit();
	}
	public static int getQnaTabIndex() {
		SharedPreferences pref = getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
		return pref.getInt(PREFERENCES_KEY_QNA_TAB_INDEX,0);
	}

	private static final String PREFERENCES_KEY_IS_REVIEWED = "IS_REVIEWED";
	public static void setIsReviewed(boolean isReviewed) {
		SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(PREFERENCES_KEY_IS_REVIEWED,isReviewed);
		ed.commit();
	}
	public static boolean getIsReviewed() {
		SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
		// Stays false until setIsReviewed(true) has been committed.
		return pref.getBoolean(PREFERENCES_KEY_IS_REVIEWED,false);
	}
	
    
    private static Context getContext() {
    	// Every accessor above resolves its preferences through this context, so SNSApplication
    	// must be able to supply one before any of them runs.
    	return SNSApplication.getAppContext();
    }
    

}
