/*
 * Runs the screen for composing a post from a category spinner, body text, up to five attached
 * images and an optional map location, then sends it to the server. Images come back from the
 * Picker library into MyPickListener, are stored as paths in mImageList and shown in a ViewPager.
 * The location comes back from PostingMapActivity through onActivityResult into paraLatitude and
 * paraLongitude. clickedButtonCommitPost checks the input, builds form parameters and POSTs them
 * on a background thread, as multipart when images exist, showing the shared static waitDialog
 * until a response arrives. clickedButtonCancel reads the same state to decide whether to ask
 * before closing.
 */
package jp.zalvano.kumatoku.main.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CommonOnItemSelectedListener;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.CustomArrayAdapter;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.BasePostingActivity;
import jp.zalvano.kumatoku.main.ImgPagerAdapter;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.map.PostingMapActivity;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import org.json.JSONObject;

// 投稿画面のActivity
public class MainPostingActivity extends BasePostingActivity {

    // const items
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Request code passed to startActivityForResult in clickedLocationButton and matched again in
     * onActivityResult.
     */
    private static int RESULT_LOCATION_INFO = 2;
    /**
     * Caps the total number of attachments; the picker is limited to the remaining slots, e.g.
     * with 3 attached it allows 2 more.
     */
    private final static int MAX_IMG_COUNT = 5;

    /**
     * File paths of attached images in pager order; checkDuplication keeps paths unique, and entry
     * i is uploaded under key image_0(i+1).
     */
    private ArrayList<String> mImageList;
    private ImgPagerAdapter adapterImagePager;
    /**
     * This is static and shared. The response paths and the failure path dismiss it and set it to
     * null on the UI thread, and the null check stops a second dismiss.
     */
    private static ProgressDialog waitDialog;
    /**
     * Assigned only in onPickedSuccessfully, which onImageDelete relies on to read the current
     * page.
     */
    private ViewPager mViewPager;
    /**
     * Zero means no location: both fields are reset to 0 when the map screen returns without a
     * result, and commit and cancel treat a location as set only when both are nonzero.
     */
    private double paraLatitude;
    private double paraLongitude;

    /***
     * onCreate override メソッド
     * @param savedInstanceState 画面保持用のデータ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class receives the layout, the skin color, the title and the two button
        // constants; the overrides clickedButtonCancel and clickedButtonCommitPost below handle
        // those buttons.
        super.onCreate(savedInstanceState, R.layout.activity_posting,
                SkinManager.getSharedManager().getSkinColor(), "投稿", BUTTON_CANCEL, BUTTON_COMMIT_POST);

        // Position 0 of this array is treated as "no category" by both commit (rejected) and
        // cancel (not counted as input).
        String [] items = getResources().getStringArray(R.array.spnMainCategory);
        CustomArrayAdapter adapter = new CustomArrayAdapter<>(this, items);
        Spinner sp = (Spinner) findViewById(R.id.spinner);
        sp.setAdapter(adapter);
        sp.setOnItemSelectedListener(new CommonOnItemSelectedListener());

        // Created here because the click handlers and listener read its size.
        mImageList = new ArrayList<String>();

        // フォーカス
        requestFocusEditText();
    }

    /**
     * ライブラリMiP[MultiplePickImage]で、マルチ画像選択
     * @param v
     */
    public void clickedSelectPicture(View v) {

        // 添付画像の枚数制限
        if ((MAX_IMG_COUNT - mImageList.size()) == 0) {
            // All slots used: the picker is not opened, and the user must delete an image first.
            Toast.makeText(this, "投稿できる画像は" + MAX_IMG_COUNT + "枚までです。\n画像を削除してから選択してください。", Toast.LENGTH_LONG).show();
            return;
        }
        // The result arrives in MyPickListener; the limit is recomputed on each click from the
        // current list size.
        new Picker.Builder(this, new MyPickListener(), R.style.MIP_theme)
                .setLimit(MAX_IMG_COUNT - mImageList.size())
                .build()
                .startActivity();
    }

    /***
     * 位置情報指定画面から戻ったときに呼ばれるメソッド
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data インテント(位置情報等の各種パラメータ)
     */
    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the location request code is handled; other request codes fall through to the base
        // class alone.
        super.onActivityResult(requestCode, resultCode, data);

