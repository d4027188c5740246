/*
 * Shows a profile detail screen sized to the full display from the "Photo", "NickName", "Age" and
 * "Gender" extras. getParameter reads them and setUserInfo fills the views: a photo URL loaded by
 * Picasso, or a gender-based placeholder when the URL is empty; the nickname, or "未登録" when it is
 * missing or empty; and age and gender as text picked by indexing string-array resources with the
 * numeric values.
 */
package jp.zalvano.kumatoku.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import jp.zalvano.kumatoku.R;

/**
 * プロフィール詳細画面
 */
public class UserInfoActivity extends Activity {
    private RoundedImageView imvProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_user_info, null);

        // The inflated view is set with explicit pixel sizes equal to the display width and
        // height.
        setContentView(view, new RelativeLayout.LayoutParams(w, h));

        //パラメータを取得する
        getParameter();
    }

    /**
     *  パラメータ取得
     */
    private void getParameter() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        String photo = extras.getString("Photo");
        String nickName = extras.getString("NickName");
        // getInt gives 0 for a missing key, so an absent age or gender selects the first array
        // entry and the first placeholder image.
        int age = extras.getInt("Age");
        int gender = extras.getInt("Gender");

        setUserInfo(photo, nickName, age, gender);
    }

    /**
     *  プロフィールデータをセットする
     */
    private void setUserInfo(String photo, String nickName, int age, int gender){
        imvProfile = findViewById(R.id.imvPhoto);
        // The photo string must be non-null here; an empty string switches to the gender
        // placeholder.
        if(!photo.isEmpty()) {
            //URLを使って設定する
            Picasso.with(this).load(photo).fit().centerInside().into(imvProfile);
        } else {
            //性別に応じて変更する
            setGenderImage(gender);
        }

        //ニックネームを表示する
        TextView txvNickName = findViewById(R.id.txvNickName);
        if(nickName == null || nickName.equals("")) {
            txvNickName.setText("未登録");
        } else {
            txvNickName.setText(nickName);
        }

        Resources res = getResources();

        //年齢を表示する
        String strAge = res.getStringArray(R.array.spnAgeCreateAccount)[age];
        TextView txvAge = (TextView) findViewById(R.id.txtAge);
        txvAge.setText(strAge);

        //性別を表示する
        String strGender = res.getStringArray(R.array.spnGender)[gender];
        TextView txvGender = (TextView) findViewById(R.id.txtGender);
        txvGender.setText(strGender);
    }

    /**
     * 閉じるボタン押下時の処理
     */
    public void clickedCloseButton(View v){
        //画面を終了する
        finish();

        //画面遷移する(overridePendingTransitionは必ずfinish()の後に実行させること)
        overridePendingTransition(R.anim.motionless, R.anim.fade_out);
    }

    /**
     * Values 0 to 2 pick an image; any other value leaves the image view unchanged.
     */
    private void setGenderImage(int gender) {
        switch(gender){
            case 0:
                imvProfile.setImageResource(R.drawable.profile_m);
                break;
            case 1:
                imvProfile.setImageResource(R.drawable.profile_f);
                break;
            case 2:
                imvProfile.setImageResource(R.drawable.user_icon_default);
                break;
        }
    }
}
