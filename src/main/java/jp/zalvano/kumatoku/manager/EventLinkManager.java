/*
 * Sends Google Analytics tap events. Each public method fixes a screen category, an action and a
 * label and passes them through send. send builds a new GAManager on the application context for
 * every event.
 */
package jp.zalvano.kumatoku.manager;

import jp.zalvano.kumatoku.GoogleAnalytics.GAManager;
import jp.zalvano.kumatoku.common.SNSApplication;

/**
 * タップ操作のイベント送信(Google Analytics)
 * メソッド名は「tap<操作>_<画面>」。
 */
public class EventLinkManager {

    /**
     * クーポン詳細画面のキープ(お気に入り)ボタン
     * @param on true: キープした | false: キープを外した
     */
    public static void tapFavorite_couponDetail(boolean on) {
        // The label records the new keep state as ON or OFF.
        send("お得情報詳細画面", "「キープ」ボタン押下", on ? "ON" : "OFF");
    }

    /**
     * タイムライン画面の並び順の変更
     */
    public static void tapSort_navi() {
        send("タイムライン画面", "並び順変更", "");
    }

    /**
     * プロフィール画面のプロフィール画像
     */
    public static void tapProfileImage_profile() {
        send("プロフィール画面", "プロフィール画像押下", "");
    }

    private static void send(String category, String action, String label) {
        GAManager gaManager = new GAManager(SNSApplication.getAppContext());
        gaManager.trackerSend(category, action, label);
    }
}
