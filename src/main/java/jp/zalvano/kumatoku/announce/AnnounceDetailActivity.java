/*
 * Shows one notice: it reads the announceTitle, announceDetail and announceDate extras sent by
 * AnnounceActivity and puts them into three TextViews, formatting the date with SNSDateUtils.
 */
package jp.zalvano.kumatoku.announce;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.SNSDateUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;

/**
 * お知らせ詳細アクティビティクラス <br>
 * <pre>
 * 運営から配信されるお知らせを表示する画面
 * </pre>
 */
public class AnnounceDetailActivity extends CustomActionBarActivity {
 
	/**
	 * onCreate画面作成のタイミングで呼び出される。(コンストラクタはsetContentViewが呼ばれていないため、View等の処理ができないため、こちらで記述)<br>
	 * 画面作成の処理を記載。
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_announce_detail, getIntent().getIntExtra("ActionBarColor", SkinManager
                .getSharedManager().getSkinColor()), "お知らせ", BUTTON_BACK, BUTTON_NONE);
        
        getParam();
    }

	/** パラメータを取得 */
	private void getParam() {
		Intent intent = getIntent();
		// getExtras returns null when the activity is started without extras, and the next line
		// would then throw NullPointerException.
		Bundle bundle = intent.getExtras();
		String announceTitle = bundle.getString("announceTitle");
		String announceDetail = bundle.getString("announceDetail");
		String announceDate = bundle.getString("announceDate");

		setTextView(announceTitle, announceDetail, announceDate);
	}

	/** お知らせ内容をセットする */
	private void setTextView(String title, String detail, String date) {
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		TextView txtDate = (TextView) findViewById(R.id.txtDate);
		TextView txtDetail = (TextView) findViewById(R.id.txtDetail);

		txtTitle.setText(title);
		txtDetail.setText(detail);
		
		// The date arrives as the /Date(millis)/ string built in AnnounceActivity, or null when
		// the notice had no date.
		String strDate = SNSDateUtils.convertedStringDateyyyyMMddHHmmSlash(date);
		txtDate.setText(strDate);
		
	}
	

}