        // 位置情報表示
        if (requestCode == RESULT_LOCATION_INFO) {
            // A missing intent or a non-OK result hides the address and clears the coordinates, so
            // backing out of the map also drops an earlier chosen location.
            if ((data != null) && (resultCode == RESULT_OK)) {
                String address;
                double lati, longi;
                Bundle extras = data.getExtras();

                // 値取得
                address = extras.getString("Address");
                lati = extras.getDouble("Latitude");
                longi = extras.getDouble("Longitude");

                // Kept for the commit parameters and passed back to the map screen as its starting
                // point on the next visit.
                paraLatitude = lati;
                paraLongitude = longi;

                Log.e(null, "address" + " : " + address);
                Log.e(null, "lati" + " : " + lati);
                Log.e(null, "longi" + " : " + longi);

                TextView txv = (TextView) findViewById(R.id.txvAddress);
                txv.setVisibility(View.VISIBLE);

                txv.setText("住所：" + address);
            } else {
                ((TextView) findViewById(R.id.txvAddress)).setVisibility(View.GONE);
                paraLatitude = 0;
                paraLongitude = 0;
            }
        }
    }

    /**
     * 画像パスから、画像の重複チェックを行う
     * @param imagePath
     */
    private boolean checkDuplication(String imagePath) {
        // Compares whole path strings, so the same file under an identical path counts as a
        // duplicate.
        for(int i=0; i<mImageList.size(); i++) {
            if (imagePath.equals(mImageList.get(i).toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 位置情報ボタンを押した時に呼び出されるメソッド
     * @param v
     */
    public void clickedLocationButton(View v) {

        Intent intent = new Intent(this, PostingMapActivity.class); // 画面遷移の設定

        // 諸々のデータを、インテントへ設定
        int intGetColor = SkinManager.getSharedManager().getSkinColor(); // 画面色のデータ取得
        // The map screen gets the skin color and the current coordinates, which are 0 and 0 when
        // none was chosen.
        intent.putExtra("ActionBarColor", intGetColor);
        intent.putExtra("Latitude", paraLatitude);
        intent.putExtra("Longitude", paraLongitude);

        startActivityForResult(intent, RESULT_LOCATION_INFO);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out); // 遷移アニメーション
    }


    /**
     * 画像削除ボタンを押した時に呼ばれるメソッド
     * @param v
     */
    public void onImageDelete(View v) {
        // Removes the page currently shown, then rebuilds the adapter from the shortened list.
        int currentItemIndex = mViewPager.getCurrentItem();
        mImageList.remove(currentItemIndex);
        adapterImagePager = new ImgPagerAdapter(this, mImageList, true);
        mViewPager.setAdapter(adapterImagePager);

        // After the last image is removed the pager is hidden, matching the state before any pick.
        if (mImageList.size() == 0) {
            mViewPager.setVisibility(View.GONE);
        }
    }

    /**
     * 投稿ボタンを押した時に呼ばれるメソッド
     */
    @Override
    public void clickedButtonCommitPost() {
        // カテゴリー
        Spinner spCategory = ((Spinner) findViewById(R.id.spinner));
        // Position 0 is the placeholder entry, so a post always needs a real category.
        final int categoryIndex = spCategory.getSelectedItemPosition();
        if(categoryIndex == 0) {
            CustomAlertDialog.errorDialog(this, "カテゴリーを選択してください", "カテゴリーを選択してください");
            return;
        }

        // 本文
        final EditText etText = ((EditText)findViewById(R.id.editText));
        final String textBody = etText.getText().toString();
        // CheckInput returns an error message, or null when the text passes.
        String errInput = CheckInput.checkPostText(textBody);
        if (errInput != null) {
            CustomAlertDialog.errorDialog(this, "入力チェックエラー", errInput);
            return;
        }

        // 本文と画像の必須チェック
        if ((textBody != null && !textBody.isEmpty()) || mImageList.size()!=0) {

            // 投稿に必要な情報をセット
            UserInfo info = FuncManager.getUserInfo(this);
            // All values are sent as strings, hence the "" + concatenations.
            HashMap<String, String> params = new HashMap<>(); // パラメータをセットするコンテナ
            params.put("user_id", ""+info.getUserId());
            // Area is fixed at 1; category is the spinner position plus 5, e.g. position 2 is sent
            // as "7".
            params.put("area", ""+1);
            params.put("category", ""+(categoryIndex+5));

            // 本文
            if (textBody != null && !textBody.isEmpty()) {
                params.put("text", textBody);
            } else {
                params.put("text", "");
            }

            // 画像のフルパスファイルを処理
            String[] img_keys = new String[mImageList.size()];
            // img_keys and imgFiles are parallel arrays; with at most five images the keys run
            // from "image_01" to "image_05".
            final File imgFiles[] = new File[mImageList.size()];

            if (mImageList.size() != 0) {
                for (int i = 0; i < mImageList.size(); i++) {
                    File file =  new File(mImageList.get(i).toString());
                    img_keys[i] = "image_0" + (i+1);
                    imgFiles[i]= file;
                }
            } else { // 画像無しの処理
                // With no images the request is a plain form post, and an empty image_01 field is
                // sent instead.
                params.put("image_01", "");
            }

            // 位置情報
            if(paraLatitude!=0 && paraLongitude!=0) {
                // A point where either coordinate is exactly 0 is sent as empty strings, the same
                // as no location.
                params.put("location_latitude", ""+paraLatitude);
                params.put("location_longitude", ""+paraLongitude);
            }else{
                params.put("location_latitude", "");
                params.put("location_longitude", "");
            }

            // Final copy of the count captured by the thread and the UI runnables, since the list
            // itself may change later.
            final int intImageCount = mImageList.size();

            // 投稿中ダイアログを表示
            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage("投稿中...");
            waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitDialog.show();

            // サブスレッドを生成
            final Context context = this;
            // Network I/O runs here off the UI thread; every view or dialog change in the success
            // path is posted back with runOnUiThread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        // 通信クラスの生成
                        URL url = ConnectionManager.getAPIURL("api/regist/message");
                        conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty(
                                "Accept",
                                "application/json"// 返却値をJSONで取得します。
                        );

                        // パラメータを設定します(画像があれば画像と一緒に送る)
                        if (intImageCount != 0) {
                            // Multipart upload carries the image files and the text parameters
                            // together; the form path replaces conn with the value setParams
                            // returns.
                            ConnectionManager.sendMultipart(conn, img_keys, imgFiles, params);
                        } else {
                            conn = ConnectionManager.setParams(conn, params);
                        }
                        conn.connect();

                        // ステータスコードを取得する
                        final Integer result = conn.getResponseCode();
                        // For a non-200 status, the exception sends control to the catch block,
                        // which closes the dialog.
                        if(result != 200){
                            // 200じゃなければエラーメッセージを表示し、処理を打ち切る
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }

                        // 通信成功のメッセージを表示
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The wait dialog closes as soon as HTTP 200 arrives, before the
                                // body is parsed; later failures post closeWaitDialog again, and
                                // its null check makes that second call do nothing.
                                closeWaitDialog();
                                Toast.makeText(MainPostingActivity.this, "通信成功しました↑↑↑", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // 帰ってきたデータをJSONで取得
                        JSONObject responseJson = ConnectionManager.getInputStreamToJSON(conn.getInputStream());
                        // The body must hold a "result" object; an empty one, or a result_code
                        // other than 200, throws, and for the latter the "err" text becomes the
                        // error dialog's message.
                        JSONObject resultJson = responseJson.getJSONObject("result");
                        if( resultJson.length() <=0 ){
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        } else {
                            // result_codeが200以外ならエラー出力
                            if( resultJson.getInt("result_code") != 200 ){
                                String errorMessage = resultJson.getString("err");
                                throw new Exception(errorMessage);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs only after result_code 200, so the list and the screen
                                    // stay intact on any failure.
                                    Toast.makeText(MainPostingActivity.this, "投稿しました", Toast.LENGTH_LONG).show();

                                    // 添付画像を全削除
                                    if (intImageCount != 0) {
                                        String filePath = "";

                                        for (int i = 0; i < intImageCount; i++) {
                                            // Builds the names /postImage_1.jpg up to
                                            // /postImage_N.jpg, where N is the attachment count,
                                            // and deletes each file.
                                            filePath = "" + "/postImage_" + ((i + 1)) + ".jpg";
                                            File file = new File(filePath);
                                            file.delete();
                                        }
                                    }
                                    // The completion dialog's OK button is what closes the screen.
                                    postComleteDialog();
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // 通信エラーでも投稿中ダイアログを閉じる
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeWaitDialog();
                            }
                        });
                        // The exception message is shown as the dialog text, so it is either the
                        // API failure string or the server's "err" value.
                        CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage() );
                    }finally {
                        // Runs on success and failure alike, releasing the connection once the
                        // response has been read or the error handled.
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            });
            thread.start();
        }else {
            CustomAlertDialog.errorDialog(this, "入力チェックエラー", "本文または画像を入力してください");
        }
    }

    /**
     * キャンセルボタンを押した時に呼ばれるメソッド
     * 入力がある場合は、アラートダイアログが表示されます。
     */
    @Override
    public void clickedButtonCancel() {
        // Any one of body text, a chosen category, an image or a set location counts as input and
        // triggers the confirmation; with none the screen closes at once.
        final EditText etText = ((EditText)findViewById(R.id.editText));
        final String textBody = etText.getText().toString();

        // カテゴリー
        Spinner spCategory = ((Spinner) findViewById(R.id.spinner));
        final int categoryIndex = spCategory.getSelectedItemPosition();
        boolean postFlag = false;
        // 入力判定
        if ((textBody != null && !textBody.isEmpty())) { // 本文
            postFlag = true;
        } else if (categoryIndex != 0) { // カテゴリー
            postFlag = true;
        }else if (!mImageList.isEmpty()){ // 画像
            postFlag = true;
        }else if ((paraLatitude != 0 && paraLongitude != 0)) { // 位置情報
            postFlag = true;
        }

        // キャンセルorFinish
        if(postFlag) {
            cancelBtnDialog();
        }else{
            finish();
            overridePendingTransition(R.anim.motionless, R.anim.slide_out_down); // 遷移アニメーション
        }
    }

    /**
     * 投稿せずに画面遷移を行う時に表示されるアラートダイアログを表示
     */
    private void cancelBtnDialog() {
        // アラートのインスタンス生成
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("入力があります");
        ad.setMessage("投稿の作成を終了してよろしいでしょうか？");
        // OK closes the screen with the same slide-down animation as the direct exit; the negative
        // button only dismisses the dialog.
        ad.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
                overridePendingTransition(R.anim.motionless, R.anim.slide_out_down); // 遷移アニメーション
            }
        });
        ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // nothing
            }
        });
        ad.setCancelable(true); // 外部タッチでダイアログを閉じる
        ad.create().show(); // 表示
    }


    /** 投稿中ダイアログを閉じる(UIスレッドで呼ぶ) */
    private static void closeWaitDialog() {
        // The null check makes repeated calls harmless, which the success and failure paths rely
        // on.
        if( waitDialog != null ) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * 投稿完了アラートダイアログを表示
     */
    private void postComleteDialog() {
        // Shown after a successful post; tapping outside only dismisses it, leaving the screen
        // open.
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("投稿しました");
        ad.setMessage("投稿が完了しました。タイムライン画面へ戻ります。");
        ad.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
                overridePendingTransition(R.anim.motionless, R.anim.slide_out_down); // 遷移アニメーション
            }
        });
        ad.setCancelable(true); // 外部タッチでダイアログを閉じる
        ad.create().show(); // 表示
    }

    /**
     * 画像選択ライブラリの選択結果を受け取るリスナー
     */
    private class MyPickListener implements Picker.PickListener {

        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {

            // ImageListに画像の参照を入れていく
            for (int i=0; i<images.size(); i++) {
                // Duplicates are skipped one by one; the alert is raised only when none is already
                // showing, so a batch with several duplicates produces one dialog.
                if (checkDuplication(images.get(i).path)) {
                    if (!CustomAlertDialog.isShowingAlertDialog()) {
                        CustomAlertDialog.errorDialog(MainPostingActivity.this, "添付ファイル重複エラー", "既に添付されているファイルがあります");
                    }
                    continue;
                }
                mImageList.add(images.get(i).path);
            }

            // viewPagerをバインド
            mViewPager = (ViewPager) findViewById(R.id.imgViewPagerPosting);

            // 画像があれば、ViewPagerを表示する
            if (mImageList.size()!= 0) {
                mViewPager.setVisibility(View.VISIBLE);
                // 画像リストからアダプターを生成
                adapterImagePager = new ImgPagerAdapter(MainPostingActivity.this, mImageList, true);
                mViewPager.setAdapter(adapterImagePager);

                mViewPager.requestFocus();

            } else {
                mViewPager.setVisibility(View.GONE);
            }
        }

        /**
         * Cancelling the picker leaves the attached list and the pager unchanged.
         */
        @Override
        public void onCancel() {
        }
    }
}
