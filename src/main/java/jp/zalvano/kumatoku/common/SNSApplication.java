package jp.zalvano.kumatoku.common;

import android.app.Application;
import android.content.Context;

/**
 * アプリケーションのContextを保持するクラス
 * context はアプリ起動時に ApplicationController が設定する。
 */
public class SNSApplication extends Application {

    public static Context context;

    /**
     * アプリケーションのContextを取得する。
     * @return アプリケーションのContext
     */
    public static Context getAppContext() {
        return context;
    }
}
