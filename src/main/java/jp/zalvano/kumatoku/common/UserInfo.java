/*
 * Holds a user's profile values: id, nickname, role, remaining coupons, password-registration
 * flag, area and UUID. The fields are public, so callers can skip the accessors. Every setter
 * stores its value as given, with no checks.
 */
package jp.zalvano.kumatoku.common;

public class UserInfo {
    /** ユーザーID */
    public int mUserId;

    /** ユーザーニックネーム */
    public String mNickName;

    /** ユーザーロール */
    public int mUserRole;

    /**クーポン枚数 */
    public int mCouponRemainCount;

    /**パスワード登録可否 */
    public int mIsRegistPassword;
    
    /** エリアID */
    public int mArea;
    
    /** UUID */
    public String mUuid;

	/*
     * setter
     */
    public void setUserId(int value) {
        mUserId = value;
    }
    
    /*
     * getter
     */
    public int getUserId() {
        return mUserId;
    }

    /*
     * setter
     */
    public void setNickName(String value) {
        mNickName = value;
    }
    
    /*
     * getter
     */
    public String getNickName() {
        return mNickName;
    }

	/*
     * setter
     */
    public void setUserRole(int value) {
        mUserRole = value;
    }
    
    /*
     * getter
     */
    public int getUserRole() {
        return mUserRole;
    }

	/*
     * setter
     */
    public void seCouponRemainCount(int value) {
        // The method name lacks the "t" of "set", and callers must use it exactly as written.
        mCouponRemainCount = value;
    }
    
    /*
     * getter
     */
    public int getCouponRemainCount() {
        return mCouponRemainCount;
    }

	/*
     * setter
     */
    public void seIsRegistPassword(int value) {
        // The flag is an int, not a boolean; its meaning per value is not defined in this class.
        mIsRegistPassword = value;
    }
    
    /*
     * getter
     */
    public int getIsRegistPassword() {
        return mIsRegistPassword;
    }
    
	/*
     * setter
     */
    public void setUuid(String value) {
        mUuid = value;
    }
    
    /*
     * getter
     */
    public String getUuid() {
        return mUuid;
    }
    
    
    /**
     * Unlike the other accessors, setArea and getArea have no comment of their own.
     */
    public void setArea(int value) {
    	mArea = value;
    }
    
    public int getArea() {
    	return mArea;
    }
}
