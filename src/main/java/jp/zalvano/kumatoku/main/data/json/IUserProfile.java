/*
 * Key names for user profile entries, covering identity and demographics, roles, points, a
 * withdrawal flag and mission progress. The underscore names differ from UserProfile's camelCase
 * fields. CANCEL_FLG, MISSION_STATUS and MISSION_START have no matching UserProfile field.
 */
package jp.zalvano.kumatoku.main.data.json;

public interface IUserProfile {

    String USER_CODE = "user_code";                     // ユーザID
    String IMAGE_USER = "image_user";                   // ユーザのアイコン画像
    String NICKNAME = "nickname";                       // ニックネーム
    String GENDER = "gender";                           // 性別
    String BIRTHDAY = "birthday";                       // 生年月日
    String AGE = "age";                                 // 年齢
    String AREA = "area";                               // 地域ID
    String ROLES = "roles";                             // 権限ステータス (0:一般ユーザ、1:管理者)
    String POINT_CNT = "point_cnt";                     // 保持ポイント数
    String CANCEL_FLG = "cancel_flg";                   // 退会フラグ
    String MISSION_STATUS = "mission_status";           // ミッションのUUID
    String MISSION_START = "mission_start";             // ミッション開始日
    String CNT_COUPON = "cnt_coupon";                   // 対象ミッションのクーポン数
    String CNT_REMAINING_COUPON = "cnt_remaining_coupon"; // 対象ミッションの残りクーポン数
}
