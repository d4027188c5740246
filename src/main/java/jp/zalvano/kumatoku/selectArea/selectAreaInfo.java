/*
 * Holds one prefecture group: its id and name from the area API and the list of its districts. The
 * adapter reads this list for the child rows and their counts. The setter and getter pass the same
 * list object, so changes to its entries are seen by every holder.
 */
package jp.zalvano.kumatoku.selectArea;

import java.util.ArrayList;

public class selectAreaInfo {

    /** 都道府県ID */
    public int mPrefectureId;
    /** 都道府県名 */
    public String mPrefectureName;
    /** 市区町村情報 */
    public ArrayList<districtInfo> mDistrictInfo;

    /**
     * 都道府県ID
     */
    public void setPrefectureId(int prefectureId){
        mPrefectureId = prefectureId;
    }
    public int getPrefectureId(){
        return mPrefectureId;
    }
    /**
     * 都道府県
     */
    public void setPrefectureName(String prefectureName){
        mPrefectureName = prefectureName;
    }
    public String getPrefectureName(){
        return mPrefectureName;
    }

    public void setDistrictInfo(ArrayList<districtInfo> districtInfo){
        mDistrictInfo = districtInfo;
    }
    public ArrayList<districtInfo> getDistrictInfo(){
        return mDistrictInfo;
    }
}
