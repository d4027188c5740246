/*
 * Keeps a previous character's id and name plus a tap count in public fields, which can be read or
 * written either directly or through the matching getters and setters.
 */
package jp.zalvano.kumatoku.main;

public class LocalCharaInfo {
    //前回ＩＤ
    public int mLocalCharaId;
    //前回キャラクター名
    public String mLocalCharaName;
    //現地でのキャラクター呼び出し数
    public int mLocalCharaCountTap;
    public void setLocalCharaId(int localCharaId) {
        mLocalCharaId = localCharaId;
    }
    public int getLocalCharaId() {
        return mLocalCharaId;
    }

    public void setLocalCharaName(String localCharaName) {
        mLocalCharaName = localCharaName;
    }

    public String getLocalCharaName() {
        return mLocalCharaName;
    }
    public void setLocalCharaCountTap(int localCharaCountTap) {
        mLocalCharaCountTap = localCharaCountTap;
    }

    public int getLocalCharaCountTap(){
        return mLocalCharaCountTap;
    }
}
