/*
 * Holds one character's data as a plain mutable bean: id, name, two image strings, probability,
 * level, tap totals and the tap count needed to level up. Every field has a matching setter and
 * getter that store and return the value unchanged, with no checks or derived values, so callers
 * own any range or consistency rules.
 */
package jp.zalvano.kumatoku.main;

//このクラスではキャラクターの情報を担当する。
public class CharaInfo {

    //キャラクターID
    private int mCharaId;

    //キャラクター名
    private String mCharaName;

    //キャラクター画像
    private String mVisitedCharaImage;

    //不在時の画像
    private String mAbsenceCharaImage;

    //確率
    private int mProbability;

    /**
     * Starts at 0 until set; any level change has to come through setCharaLevel.
     */
    private int mCharaLevel;

    /**
     * Like the other int fields it defaults to 0, and negative or overflowing values are stored as
     * given.
     */
    private int mCountTapSum;

    //レベルが上がるまでに必要なタップ回数
    private int mGrowCount;

    //自分がカウントしたタップ回数を足したやつ
    private int mMyTapCount;


    public void setCharaId(int charaId) {
        mCharaId = charaId;
    }

    public int getCharaId() {
        return mCharaId;
    }

    public void setCharaName(String charaName) {
        mCharaName = charaName;
    }

    public String getCharaName() {
        return mCharaName;
    }

    public void setVisitedCharaImage(String visitedCharaImage) {
        mVisitedCharaImage = visitedCharaImage;
    }

    public String getVisitedCharaImage() {
        return mVisitedCharaImage;
    }

    public void setAbsenceCharaImage(String absenceCharaImage) {
        mAbsenceCharaImage = absenceCharaImage;
    }

    public String getAbsenceCharaImage() {
        return mAbsenceCharaImage;
    }

    public void setProbability(int probability) {
        mProbability = probability;
    }

    public int getProbability() {
        return mProbability;
    }

    public void setCharaLevel(int charaLevel) {
        mCharaLevel = charaLevel;
    }

    public int getCharaLevel() {
        return mCharaLevel;
    }

    public void setCountTapSum(int countTapSum) {
        mCountTapSum = countTapSum;
    }

    public int getCountTapSum() {
        return mCountTapSum;
    }

    public void setGrowCount(int growCount) {
        mGrowCount = growCount;
    }

    public int getGrowCount() {
        return mGrowCount;
    }

    public void setMyTapCount(int MyTapCount) {
        mMyTapCount = MyTapCount;
    }

    public int getMyTapCount() {
        return mMyTapCount;
    }
}
