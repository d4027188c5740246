package jp.zalvano.kumatoku.common;

import java.io.Serializable;

/**
 * 記事情報(ベース)
 */
public class ArticleInfo implements Serializable {
    // ユーザー画像URL
    protected String mProfileImageURLString;
    // 紹介文
    protected String mContents;
    // ニックネーム
    protected String mNickName;
    // 投稿日時
    protected String mCreatedDateInMillisString;
    // 年代
    protected int mAge;
    // 性別
    protected int mGender;

    /**
     * ユーザー画像URLのSetter<br>
     *
     * @param profileImageURLString (String)プロフィール画像URL
     */
    public void setProfileImageURLString(String profileImageURLString) {
        // Stored as given; no check is made on null or on the URL's form.
        mProfileImageURLString = profileImageURLString;
    }

    /**
     * ユーザー画像URLのGetter<br>
     *
     * @return (String)プロフィール画像URL
     */
    public String getProfileImageURLString() {
        return mProfileImageURLString;
    }

    /**
     * 紹介文のSetter<br>
     *
     * @param contents (String)紹介文
     */
    public void setContents(String contents) {
        mContents = contents;
    }

    /**
     * 紹介文のGetter<br>
     *
     * @return (String)紹介文
     */
    public String getContents() {
        return mContents;
    }

    /**
     * ニックネームのSetter<br>
     *
     * @param NickName (String)ユーザーのニックネーム
     */
    public void setNickName(String NickName) {
        mNickName = NickName;
    }

    /**
     * ニックネームのGetter<br>
     *
     * @return (String)ユーザーのニックネーム
     */
    public String getNickName() {
        return mNickName;
    }

    /**
     * 投稿日時(Date型のミリ秒)のSetter<br>
     */
    public void setCreatedDateInMillisString(String CreatedDate) {
        // The creation time is kept as a string of milliseconds and is not parsed here, so any
        // conversion happens wherever it is read.
        this.mCreatedDateInMillisString = CreatedDate;
    }

    /**
     * 投稿日時(Date型のミリ秒)のGetter<br>
     */
    public String getCreatedDateInMillisString() {
        return mCreatedDateInMillisString;
    }

    /**
     * 年齢のSetter<br>
     *
     * @param Age (int)ユーザーの年齢
     */
    public void setAge(int Age) {
        // Any int is accepted; there is no range check on age.
        mAge = Age;
    }

    /**
     * 年齢のGetter<br>
     *
     * @return (int)年齢
     */
    public int getAge() {
        return mAge;
    }

    /**
     * 性別のSetter<br>
     *
     * @param Gender (int)ユーザーの性別
     */
    public void setGender(int Gender) {
        // Gender is kept as a raw int and is not checked against any set of codes.
        mGender = Gender;
    }

    /**
     * 性別のGetter<br>
     *
     * @return (int)性別
     */
    public int getGender() {
        return mGender;
    }
}
