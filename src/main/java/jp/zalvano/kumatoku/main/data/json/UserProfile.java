/*
 * Plain holder of profile values, and unlike Bargain and Result it is not Serializable. Int
 * entries default to 0 and String entries to null when unset.
 */
package jp.zalvano.kumatoku.main.data.json;

public class UserProfile{

    public String userCode;                   // ユーザID
    public String imageUser;                 // ユーザのアイコン画像
    public String nickname;                 // ニックネーム
    public String gender;                   // 性別
    public String birthday;                 // 生年月日
    public int age;                         // 年齢
    public int area;                        // 地域ID
    public int roles;                       // 権限ステータス (0:一般ユーザ、1:管理者)
    public int pointCnt;                    // 保持ポイント数
    public int cntCoupon;                   // 対象ミッションのクーポン数
    public int cntRemainingCoupon;          // 対象ミッションの残りクーポン数

}
