/*
 * Holds one coin expiry entry, the deadline as a "/Date(ms)/" string and the remaining coin count,
 * set by CoinDeadlineActivity and read by CoinDeadlineAdapter.
 */
package jp.zalvano.kumatoku.coinDeadline;

public class CoinDeadlineInfo {

    // 有効期限
    public String mDeadlineDate;

    // 残枚数
    public int mNumOfCoin;

    /**
     * Fields start as null and 0; the activity fills only those whose JSON values are non-empty.
     */
    public CoinDeadlineInfo() {

    }

    // 有効期限
    public void setDeadlineDate(String deadlineDate) {
        mDeadlineDate = deadlineDate;
    }
    public String getDeadlineDate() {
        return mDeadlineDate;
    }

    // 残枚数
    public void setNumOfCoin(int numOfCoin) {
        mNumOfCoin = numOfCoin;
    }
    public int getNumOfCoin() {
        return mNumOfCoin;
    }
}
