/*
 * Builds a custom action bar that subclasses set up by calling one of the overloaded onCreate
 * methods with a layout, colour, title and left and right button categories. setActionBar runs the
 * framework onCreate, sets the content view, and fills the custom bar's title area in one of three
 * forms: plain text, the SNS logo, or a sort-order spinner. It then hands each button category to
 * setImageButton or setButton, which pick an icon or label and attach a click action. Many click
 * actions lead to protected hooks (cancel, post, sort order, back, mission) that subclasses
 * override. The theme colour and the report ids are kept in fields for the later click handlers.
 */
package jp.zalvano.kumatoku.common.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.beginning.StartGuideActivity;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.SortOrderSpinnerAdapter;
import jp.zalvano.kumatoku.main.PostListPageFragment;
import jp.zalvano.kumatoku.main.activity.PremiumCouponActivity;
import jp.zalvano.kumatoku.mission.MissionActivity;
import jp.zalvano.kumatoku.settings.SettingsActivity;

public class CustomActionBarActivity extends AppCompatActivity {
    /**
     * Button categories passed as leftButtonCategory and rightButtonCategory; setImageButton and
     * setButton switch on them, and any value the chosen method has no case for, such as
     * BUTTON_NONE, hides that button.
     */
    protected final int BUTTON_NONE = 0;
    protected final int BUTTON_QNA = 1;
    protected final int BUTTON_MAIN = 2;
    protected final int BUTTON_BACK = 3;
    protected final int BUTTON_SETTINGS = 4;
    protected final int BUTTON_CANCEL = 5;
    protected final int BUTTON_COMMIT_POST = 6;
    private static final String TAG = CustomActionBarActivity.class.getSimpleName();
    protected final int BUTTON_REPORT = 7;
    protected final int BUTTON_MISSION = 8;
    protected final int BUTTON_MISSION_COMPLETE = 9;
    /**
     * Post and function ids sent by the report button through PostAPI.reportProcessing; only the
     * eight-argument onCreate sets them, so otherwise they stay 0.
     */
    private int mPostId;
    private int mFuncId;
    protected final int BUTTON_MISSION_PROFILE_COMPLETE = 10;

    /**
     * Action bar colour from setActionBar, reused for the sort spinner and passed on to the
     * settings screen; it stays 0 until setActionBar runs.
     */
    private int mThemeColor = 0x00000000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the screen through setActionBar, which itself calls super.onCreate, so a subclass
     * using this overload must not also call the one-argument onCreate.
     */
    protected void onCreate(
            Bundle savedInstanceState,
            int xmlId, int colorId, String titleString, int leftButtonCategory,  int rightButtonCategory
    ) {
        setActionBar(savedInstanceState, xmlId, colorId, titleString, leftButtonCategory, rightButtonCategory);
    }

    /**
     * Same as the six-argument overload, then stores the ids the report button sends; storing them
     * after setActionBar is harmless because they are read only when the button is clicked.
     */
    protected void onCreate(
            Bundle savedInstanceState,
            int xmlId, int colorId, String titleString, int leftButtonCategory,  int rightButtonCategory,
            int postId, int funcId
    ) {
        setActionBar(savedInstanceState, xmlId, colorId, titleString, leftButtonCategory, rightButtonCategory);
        mPostId = postId;
        mFuncId = funcId;
    }

