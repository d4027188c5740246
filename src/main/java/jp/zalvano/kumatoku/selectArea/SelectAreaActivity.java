/*
 * Lets the user tick districts of their own prefecture and sends the choice back to the caller.
 * onCreate reads the theme color and the already chosen ids from the intent, then starts a
 * background thread that fetches the prefecture list from the API. On success the array goes to
 * the UI thread, where setAreaData builds one prefecture group with its districts and
 * expandableListView attaches the adapter. The district objects are shared with the adapter, so
 * checkbox changes land in them, and onIndicate reads them back as a comma-separated id string in
 * the result intent.
 */
package jp.zalvano.kumatoku.selectArea;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAreaActivity extends CustomActionBarActivity implements ExpandableListView.OnChildClickListener{
    /** エリア情報一覧 */
    private ExpandableListView mList;

    // ListViewのkey
    private final String KEY1 = "TITLE";
    private final String KEY2 = "SUMMARY";

    /** ドロップダウンリストから遷移した情報 */
    private String strAreaId = "";

    /**
     * Comes from the "ActionBarColor" extra, falling back to the current skin color, and tints
     * both the action bar and the decide button.
     */
    private int mThemeColor;

    /**
     * The theme color is read before super.onCreate because that call takes it to style the action
     * bar; views are looked up only after it has set the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // アクションバーの色
        mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
        // アクションバー表示
        super.onCreate(savedInstanceState, R.layout.activity_select_area, mThemeColor, "エリア選択", BUTTON_BACK, BUTTON_NONE);

        // ドロップダウンリストから遷移した情報の取得
        strAreaId = this.getIntent().getStringExtra("areaId");

        // 決定ボタンの色変更
        Button btnIndicate = (Button) findViewById(R.id.btnIndicate);
        btnIndicate.setBackgroundColor(mThemeColor);
        // エリア一覧 (its adapter is set once the list has loaded)
        mList = (ExpandableListView) findViewById(R.id.listSelectArea);

        // 都道府県エリア一覧の取得
        getAreaList();
    }

    /**
     * 都道府県エリア一覧の取得
     */
    private void getAreaList() {
        // Empty: the request carries no parameters of its own.
        final HashMap<String, String> params= new HashMap<String, String>();
        // The HTTP call runs off the main thread; only setAreaData and the list expansion are
        // posted back with runOnUiThread, since views may only be touched on the UI thread.
        Thread getAreaTrd = new Thread(new Runnable() {

            public void run() {
                HttpURLConnection connection = null;
                try {
                    // APIURL接続
                    URL url = ConnectionManager.getAPIURL("api/area/list");
                    connection = (HttpURLConnection)url.openConnection();

                    // リクエスト設定
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept","application/json");
                    // パラメータセット
                    connection = ConnectionManager.setParams(connection, params);

                    connection.connect();

                    // HTTPレスポンスコード
                    final int status = Integer.valueOf(connection.getResponseCode());
                    // Any status other than 200 becomes an exception, so the catch block shows the
                    // common error dialog.
                    if (status != HttpURLConnection.HTTP_OK) { // 200
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                    // レスポンスデータを取得
                    JSONObject resObj = ConnectionManager.getInputStreamToJSON(connection.getInputStream());

                    final JSONObject result = resObj.getJSONObject("result");

                    // An empty result object counts as a failure too; otherwise result_code must
                    // also be 200, and any other code raises the server's err text as the dialog
                    // message.
                    if(result.length() > 0) {
                        int status_code =  result.getInt("result_code");
                        if(status_code != 200){
                            String err = result.getString("err");
                            throw new Exception(err);
                        }
                        final JSONArray areaData = resObj.getJSONArray("prefecture_list");
                        // areaData is fully parsed before posting, so the disconnect in finally
                        // does not affect the UI task.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAreaData(areaData);

                                // 最初は展開する
                                ExpandableListAdapter adapter = mList.getExpandableListAdapter();
                                // Group 0 is expanded so the districts show at once; the guard
                                // covers a list that never got an adapter because parsing failed.
                                if (adapter != null && adapter.getGroupCount() > 0) {
                                    mList.expandGroup(0);
                                }
                            }
                        });

                    } else {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                } catch(final Exception ex) {
                    ex.printStackTrace();
                    // The dialog shows the exception message: the connection-failure string, the
                    // server's err text or a parse message.
                    CustomAlertDialog.errorDialog(SelectAreaActivity.this, getString(R.string.err_title__common), ex.getMessage());
                } finally {
                    // connection stays null if getAPIURL or openConnection threw, so it is only
                    // disconnected once it was opened.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
        getAreaTrd.start();
    }

    /**
     * 都道府県エリア一覧のセット
     * @param areaData 都道府県エリアデータ
     */
    private void setAreaData(JSONArray areaData){
        ArrayList<selectAreaInfo> mParentData = new ArrayList<selectAreaInfo>();

        try {
            // Only one prefecture is shown. The user's area number is 1-based, so area 1 selects
            // index 0 of prefecture_list; an index outside the array makes getJSONObject throw
            // JSONException, handled below.
            int prefectureNum = FuncManager.getUserInfo(this).getArea()-1;
            JSONObject objSubObj = areaData.getJSONObject(prefectureNum);
            selectAreaInfo objParent = new selectAreaInfo();

            // 都道府県IDをセット
            String prefectureId = objSubObj.getString("prefecture_id");
            // An empty id or name is skipped, leaving the field at its default of 0 or null.
            if(prefectureId != null && !prefectureId.isEmpty()){
                objParent.setPrefectureId(Integer.parseInt(prefectureId));
            }

            // 都道府県名をセット
            String prefectureName =objSubObj.getString("prefecture_name");
            if(prefectureName != null && !prefectureName.isEmpty()){
                objParent.setPrefectureName(prefectureName);
            }

            // 市区町村一覧の取得
            ArrayList<districtInfo> mChildData = new ArrayList<districtInfo>();
            JSONArray objChildArray = objSubObj.getJSONArray("district_list");
            for (int j=0; j<objChildArray.length(); j++)  {
                JSONObject objChildObj = objChildArray.getJSONObject(j);
                districtInfo childList = new districtInfo();

                // 市区町村IDをセット
                String districtId = objChildObj.getString("district_id");
                if(districtId != null && !districtId.isEmpty()){
                    childList.setDistrictId(Integer.parseInt(districtId));
                }

                // 市区町村名をセット
                String districtName = objChildObj.getString("district_name");
                if(districtName != null && !districtName.isEmpty()){
                    childList.setDistrictName(districtName);
                }

                // チェック状態
                childList.setIsChecked(false);
                // 全地域選択時の状態
                if (strAreaId.equals("all")) {
                    // With "all" every district starts checked. Otherwise the comma-separated ids
                    // are compared with district_id as exact strings, so "3,12" checks districts 3
                    // and 12 but not 1, and an empty string checks none.
                    childList.setIsChecked(true);
                } else if (!strAreaId.isEmpty()){
                    // 選択した地域の一覧に存在するか確認
                    String strAllArea[] = strAreaId.split(",");
                    for (int k=0; k<strAllArea.length; k++) {
                        if (strAllArea[k].toString().equals(districtId)) {
                            childList.setIsChecked(true);
                            break;
                        }
                    }
                }
                mChildData.add(childList);
            }
            objParent.setDistrictInfo(mChildData);
            // The parent list therefore holds exactly one group.
            mParentData.add(objParent);

            // エリア選択画面の表示
            expandableListView(mParentData);
        } catch(JSONException ex) {
            // On a parse error no list or adapter is set; it is logged and the user is told.
            Log.e(null, "パースー中に予期せぬエラーが発生しました", ex);
            CustomAlertDialog.errorDialog(this, getString(R.string.err_title__common), getString(R.string.err_msg__api_connection_failed));
        }
    }

    /**
     * エリア選択画面の表示
     * @param parentData 都道府県エリアデータ
     */
    private void expandableListView(ArrayList<selectAreaInfo> parentData){
        // エリア一覧のセット
        mList = (ExpandableListView) findViewById(R.id.listSelectArea);
        // The built-in indicators are removed because getGroupView draws its own expanded or
        // collapsed glyph.
        mList.setGroupIndicator(null);
        mList.setChildIndicator(null);
        // Toggling is done by the row listeners set in the adapter, not by onChildClick.
        mList.setOnChildClickListener(this);

        SelectAreaListAdapter adapter = new SelectAreaListAdapter(this,parentData);
        mList.setAdapter(adapter);
    }

    /**
     * 決定ボタン押下時の処理
     * @param view
     */
    public void onIndicate(View view) {
        // 選択されたエリア情報を取得
        String strAreaId = "";
        SelectAreaListAdapter adapter = (SelectAreaListAdapter)mList.getExpandableListAdapter();
        // Before the list has loaded, or when loading failed, there is nothing to decide yet.
        if (adapter == null) {
            return;
        }
        // Checked ids are joined with commas in list order, the same format setAreaData reads:
        // districts 3 and 12 checked give "3,12", and none checked gives an empty string. When
        // every district is checked, the full id list is returned, not "all".
        for (int i=0; i < adapter.getGroupCount(); i++) {
            selectAreaInfo info = (selectAreaInfo) adapter.getGroup(i);
            ArrayList<districtInfo> child = adapter.getChild(i);
            for (districtInfo cinfo : child) {
                if (cinfo.getIsChecked()) {
                    if(!strAreaId.isEmpty()) {
                        strAreaId += ",";
                    }
                    strAreaId += String.valueOf(cinfo.getDistrictId());
                }
            }
        }

        Intent intent = new Intent();
        intent.putExtra("areaId",strAreaId);
        // The caller gets the string under the same "areaId" key it passed in.
        setResult(RESULT_OK, intent);
        finish();
        // アニメーション
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Returning true marks the child click as handled, so the list takes no further action for it.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return true;
    }

}
