/*
 * Premium membership guide. It shows the drawable whose id arrives under BUNDLE_KEY_DRAWABLE_ID,
 * then configures one button by the user role from FuncManager.getUserInfo. Role 1 makes the
 * button open the coin shop and close this screen. Roles 3, 4 and 5 label it as an active service
 * and set the static SNSUtil.userRole before showing an SNSUtil dialog. Any other role leaves the
 * button as the layout defines it.
 */
package jp.zalvano.kumatoku.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.CoinShopActivity;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.manager.FuncManager;

public class UserGuidePreActivity extends CustomActionBarActivity {

	/**
	 * The key SettingsActivity.onClick uses to pass the drawable id.
	 */
	public final static String BUNDLE_KEY_DRAWABLE_ID = "BUNDLE_KEY_DRAWABLE_ID";

	private static String TAG = UserGuidePreActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String settingAct = getIntent().getStringExtra("settingAct");
		int mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
		super.onCreate(savedInstanceState, R.layout.activity_user_guide_pre,
				mThemeColor, "プレミアム会員のご案内", BUTTON_BACK, BUTTON_NONE);

		setContentView(R.layout.activity_user_guide_pre);

		// 表示するイメージをセット
        Intent intent = getIntent();
        // Defaults to -1 when the extra is absent.
        int iDrawalbeId = intent.getIntExtra(BUNDLE_KEY_DRAWABLE_ID, -1);
        ImageView imgUserGuidePre = (ImageView)findViewById(R.id.imgUserGuidePre);
        imgUserGuidePre.setImageResource(iDrawalbeId);

        changeBtn();
	}

	public void changeBtn(){
        final Button btn = (Button)findViewById(R.id.tobePremember);
        UserInfo userInfo = FuncManager.getUserInfo(this);

        // The role is compared as a plain int, and the branches are mutually exclusive.
        if(1 == userInfo.mUserRole){
        	btn.setText("プレミアム会員になる");
        	btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserGuidePreActivity.this, CoinShopActivity.class);
					startActivity(intent);
					// This screen closes once the shop is started, so back from the shop does not
					// return here.
					UserGuidePreActivity.this.finish();
				}
			});
        }
        else if (3 == userInfo.mUserRole) {
        	btn.setText("プレミアムサービス利用中");
        	btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The static role string is assigned each time, right before the dialog call.
					SNSUtil.userRole = "Premium";
					SNSUtil.preDialog(UserGuidePreActivity.this);
				}
			});
        }
        else if (4 == userInfo.mUserRole){
        	btn.setText("入居者様サービス利用中");
        	btn.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			SNSUtil.userRole = "Resident";
        			SNSUtil.preDialog(UserGuidePreActivity.this);
        		}
        	});
        }
        else if (5 == userInfo.mUserRole){
        	btn.setText("福利会員サービス利用中");
        	btn.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			SNSUtil.userRole = "Welfare";
        			// Role 5 uses preDialog_welfare rather than preDialog.
        			SNSUtil.preDialog_welfare(UserGuidePreActivity.this);
        		}
        	});
        }
	}

}
