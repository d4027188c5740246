/*
 * Base for full-screen photo viewers. A subclass calls the two-argument onCreate, which inflates
 * the given layout at display size, finds imvPhoto and attaches PhotoViewAttacher for pinch zoom.
 * Both the close button and the back key finish the activity with a fade-out. startScaleAnimation
 * needs that attacher, so it must run after the two-argument onCreate.
 */
package jp.zalvano.kumatoku.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ui.ResizableImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class BasePhotoViewActivity extends Activity {

	protected ResizableImageView mImvPhoto;
	private PhotoViewAttacher mViewAttacher;

	/**
	 * This overload does no layout setup; mImvPhoto and the attacher stay null until the
	 * two-argument onCreate is called.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}
	
	
	
	protected void onCreate(Bundle savedInstanceState, int layoutResId) {
		super.onCreate(savedInstanceState);
		
        // 画面サイズに合わせてレイアウトを設定する
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the XML root's layout params, so the next line sizes
        // the view to the full display in pixels.
        View lay = inflater.inflate(layoutResId, null);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
        setContentView(lay, param);
				
		// The layout must contain a ResizableImageView with id imvPhoto; otherwise the cast fails
		// or the attacher gets null.
		mImvPhoto = (ResizableImageView) findViewById(R.id.imvPhoto);

		// Set up Zoomable Image View
		mViewAttacher = new PhotoViewAttacher(mImvPhoto);
	}
	
	/* ----------------------------------------
	 * インタフェース
	 -------------------------------------- */
    public void clickedCloseButton(View v) {
        finish();
        overridePendingTransition(R.anim.motionless, R.anim.fade_out);
	}
    
	//startScaleAnimation
	protected void startScaleAnimation(int animationDuration) {

		// The call first scales by 2 around point (1,1), then animates back to scale 1, so the
		// photo visibly zooms out into place.
		mViewAttacher.onScale(2, 1, 1);
		mViewAttacher.setScale(1f, 1f, 1f, true);
		
		mViewAttacher.setZoomTransitionDuration(animationDuration);
	}
	
	
    //keyDown
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
	        this.finish();
	        overridePendingTransition(R.anim.motionless, R.anim.fade_out);
	        // The back key finishes here and never reaches super, so the default back handling
	        // does not run.
	        return false;
		default:
		    break;
		}

		return super.onKeyDown(keyCode, event);

    }
}