    private void setActionBar(Bundle savedInstanceState, int customViewId, int colorId, String titleString, int leftButtonCategory,  int rightButtonCategory) {
        // The framework onCreate runs here rather than in the overloads, and it must come before
        // setContentView and the support action bar calls.
        super.onCreate(savedInstanceState);
        setContentView(customViewId);
        // Showing only the custom view hides the default title; the custom layout set below holds
        // the title text, logo image, sort spinner and the left and right buttons that the
        // following findViewById calls look up.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorId));
        getSupportActionBar().setCustomView(R.layout.activity_custom_action_bar);

        mThemeColor = colorId;

        // Three title cases: the coupon title replaces the text and logo with the sort-order
        // spinner, the SNS title shows the logo image, and any other string is shown as plain
        // text.
        if (titleString == "くまもトクーポン") {
            TextView textView = (TextView) findViewById(R.id.actionBarTitle);
            textView.setVisibility(TextView.GONE);

            ImageView imageView = (ImageView) findViewById(R.id.actionBarTitleImage);
            imageView.setVisibility(View.GONE);

            Spinner spinner = findViewById(R.id.spnSortOrder);
            spinner.setVisibility(View.VISIBLE);
            spinner.setBackgroundColor(mThemeColor);

            SpinnerAdapter adapter = new SortOrderSpinnerAdapter(
                    this,
                    R.layout.timeline_sort_order_list_item,
                    this,
                    GlobalDefines.MAIN_SORT_ORDER_TEXT,
                    mThemeColor
            );

            spinner.setAdapter(adapter);
            // The spinner starts unfocusable, so the first onItemSelected, fired for the initial
            // selection, only sets focusable to true and returns; restoring the saved order
            // therefore never calls setSortOrdering, while later user picks do.
            spinner.setFocusable(false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Spinner spinner = findViewById(R.id.spnSortOrder);

                    if (!spinner.isFocusable()) {
                        spinner.setFocusable(true);
                        return;
                    }

                    setSortOrdering(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Restores the order index shared through PostListPageFragment.mSortOrderId; the
            // selection event this causes is absorbed by the focusable check above.
            spinner.setSelection(PostListPageFragment.mSortOrderId);
        } else if (titleString == "くまトクSNS") {
            //タイトルを設定する(画像の場合と文字列の場合で場合分け)
            TextView textView = (TextView) findViewById(R.id.actionBarTitle);
            textView.setVisibility(TextView.GONE);

            ImageView imageView = (ImageView) findViewById(R.id.actionBarTitleImage);
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundResource(R.drawable.kumasns_logo);
            Spinner spinner = findViewById(R.id.spnSortOrder);
            spinner.setVisibility(View.GONE);
        } else {
            //タイトルを設定する(画像の場合と文字列の場合で場合分け)
            TextView textView = (TextView) findViewById(R.id.actionBarTitle);
            textView.setText(titleString);
            textView.setVisibility(TextView.VISIBLE);

            ImageView imageView = (ImageView) findViewById(R.id.actionBarTitleImage);
            imageView.setVisibility(View.GONE);
            Spinner spinner = findViewById(R.id.spnSortOrder);
            spinner.setVisibility(View.GONE);
        }

        //左ボタンを設定する
        if (leftButtonCategory == BUTTON_QNA || leftButtonCategory == BUTTON_MAIN || leftButtonCategory == BUTTON_BACK ||
        leftButtonCategory == BUTTON_MISSION || leftButtonCategory == BUTTON_MISSION_COMPLETE) {
            ImageButton imageButton = (ImageButton) findViewById(R.id.leftImageButton);
            setImageButton(imageButton, leftButtonCategory);


        } else {
            Button button = (Button) findViewById(R.id.leftButton);
            setButton(button, leftButtonCategory);
        }

        //右ボタンを設定する
        if (rightButtonCategory == BUTTON_SETTINGS) {
            ImageButton imageButton = (ImageButton) findViewById(R.id.rightImageButton);
            setImageButton(imageButton, rightButtonCategory);
        } else {
            Button button = (Button) findViewById(R.id.rightButton);
            setButton(button, rightButtonCategory);
        }
    }

    /**
     * Makes the button visible first, then the matching case sets its icon, background and click
     * action; the default case hides it again, so a category with no icon leaves the button GONE.
     */
    void setImageButton(ImageButton imageButton, int buttonCategory) {
        imageButton.setVisibility(View.VISIBLE);

        switch(buttonCategory){
            case BUTTON_QNA:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_image_button));
                imageButton.setBackgroundResource(R.drawable.btn_premium);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CustomActionBarActivity.this, PremiumCouponActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                    }
                });
                break;
            case BUTTON_MAIN:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_image_button));
                imageButton.setBackgroundResource(R.drawable.btn_coupon);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns to the previous screen by finishing this one instead of starting
                        // a new activity.
                        finish();
                        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                    }
                });
                break;
            case BUTTON_BACK:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_image_button));
                imageButton.setBackgroundResource(R.drawable.btn_back);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedButtonBack();
                    }
                });
                break;
            case BUTTON_SETTINGS:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_image_button));
                imageButton.setBackgroundResource(R.drawable.btn_setting);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CustomActionBarActivity.this, SettingsActivity.class);
                        // Passes the theme colour so the settings screen receives this action
                        // bar's colour.
                        intent.putExtra("ActionBarColor", mThemeColor);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                    }
                });
                break;
            case BUTTON_MISSION:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_btn));
                imageButton.setBackgroundResource(R.drawable.tutorial_btn);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logs a method name taken from the current stack trace, then delegates to
                        // the overridable handler.
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        clickedButtonMission();
                    }
                });
                break;
            case BUTTON_MISSION_COMPLETE:
                // Unlike the other cases, no background resource is set here, so the layout's own
                // background remains.
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.guide_icon));
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        clickedButtonMissionComplete();
                    }
                });
                break;
            default:
                imageButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Text-button counterpart of setImageButton: visible first, label and click action chosen per
     * category, hidden in the default case.
     */
    void setButton(Button button, int buttonCategory) {
        button.setVisibility(View.VISIBLE);

        switch(buttonCategory){
            case BUTTON_CANCEL:
                button.setText(getResources().getString(R.string.cancel));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedButtonCancel();
                    }
                });
                break;
            case BUTTON_COMMIT_POST:
                button.setText(getResources().getString(R.string.post));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedButtonCommitPost();
                    }
                });
                break;
            case BUTTON_REPORT:
                button.setText(getResources().getString(R.string.report));

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         // Uses the ids stored by the eight-argument onCreate, or 0 for both when
                         // another overload was used.
                         PostAPI.reportProcessing(CustomActionBarActivity.this, mPostId, mFuncId);
                    }
                });

                break;
            case BUTTON_MISSION_PROFILE_COMPLETE:
                button.setText(getResources().getString(R.string.mission_complete));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedButtonMissionProfileComplete();
                    }
                });
                break;
            default:
                button.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Empty hooks for subclasses; the cancel, post and sort-order controls do nothing unless
     * overridden.
     */
    protected void clickedButtonCancel(){

    }

    protected void clickedButtonCommitPost(){

    }

    protected void setSortOrdering(int i){

    }

    /**
     * Default action of the back image button; subclasses may override it to do more before the
     * screen closes.
     */
    protected void clickedButtonBack() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            // Back closes the screen with the same fade as the back button and returns false,
            // reporting the key as not consumed.
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                result = false;
                break;
            default:
                // All other keys keep the framework's handling.
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * Opens the mission screen; subclasses may override this to change what the mission button
     * does.
     */
    protected void clickedButtonMission() {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        Intent intent = new Intent(this, MissionActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    protected void clickedButtonMissionComplete() {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        Intent intent = new Intent(this, StartGuideActivity.class);
        // Within this class, only this path adds the MISSION_COMPLETE extra, which tells it apart
        // from other ways StartGuideActivity is started.
        intent.putExtra("MISSION_COMPLETE", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    /**
     * Only logs by default; the profile-complete button has an effect only in subclasses that
     * override this.
     */
    protected void clickedButtonMissionProfileComplete() {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
    }
}
