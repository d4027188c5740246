/*
 * Holds one district row: its id and name from the area API, and whether it is checked. The
 * checked flag is written by the list adapter's listeners and read by the activity when the choice
 * is confirmed.
 */
package jp.zalvano.kumatoku.selectArea;

public class districtInfo {
    /** 市区町村ID */
    public int mDistrictId;
    /** 市区町村名 */
    public String mDistrictName;
    /** チェック状態 */
    public boolean mIsChecked;

    public void setDistrictId(int districtId) {
        mDistrictId = districtId;
    }

    public int getDistrictId() {
        return mDistrictId;
    }

    public void setDistrictName(String name) {
        mDistrictName = name;
    }

    public String getDistrictName() {
        return mDistrictName;
    }
    /**
     * チェック状態のset
     * @param isChecked
     */
    public void setIsChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }

    /**
     * チェック状態のget
     * @return
     */
    public boolean getIsChecked() {
        return mIsChecked;
    }
}
