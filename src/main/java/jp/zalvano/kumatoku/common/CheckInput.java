/*
 * Validates form input and returns a Japanese error message for the first rule the value breaks,
 * or null when it passes, so callers treat null as valid. Each check tests in a fixed order,
 * usually emptiness, then length, then allowed characters, and stops at the first failure.
 * Character checks build a pattern with toNotMatchRegex, which matches when the string holds at
 * least one character outside the given class, so a match means rejection. Every string check
 * calls isEmpty or length first, so a null argument throws instead of producing a message. Lengths
 * count Java chars.
 */
package jp.zalvano.kumatoku.common;

/**
 * 入力チェック<br>
 *
 */
public class CheckInput {
    /** 正規表現 半角英数字 */
    private static String MATCH_HANKAKU_ALPHANUMERIC = "^[a-zA-Z0-9]+$";
    /** 正規表現 全角カタカナ、ひらがな、漢字 */
    private static String MATCH_ZENKAKU_JAPANESE = "^[ぁ-んァ-ヶー一-龠]+$";
    /** 正規表現 全角英数字 */
    private static String MATCH_ZENKAKU_ALPHANUMERIC = "^[０-９ａ-ｚＡ-Ｚ]+$";
    /** 正規表現 半角英文字を含む */
    private static String MATCH_HANKAKU_ALPHA_CHARA = ".*[a-zA-Z].*";
    /** 正規表現 半角数字を含む */
    private static String MATCH_HANKAKU_NUMBER = ".*[0-9].*";

    /**
     * ニックネームチェック
     *
     * @param nickName (String)ニックネーム
     * @return String エラーメッセージ
     */
    public static String checkNickName(String nickName) {
        // An empty nickname is caught first; then 10 kana or kanji pass and 11 fail.
        if (nickName.isEmpty()) {
            return new StringBuilder().append("ニックネームを入力してください").toString();
        } else if (nickName.length() > 10) {
            return new StringBuilder().append("ニックネームは10文字以下で入力してください").toString();
        } else if (nickName.matches(CheckInput.toNotMatchRegex("ぁ-んァ-ヶー一-龠０-９ａ-ｚＡ-Ｚa-zA-Z0-9"))) {
            // Reached when any character falls outside hiragana, katakana, the long-vowel mark,
            // the kanji range, and full- or half-width letters and digits; e.g. "くま_1" fails on
            // the underscore, and a space fails too.
            return new StringBuilder().append("ニックネームの型が不正です").toString();
        }
        return null;
    }

    /**
     * ユーザーコードチェック
     *
     * @param userCode (String)ユーザーコード
     * @return String エラーメッセージ
     */
    public static String checkUserCode(String userCode) {
        if (userCode.isEmpty()) {
            return new StringBuilder().append("ユーザーコードを入力してください").toString();
        } else if (userCode.matches(CheckInput.toNotMatchRegex("0-9"))) {
            // The pattern from toNotMatchRegex("0-9") matches when any non-digit is present, e.g.
            // "12a" returns this message.
            return new StringBuilder().append("ユーザーコードは半角数字で入力してください").toString();
        } else if (userCode.matches(CheckInput.toNotMatchRegex(MATCH_HANKAKU_ALPHANUMERIC))) {
            return new StringBuilder().append("ユーザーコードは半角数字で入力してください").toString();
        }
        return null;
    }

    /**
     * パスワードチェック
     *
     * @param password (String)パスワード
     * @return String エラーメッセージ
     */
    public static String checkPassword(String password) {
        if (password.isEmpty()) {
            // The length check runs before the character check; lengths 6 through 12 pass it, so 5
            // or 13 characters stop here.
            return new StringBuilder().append("パスワードを入力してください").toString();
        } else if ((password.length() < 6) || (password.length() > 12)) {
            return new StringBuilder().append("パスワードは6文字以上10文字以下で入力してください").toString();
        } else if (password.matches(CheckInput.toNotMatchRegex("a-zA-Z0-9"))) {
            // Any character other than half-width letters or digits, e.g. "abc12!", is rejected
            // before the content check.
            return new StringBuilder().append("パスワードの型が不正です").toString();
        } else if (!checkIncludeAlphanumeric(password)) {
            // Needs at least one half-width letter or digit; one kind is enough, so "abcdef"
            // passes.
            return new StringBuilder().append("パスワードは半角英数字で入力してください").toString();
        }
        return null;
    }

