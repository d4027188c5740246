/*
 * Shows a short series of full-screen guide images that advance on tap and then opens
 * MainActivity. Launching with the MISSION_COMPLETE extra starts at the last image, so a single
 * tap leaves. Otherwise the first tap shows the second image and the next tap leaves. The
 * FromPassner extra is passed on to MainActivity.
 */
package jp.zalvano.kumatoku.beginning;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.main.activity.MainActivity;

public class StartGuideActivity extends AppCompatActivity {
    private static String TAG = StartGuideActivity.class.getSimpleName();

    private ImageView mImageView;
    /**
     * Only indices 0 to 2 are used. start_guide4 is shown only for MISSION_COMPLETE launches,
     * because tapping from index 0 stops at index 1.
     */
    private int[] mImages = {R.drawable.start_guide2 , R.drawable.start_guide3, R.drawable.start_guide4};
    private int mImageIndex;
    private boolean isFromPassner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().getStringExtra("startAct");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_guide);

        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

        ActionBar ab = getSupportActionBar();
        ab.hide();

        // IMAGE_GUIDE_PIC is saved as 1 every time this screen is created.
        PreferencesUtils.saveInt(this,"IMAGE_GUIDE_PIC",1);
        PreferencesUtils.loadInt(this,"NOT_BACK_TO_START_ACTIVITY", 0);
        isFromPassner = getIntent().getBooleanExtra("FromPassner", false);


        if(getIntent().getBooleanExtra("MISSION_COMPLETE", false)) {
            mImageIndex = 2;
        }else{
            mImageIndex = 0;
        }

        mImageView = findViewById(R.id.img_guide);
        setGuideImage(mImageView, mImages[mImageIndex]);

        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

                // Index 0 moves to the second image. Index 1, or 2 (the MISSION_COMPLETE image),
                // leaves for MainActivity.
                switch ( mImageIndex ) {
                    case 0 :
                        mImageIndex++;
                        setGuideImage(mImageView, mImages[mImageIndex]);
                        break;
                    case 1:
                    case 2:
                        Intent intent = new Intent(StartGuideActivity.this, MainActivity.class);

                        // Activities above an existing MainActivity in the task are cleared, so it
                        // is not stacked on top of them.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        if (isFromPassner) {
                            Log.d("FLAG_PASSNER_START:", "FromPassner");
                            intent.putExtra("FromPassner", true);
                        }

                        startActivity(intent);

                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        break;
                }
            }

        });

    }

    /**
     * FIT_XY stretches the image to fill the view and ignores its aspect ratio.
     */
    private void setGuideImage(ImageView img, int id) {
        img.setImageResource(id);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
    }

}
