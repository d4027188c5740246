/*
 * Holds constant tables for the app's screens. Most of them are parallel arrays: a label array and
 * an image or value array are read with the same index, so both must keep the same length and
 * order. The three server and key settings are read from system properties once, when the class is
 * initialized, and fall back to the given defaults. The category table is padded with empty
 * strings at indexes 0 to 4, so server category IDs 5 to 16 index it directly.
 */
package jp.zalvano.kumatoku.common;

import jp.zalvano.kumatoku.R;

/**
 * アプリ共通の定義
 */
public class GlobalDefines {

    /** APIサーバー(末尾は"/")。システムプロパティ kumatoku.api.domain で指定する */
    public static final String API_DOMAIN = System.getProperty("kumatoku.api.domain", "http://localhost:8080/");

    /** NCMB アプリケーションキー / クライアントキー(システムプロパティで指定する) */
    public static final String NCMB_APP_KEY = System.getProperty("kumatoku.ncmb.app_key", "kumatoku-app");
    /**
     * System properties are read once at class initialization; setting them later has no effect on
     * these values.
     */
    public static final String NCMB_CLI_KEY = System.getProperty("kumatoku.ncmb.client_key", "kumatoku-client");

    /** タイムラインのタブ(MainPagerAdapterの順) */
    public static final String[] TRACK_LIST_MAIN = {
            "キープ", "トップ", "おすすめ", "ランチ", "ディナー", "ケーキ", "バー",
            "ビューティー", "ステイ＆プレイ", "テイクアウト", "リビング", "ラーニング", "その他", "アプリ"
    };
    /**
     * 14 entries, one per TRACK_LIST_MAIN label in the same order; adding a tab needs an entry in
     * both arrays.
     */
    public static final int[] IMAGE_MAIN_DRAWER_MENU = {
            R.drawable.dr_menu_bookmark, R.drawable.dr_menu_top, R.drawable.dr_menu_recommend,
            R.drawable.dr_menu_lunch, R.drawable.dr_menu_dinner, R.drawable.dr_menu_sweet,
            R.drawable.dr_menu_bar, R.drawable.dr_menu_beauty, R.drawable.dr_menu_stayplay,
            R.drawable.dr_menu_takeout, R.drawable.dr_menu_living, R.drawable.dr_menu_learn,
            R.drawable.dr_menu_other, R.drawable.dr_menu_application
    };

    /** Q&Aのタブ(カテゴリID 1〜7の順) */
    public static final String[] TRACK_LIST_QNA = {
            "新着", "食べる", "住む", "買う", "泊まる/遊ぶ", "おくやみ/おめでとう", "その他"
    };
    /**
     * Seven entries matching the seven TRACK_LIST_QNA labels by index.
     */
    public static final int[] IMAGE_QNA_DRAWER_MENU = {
            R.drawable.dr_qna_new, R.drawable.dr_qna_eatdrink, R.drawable.dr_qna_house,
            R.drawable.dr_qna_shopping, R.drawable.dr_qna_stayplay, R.drawable.dr_qna_event,
            R.drawable.dr_qna_etc
    };

    /** 条件からさがす(ドロワー) */
    public static final String[] LIST_DRAWER_FIND_CONDITION = {
            "エリア選択", "地区選択", "キーワード検索", "絞り込み", "現在地周辺からさがす"
    };
    /**
     * Five icons matching the five LIST_DRAWER_FIND_CONDITION labels by index.
     */
    public static final int[] IMAGE_DRAWER_FIND_CONDITION = {
            R.drawable.dr_icon01_area, R.drawable.dr_icon02_district, R.drawable.dr_icon03_keyword,
            R.drawable.dr_icon04_refine, R.drawable.dr_icon05_map
    };
    /** エリア選択, 地区選択, キーワード検索, 絞り込み, 現在地周辺 を開く行の位置 */
    public static final int[] LIST_DRAWER_FIND_CONDITION_ORDER = {0, 1, 2, 3, 4};

    /** 絞り込み(インデックスを coupon_type として送る。0はすべて、ほかは記事種別) */
    public static final String[] LIST_REFINE = {
            "すべて", "プレミアムクーポン", "一般クーポン", "プレゼント応募"
    };