    /**
     * コメントチェック
     *
     * @param text (String)本文
     * @return String エラーメッセージ
     */
    public static String checkComment(String text) {
        // Empty text fails first; exactly 500 characters still passes and 501 fails.
        if (text.isEmpty()) {
            return new StringBuilder().append("コメントを入力してください").toString();
        } else if (text.length() > 500) {
            return new StringBuilder().append("コメントは500文字以下で入力してください").toString();
        }
        return null;
    }

    /**
     * お店からのコメントチェック
     *
     * @param text (String)本文
     * @return String エラーメッセージ
     */
    public static String checkCouponComment(String text) {
        // Unlike checkComment, empty text is allowed here; only the 500-character limit applies.
        if (text.length() > 500) {
            return new StringBuilder().append("コメントは500文字以下で入力してください").toString();
        }
        return null;
    }

    /**
     * Q&A投稿時入力チェック
     *
     * @param text [in]本文
     * @return String エラーメッセージ
     */
    public static String checkQAPost(String text) {
        // Same shape as checkComment but with a 1000-character limit.
        if (text.isEmpty()) {
            return new StringBuilder().append("投稿内容を入力してください").toString();
        } else if (text.length() > 1000) {
            return new StringBuilder().append("投稿内容は1000文字以下で入力してください").toString();
        }
        return null;
    }

    /**
     * 通報内容チェック
     *
     * @param text (String)本文
     * @return String エラーメッセージ
     */
    public static String checkReport(String text) {
        if (text.isEmpty()) {
            return new StringBuilder().append("通報内容を入力してください").toString();
        } else if (text.length() > 500) {
            return new StringBuilder().append("通報内容は500文字以下で入力してください").toString();
        }
        return null;
    }

    /**
     * 投稿内容チェック
     *
     * @param text (String)本文
     * @return String エラーメッセージ
     */
    public static String checkPostText(String text) {
        // Empty text passes here; only texts longer than 1000 characters are rejected.
        if (text.length() > 1000) {
            return new StringBuilder().append("投稿内容は1000文字以下で入力してください").toString();
        }
        return null;
    }

    /**
     * 半角英文字または半角数字を含むかチェック<br>
     * @param checkField (String)チェック文字
     * @return boolean 半角英文字、半角数字のいずれかを含む：true / 上記以外：false
     */
    private static boolean checkIncludeAlphanumeric(String checkField) {
        // String.matches must match the whole string, hence the .* around the single-class
        // patterns; either a letter or a digit is enough.
        if (checkField.matches(MATCH_HANKAKU_ALPHA_CHARA) || checkField.matches(MATCH_HANKAKU_NUMBER)) {
            return true;
        }
        return false;
    }

    /**
     * 半角英文字並びに半角数字を含むかチェック<br>
     * @param checkField (String)チェック文字
     * @return boolean 半角英文字、半角数字の両方を含む：true / 上記以外：false
     */
    private static boolean checkIncludeAlphanumericNumber(String checkField) {
        // Both patterns must match, e.g. "abc123" gives true while "abcdef" gives false.
        if(checkField.matches(MATCH_HANKAKU_ALPHA_CHARA) && checkField.matches(MATCH_HANKAKU_NUMBER)) {
            return true;
        }
        return false;
    }

