/*
 * Lets the user pick an area from a list fetched from the server, then either hands the choice to
 * AppStartActivity or saves it to the user's profile. onCreate reads the launch extras to set the
 * starting check position and calls getAreaList. getAreaList fetches the list on a worker thread
 * and posts it to setAreaData, which builds the rows for setList. mCheckRefine holds the picked
 * area as a 1-based row position and is shared by setList, onItemClick and selectBtn. When
 * launched from "profile" or "main", selectBtn calls updateProfile, which posts the area to the
 * server and, on success, updates local data and closes the screen.
 */
package jp.zalvano.kumatoku.beginning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.main.fragment.ProfileFragment;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.selectArea.selectAreaInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceAreaActivity extends CustomActionBarActivity implements AdapterView.OnItemClickListener {
    private static String TAG = ChoiceAreaActivity.class.getSimpleName();

    private int mThemeColor;
    private int idRefine;

    /**
     * Caller tag from the "actFrom" extra. With null, selectBtn goes to AppStartActivity; with
     * "profile" or "main" it updates the profile; with any other value selectBtn does nothing.
     */
    private String actFrom = null;
    /**
     * The picked area as a 1-based row position, defaulting to 1 (the first row) unless the launch
     * extras set it. setList subtracts 1 to get the checked row, and onItemClick adds 1 back.
     */
    private int mCheckRefine = 1;
    private String strAreaId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

        // The theme color comes from the "ActionBarColor" extra and falls back to the current skin
        // color. It must be known before super.onCreate, which receives it.
        mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());

        super.onCreate(savedInstanceState, R.layout.activity_choice_area, mThemeColor, "エリア選択", BUTTON_NONE, BUTTON_NONE);

        Intent intent = getIntent();
        strAreaId = intent.getStringExtra("areaId");
        idRefine = intent.getIntExtra("refineId", 0);
        actFrom = getIntent().getStringExtra("actFrom");

        // From the profile screen the preselected area arrives as a string. Only a non-empty,
        // digits-only value is parsed, so "13" sets mCheckRefine to 13, while null or "abc" keeps
        // the default 1.
        if("profile".equals(actFrom)){
            String area = getIntent().getStringExtra("selectedArea");
            if (area != null && !area.isEmpty() && TextUtils.isDigitsOnly(area)) {
                mCheckRefine = Integer.parseInt(area);
            }
        }else if("main".equals(actFrom)) {
            // From the main screen the preselected area is the one stored in the user info.
            UserInfo userInfo_main = FuncManager.getUserInfo(ChoiceAreaActivity.this);

            mCheckRefine = userInfo_main.getArea();
        }

        Button btnIndicate = (Button) findViewById(R.id.btnIndicate);
        btnIndicate.setBackgroundColor(mThemeColor);

        // The list is fetched asynchronously, so the rows and their check mark appear only after
        // the response is posted back to the UI thread.
        getAreaList();

    }

    /**
     * Posts an empty parameter map to the area list endpoint on a new thread. Success needs both
     * HTTP 200 and a result_code of 200 inside the response's result object. Any other outcome,
     * including an empty result object, becomes an Exception whose message is shown in an error
     * dialog.
     */
    private void getAreaList() {
        final HashMap<String, String> params = new HashMap<>();
        final Context context = this;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                JSONObject json_data = null;
                int result_code = 0;

                try {
                    URL url = ConnectionManager.getAPIURL("api/area/list");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    connection = ConnectionManager.setParams(connection, params);

                    connection.connect();

                    result_code = Integer.valueOf(connection.getResponseCode());
                    if ( result_code == HttpURLConnection.HTTP_OK ) {
                        json_data = ConnectionManager.getInputStreamToJSON(connection.getInputStream());
                        JSONObject jsonChildNode_result = json_data.getJSONObject("result");

                        if ( jsonChildNode_result.length() > 0 ) {
                            // result_code is reused here: it first held the HTTP status and now
                            // holds the server's own code from the JSON body.
                            result_code = jsonChildNode_result.getInt("result_code");

                            if ( result_code == 200 ) {
                                // The array is read on the worker thread but handed to setAreaData
                                // through runOnUiThread, because the list view may only be touched
                                // on the UI thread.
                                final JSONArray areaData = json_data.getJSONArray("prefecture_list");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setAreaData(areaData);
                                    }
                                });
                            } else {
                                // The server's err text becomes the message of the error dialog.
                                throw new Exception(jsonChildNode_result.getString("err"));
                            }
                        } else {
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }
                    } else {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    // connection is still null if getAPIURL or openConnection threw, so disconnect
                    // is called only after a connection object exists.
                    if ( connection != null) {
                        connection.disconnect();
                    }
                }

            }
        });

        thread.start();
    }

    /**
     * A row whose id or name is empty is still added with that field unset. This keeps row
     * positions in server order. A JSONException, including a missing key, drops the whole list,
     * setList is not called, and the user is told.
     */
    private void setAreaData(JSONArray array)
    {
        ArrayList<selectAreaInfo> areaList  = new ArrayList<>();
        int i = 0;

        try {
            for (; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                selectAreaInfo info = new selectAreaInfo();

                String prefecture_id = obj.getString("prefecture_id");
                if ( ( prefecture_id != null ) && !prefecture_id.isEmpty() ) {
                    info.setPrefectureId(Integer.parseInt(prefecture_id));
                }

                String prefecture_name = obj.getString("prefecture_name");
                if ( ( prefecture_name != null ) && !prefecture_name.isEmpty() ) {
                    info.setPrefectureName(prefecture_name);
                }

                areaList.add(info);
            }
            setList(areaList);
        }catch(JSONException e){
            Log.e(null, "パースー中に予期せぬエラーが発生しました",e);
            CustomAlertDialog.errorDialog(this, getString(R.string.err_title__common), getString(R.string.err_msg__api_connection_failed));
        }

    }

    /**
     * Fills a single-choice checked list with the prefecture names in the order the server sent
     * them, so area values are treated as 1-based row positions.
     */
    private void setList(ArrayList<selectAreaInfo> areas) {
        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_checked);
        ListView lvRefine = (ListView) findViewById(R.id.listRefine);
        lvRefine.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        for (int i = 0; i < areas.size(); i++) {
            adapter.add(areas.get(i).getPrefectureName());
        }
        lvRefine.setAdapter(adapter);
        // With mCheckRefine 13, row index 12 (the thirteenth row) is checked.
        lvRefine.setItemChecked(mCheckRefine-1, true);
        lvRefine.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are 0-based and areas 1-based, so tapping the first row stores 1. The value is only
        // kept here and is sent when selectBtn runs.
        mCheckRefine = position + 1;
        Log.d("checkarea:", String.valueOf(mCheckRefine));
    }

    public void selectBtn(View view) {
        if ( actFrom == null ) {

            // With no caller tag, the choice is passed as the int extra "selectArea". The same
            // intent is set as the result and used to start AppStartActivity, and then this screen
            // closes with a fade.
            Intent intent = new Intent(ChoiceAreaActivity.this, AppStartActivity.class);
            intent.putExtra("selectArea", mCheckRefine);
            setResult(RESULT_OK, intent);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        }else if ( "profile".equals(actFrom) || "main".equals(actFrom) ) {

            ListView lvRefine = (ListView) findViewById(R.id.listRefine);
            // The area is sent as the decimal string of mCheckRefine, for example "13".
            updateProfile(String.valueOf(mCheckRefine));

        }
    }

    /**
     * Sends the area to the user update endpoint with processing_type 4 and with nickname, gender,
     * birthday and image_user left empty. When the server returns result_code 200, it copies the
     * new area into local data, sets the AREA_CHANGED preference and the flags read by the profile
     * and main screens, and then closes. Any failure shows an error dialog and leaves the screen
     * open.
     */
    private void updateProfile(final String strArea) {
        final UserInfo userInfo = FuncManager.getUserInfo(ChoiceAreaActivity.this);
        final HashMap<String, String> params = new HashMap<>();
        final Context context = this;

        // user_id is sent as the decimal string of the stored id.
        String strUserUserID = ""+ userInfo.getUserId();
        params.put("user_id", strUserUserID);   // ユーザID

        if ( strArea != "" ) {
            Log.d("strArea", strArea);
            params.put("area", strArea);                   // 項目変更
        }

        params.put("nickname", "");                    // ニックネーム
        params.put("gender", "");                      // 性別
        params.put("birthday", "");                    // 誕生日
        params.put("processing_type", "4");
        params.put("image_user", "");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                JSONObject json_data = null;
                int result_code = 0;

                try {
                    URL url = ConnectionManager.getAPIURL("api/user/update_nickname");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    connection = ConnectionManager.setParams(connection, params);

                    connection.connect();

                    result_code = Integer.valueOf(connection.getResponseCode());
                    if ( result_code == HttpURLConnection.HTTP_OK ) {
                        json_data = ConnectionManager.getInputStreamToJSON(connection.getInputStream());
                        JSONObject jsonChildNode_result = json_data.getJSONObject("result");

                        if ( jsonChildNode_result.length() > 0 ) {
                            result_code = jsonChildNode_result.getInt("result_code");

                            if ( result_code == 200 ) {
                                // user_infoテーブルのユーザ情報をローカルDBにupdateし、ローカルDBにあるユーザ情報が最新状態になるようにする。
                                userInfo.getUserRole();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // strArea must parse as an int here. It does, because
                                        // selectBtn builds it from mCheckRefine.
                                        SNSUtil.updateAreaOfUserInfo(ChoiceAreaActivity.this, userInfo.getUserId(), Integer.parseInt(strArea));

                                        // The preference and the static flags are set before
                                        // finish, so they are already in place when this screen
                                        // closes.
                                        PreferencesUtils.saveBoolean(ChoiceAreaActivity.this,"AREA_CHANGED", true);
                                        if("profile".equals(actFrom)) {
                                            // Only the profile caller also gets the new area, as a
                                            // string, in ProfileFragment.areaChanged.
                                            ProfileFragment.areaChanged = ""+mCheckRefine;
                                        }

                                        if ( "profile".equals(actFrom) || "main".equals(actFrom) ) {
                                            MainActivity.isChangedArea = true;

                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        }
                                    }
                                });
                            } else {
                                throw new Exception(jsonChildNode_result.getString("err"));
                            }
                        } else {
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }
                    } else {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if ( connection != null ) {
                        connection.disconnect();
                    }
                }
            }
        });
        thread.start();

    }


}