    /** Q&Aの緊急度 */
    public static final String[] LIST_URGENCY_STATUS = {"急ぐ", "急ぎでない"};

    /** メインカテゴリ(サーバーのカテゴリIDで引く) */
    public static final String[] MAIN_CATEGORY_LIST = {
            "", "", "", "", "",
            "おすすめ", "昼ごはん/ランチ", "夜ごはん/ディナー", "スイーツ", "ビューティ", "学ぶ・遊ぶ",
            "泊まる・宿", "飲み会/バー", "お持ち帰り", "暮らす", "その他", "アプリ"
    };

    /** 並び順(インデックスを order_id として送る) */
    public static final String[] MAIN_SORT_ORDER_TEXT = {"新着順", "人気順"};
    /**
     * Matches MAIN_SORT_ORDER_TEXT by index: 0 is the new-order icon and 1 the popular-order icon.
     */
    public static final int[] MAIN_SORT_ORDER_IMAGE = {R.drawable.sort_new, R.drawable.sort_popular};

    /** チュートリアル(クリアしたもの / 次のもの) */
    public static final String[] MISSION_TITLE_NUMBER = {"1", "2", "3", "4"};
    /**
     * Read with the same index as MISSION_TITLE_NUMBER, e.g. index 0 pairs title "1" with coins
     * "2".
     */
    public static final String[] MISSION_COIN_NUMBER = {"2", "3", "4", "5"};

    /** ご利用ガイド */
    public static final String[] LIST_USER_GUIDE_HELP = {"クーポンの使い方", "キープの使い方", "ミッションについて"};
    /**
     * Three images matching the three LIST_USER_GUIDE_HELP labels by index.
     */
    public static final int[] LIST_USER_GUIDE_HELP_IMAGE = {
            R.drawable.guide_help_1, R.drawable.guide_help_2, R.drawable.guide_help_3
    };
    public static final String[] LIST_USER_GUIDE_PREMIUM = {"プレミアム会員とは", "コインについて"};
    /**
     * Two images matching the two LIST_USER_GUIDE_PREMIUM labels.
     */
    public static final int[] LIST_USER_GUIDE_PREMIUM_IMAGE = {
            R.drawable.guide_premium_1, R.drawable.guide_premium_2
    };
    public static final String[] LIST_USER_GUIDE_SCREEN_DETAIL = {"タイムライン画面", "クーポン詳細画面"};
    /**
     * Two images matching the two LIST_USER_GUIDE_SCREEN_DETAIL labels.
     */
    public static final int[] LIST_USER_GUIDE_SCREEN_DETAIL_IMAGE = {
            R.drawable.guide_screen_1, R.drawable.guide_screen_2
    };
    /**
     * Has no image array, unlike the other guide lists.
     */
    public static final String[] LIST_USER_GUIDE_OTHER = {"利用規約", "免責事項"};

    /** アプリの説明 */
    public static final int[] IMAGE_APPLICATION_DESCRIPTION = {
            R.drawable.app_description_1, R.drawable.app_description_2, R.drawable.app_description_3
    };

    /** コインショップ(PURCHASE_ITEM と SHOP_COIN_* は同じ並び) */
    public static final String[] PURCHASE_ITEM = {"coin_1", "coin_5", "coin_12"};
    /**
     * Read with the same index as PURCHASE_ITEM, e.g. index 2 is SKU "coin_12", count "12", value
     * "1000" and the only non-empty description.
     */
    public static final String[] SHOP_COIN_COUNT = {"1", "5", "12"};
    public static final String[] SHOP_COIN_VALUE = {"120", "500", "1000"};
    public static final String[] SHOP_COIN_DESCRIPTION = {"", "", "2枚おトク！"};

    /** 月額プラン */
    public static final String[] SHOP_MONTHLY_COUNT = {"1"};
    /**
     * Each SHOP_MONTHLY_* array has one entry, and all are read together at index 0.
     */
    public static final String[] SHOP_MONTHLY_NAME = {"プレミアム会員"};
    public static final String[] SHOP_MONTHLY_DESCRIPTION = {"プレミアムクーポンが使い放題"};
    public static final String[] SHOP_MONTHLY_DESCRIPTION2 = {""};
    public static final String[] SHOP_MONTHLY_VALUE = {"500"};
}