    /**
     * IDチェック
     *
     * @param inputId (String)ID(6〜8桁の半角英数字)
     * @return String エラーメッセージ
     */
    public static String checkInputId(String inputId) {
        // After the empty check, length must be 6 to 8: "abc12" (5) fails, and "abc12345" (8)
        // passes on to the character check.
        if (inputId.isEmpty()) {
            return new StringBuilder().append("IDを入力してください").toString();
        } else if ((inputId.length() < 6) || (inputId.length() > 8)) {
            return new StringBuilder().append("IDは6〜8文字で入力してください").toString();
        } else if (inputId.matches(CheckInput.toNotMatchRegex("a-zA-Z0-9"))) {
            return new StringBuilder().append("IDは半角英数字で入力してください").toString();
        }
        return null;
    }

    /**
     * メールアドレスチェック
     *
     * @param mailAddress [in]メールアドレス
     * @return String エラーメッセージ
     */
    public static String checkMailAddress(String mailAddress) {
        // Empty, then over 255 characters, then format; only the first failing rule's message is
        // returned.
        if (mailAddress.isEmpty()) {
            return new StringBuilder().append("メールアドレスを入力してください").toString();
        } else if (mailAddress.length() > 255) {
            return new StringBuilder().append("メールアドレスは255文字以下で入力してください").toString();
        } else if (!checkMailAddressFormat(mailAddress)) {
            return new StringBuilder().append("メールアドレスを正しく入力してください").toString();
        }
        return null;
    }

    /**
     * メールアドレスの書式チェック
     *
     * @param mailAddress [in]メールアドレス
     * @return [out]true:正常、false:異常
     */
    private static boolean checkMailAddressFormat(String mailAddress) {
        if (!mailAddress.matches("^[a-zA-Z0-9!#$%&'_`/=~\\*\\+\\-\\?\\^\\{\\|\\}]+"
                + "(\\.[a-zA-Z0-9!#$%&'_`/=~\\*\\+\\-\\?\\^\\{\\|\\}]+)*+(.*)"
                + "@[a-zA-Z0-9][a-zA-Z0-9\\-]*(\\.[a-zA-Z0-9\\-]+)+$")) {
            return false;
        }
        return true;
    }

    /**
     * KUMATOKUIDチェック(半角数字のみ)
     *
     * @param kumatokuId (String)くまトクID
     * @return String エラーメッセージ
     */
    public static String checkKumatokuId(String kumatokuId) {
        // There is no separate empty check: an empty string fails the exact-length rule and gets
        // the length message.
        if (kumatokuId.length() != 6) {
            return new StringBuilder().append("くまトクIDは6文字で入力してください").toString();
        } else if (kumatokuId.matches(CheckInput.toNotMatchRegex("0-9"))) {
            // E.g. "12345a" has the right length but contains a non-digit.
            return new StringBuilder().append("くまトクIDは半角数字で入力してください").toString();
        }
        return null;
    }

    /***
     * 正規表現に該当しない文字列をエラーとする
     * @param char_ (String)正規表現で判定する文字セット
     * @return (String)不正な文字の場合に使用する文字列
     */
    public static String toMatchRegex(String char_) {
        // 全ての文字を「含む」
        return new StringBuilder().append("^").append("[").append(char_).append("]+$").toString();
    }

    /***
     * 正規表現に該当する文字列をエラーとする
     * @param char_ (String)正規表現で判定する文字セット
     * @return (String)不正な文字の場合に使用する文字列
     */
    public static String toNotMatchRegex(String char_) {
        // 文字セット以外の文字を1つでも「含む」
        return new StringBuilder().append(".*[^").append(char_).append("].*").toString();
    }

    /**
     * 選択チェック
     *
     * @param selectValue (int)項目の選択値
     * @return String エラーメッセージ
     */
    public static String checkCategory(int selectValue) {
        // A selected value of 0 is treated as no category chosen.
        if (selectValue == 0) {
            return new StringBuilder().append("カテゴリを選択してください").toString();
        }
        return null;
    }
}
