/*
 * Shows a five-step tutorial screen in which each step is a button that is locked, playable or
 * cleared, based on a five-character progress string fetched through SNSUtil.sendMission each time
 * the screen resumes. Pressing the playable step hides the action bar and opens an overlay that
 * pages through that step's guide images from list_Image, and every open rewires the shared back
 * and next buttons. The final next press, labelled TRY, saves a start flag in preferences, sends
 * it through sendMission and, on success, opens another screen. The back key always leads to
 * MainActivity instead of closing this screen.
 */
package jp.zalvano.kumatoku.mission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.main.data.intent.MissionInfo;
import jp.zalvano.kumatoku.main.fragment.ProfileFragment;

/**
 * チュートリアル画面
 */
public class MissionActivity extends CustomActionBarActivity implements View.OnClickListener {

    /**
     * Holds the simple class name, which every log call in this class uses as its tag, together
     * with the enclosing method's name read from the current thread's stack trace.
     */
    private static String TAG = MissionActivity.class.getSimpleName();
    /**
     * 戻るボタンの文字
     */
    private static final String STR_BTN_BACK = "戻る";
    /**
     * 次へボタンの文字
     */
    private static final String STR_BTN_NEXT = "次へ";
    /**
     * TRY!ボタンの文字
     */
    private static final String STR_BTN_TRY = "T R Y !";
    /**
     * キャンセルボタンの文字
     */
    private static final String STR_BTN_CANCEL = "キャンセル";

    /**
     * Context
     */
    private Context context = this;
    /**
     * テーマカラー
     */
    private int themeColor;
    /**
     * These overlay widgets are looked up again in setMissionBtn on every resume, and
     * btnTextChanger and the click handlers use them. They are null until the first onResume, but
     * no mission button can reach onClick before then, because the buttons get this activity as
     * their listener in that same method.
     */
    private ImageView iv_Images;
    private RelativeLayout rl_parents_mission_frame;
    private Button btn_back;
    private Button btn_next;

    /**
     * Row i holds the drawables shown for mission button i+1, in page order, so the rows have 1,
     * 1, 3, 2 and 2 pages. Rows 0 and 1 are single pages that show the TRY label at once. In each
     * longer row the last index is the page where next turns into TRY. Row 4 opens with the same
     * drawable as row 3.
     */
    private int[][] list_Image = {
            {
                    R.drawable.tutorial_guide_1
            },
            {
                    R.drawable.tutorial_guide_2
            },
            {
                    R.drawable.tutorial_guide_3_1,
                    R.drawable.tutorial_guide_3_2,
                    R.drawable.tutorial_guide_3_3,
            },
            {
                    R.drawable.tutorial_guide_4_1,
                    R.drawable.tutorial_guide_4_2,
            },
            {
                    R.drawable.tutorial_guide_4_1,
                    R.drawable.tutorial_guide_5_2,
            }
    };
    /**
     * Current page index for rows 2, 3 and 4 of list_Image. Each is reset to 0 when its mission's
     * overlay opens and is moved by that mission's back and next handlers. A value below 0 closes
     * the overlay, and a value one past the last page triggers TRY. Example: mission 4 at index 0,
     * next gives 1 (second page), and next again gives 2 and sends.
     */
    private int int_List_Image_thr = 0;
    private int int_List_Image_for = 0;
    private int int_List_Image_fif = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // テーマカラーを取得する
        themeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
        // The theme color is resolved first because the base class takes it as an argument along
        // with the layout, the title and the two action-bar button kinds. It comes from the
        // ActionBarColor extra and falls back to the current skin color.
        super.onCreate(savedInstanceState, R.layout.activity_missions, themeColor, "チュートリアル", BUTTON_NONE, BUTTON_NONE);

        // A stored 0, which is also what an absent key yields, means the guide dialog has not been
        // acknowledged. The dialog writes 1 only when OK is pressed, so it reappears on every
        // create until then.
        int INTO_FIRST_MISSTON = PreferencesUtils.loadInt(MissionActivity.this, "INTO_FIRST_MISSTON", 0);
        if (INTO_FIRST_MISSTON == 0) {
            showGuideDialog();
        }

        // When the key is absent the default "00000" is written back, so the preference exists
        // from then on; any other stored value is left untouched. Later TRY presses overwrite it
        // with the string of the mission being started.
        String MISSION_START_FLAG = PreferencesUtils.loadString(MissionActivity.this, "MISSION_START_FLAG", "00000");
        if (MISSION_START_FLAG.equals("00000")) {
            PreferencesUtils.saveString(this, "MISSION_START_FLAG", "00000");
        }
    }

    @Override
    protected void onResume() {
        // Calling setMissionBtn here rather than in onCreate re-fetches progress each time the
        // activity returns to the foreground, so the buttons follow the latest status string.
        super.onResume();
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        setMissionBtn();
    }

    /**
     * ミッションボタンをセットする
     */
    private void setMissionBtn() {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        //メッセージフレーム
        rl_parents_mission_frame = (RelativeLayout) findViewById(R.id.rl_parents_mission_frame);
        // The views are looked up again on every call, and each call also registers this activity
        // as the click listener of all five mission buttons.
        iv_Images = (ImageView) findViewById(R.id.iv_Images);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_next = (Button) findViewById(R.id.btn_next);


        final ImageButton firstBtn = (ImageButton) findViewById(R.id.btn_mission_1);
        firstBtn.setOnClickListener(this);
        final ImageButton secBtn = (ImageButton) findViewById(R.id.btn_mission_2);
        secBtn.setOnClickListener(this);
        final ImageButton thrBtn = (ImageButton) findViewById(R.id.btn_mission_3);
        thrBtn.setOnClickListener(this);
        final ImageButton forBtn = (ImageButton) findViewById(R.id.btn_mission_4);
        forBtn.setOnClickListener(this);
        final ImageButton fifBtn = (ImageButton) findViewById(R.id.btn_mission_5);
        fifBtn.setOnClickListener(this);

        // Until the progress request returns, every button is disabled, buttons 2 to 5 show their
        // locked images, and the overlay is closed. If the request fails or returns a string none
        // of the branches match, the buttons stay this way.
        firstBtn.setBackgroundResource(R.drawable.g_1_tutorial);
        firstBtn.setEnabled(false);

        secBtn.setBackgroundResource(R.drawable.g_2_okiniiri_b);
        secBtn.setEnabled(false);

        thrBtn.setBackgroundResource(R.drawable.g_3_coupon_b);
        thrBtn.setEnabled(false);

        forBtn.setBackgroundResource(R.drawable.g_4_hoshi_b);
        forBtn.setEnabled(false);

        fifBtn.setBackgroundResource(R.drawable.g_5_commnt_b);
        fifBtn.setEnabled(false);
        getSupportActionBar().show();
        rl_parents_mission_frame.setVisibility(View.GONE);

        // ミッション進捗状況プリファレンスフラグを取得
        SNSUtil.sendMission(this, "00000", "00000", 0, new SNSUtil.MissionListener() {
            // Each '1' in the returned status marks a cleared mission, counted from the left. Only
            // the six forms from "00000" to "11111" are matched. For "11000", buttons 1 and 2 get
            // clear images and button 3 gets its playable image and is the only one enabled. The
            // status is cached under MISSION_FLAG before matching, and it must be non-null because
            // equals is called on it.
            @Override
            public void onSuccess(final MissionInfo result) {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                String missionStatus = result.missionStatus;
                PreferencesUtils.saveString(MissionActivity.this, "MISSION_FLAG", missionStatus);

                // The six checks are separate ifs, but the strings are distinct, so at most one
                // branch runs. Each branch sets all five buttons plus the action bar and overlay,
                // so none depends on the defaults set before the request.
                if (missionStatus.equals("00000")) {
                    firstBtn.setBackgroundResource(R.drawable.g_1_tutorial);
                    firstBtn.setEnabled(true);

                    secBtn.setBackgroundResource(R.drawable.g_2_okiniiri_b);
                    secBtn.setEnabled(false);

                    thrBtn.setBackgroundResource(R.drawable.g_3_coupon_b);
                    thrBtn.setEnabled(false);

                    forBtn.setBackgroundResource(R.drawable.g_4_hoshi_b);
                    forBtn.setEnabled(false);

                    fifBtn.setBackgroundResource(R.drawable.g_5_commnt_b);
                    fifBtn.setEnabled(false);

                    getSupportActionBar().show();
                    rl_parents_mission_frame.setVisibility(View.GONE);
                }

                if (missionStatus.equals("10000")) {
                    firstBtn.setBackgroundResource(R.drawable.g_clear_1);
                    firstBtn.setEnabled(false);

                    secBtn.setBackgroundResource(R.drawable.g_2_tutorial);
                    secBtn.setEnabled(true);

                    thrBtn.setBackgroundResource(R.drawable.g_3_coupon_b);
                    thrBtn.setEnabled(false);

                    forBtn.setBackgroundResource(R.drawable.g_4_hoshi_b);
                    forBtn.setEnabled(false);

                    fifBtn.setBackgroundResource(R.drawable.g_5_commnt_b);
                    fifBtn.setEnabled(false);

                    getSupportActionBar().show();
                    rl_parents_mission_frame.setVisibility(View.GONE);
                }

                if (missionStatus.equals("11000")) {
                    firstBtn.setBackgroundResource(R.drawable.g_clear_1);
                    firstBtn.setEnabled(false);

                    secBtn.setBackgroundResource(R.drawable.g_clear_2);
                    secBtn.setEnabled(false);

                    thrBtn.setBackgroundResource(R.drawable.g_3_tutorial);
                    thrBtn.setEnabled(true);

                    forBtn.setBackgroundResource(R.drawable.g_4_hoshi_b);
                    forBtn.setEnabled(false);

                    fifBtn.setBackgroundResource(R.drawable.g_5_commnt_b);
                    fifBtn.setEnabled(false);

                    getSupportActionBar().show();
                    rl_parents_mission_frame.setVisibility(View.GONE);
                }

                if (missionStatus.equals("11100")) {
                    firstBtn.setBackgroundResource(R.drawable.g_clear_1);
                    firstBtn.setEnabled(false);

                    secBtn.setBackgroundResource(R.drawable.g_clear_2);
                    secBtn.setEnabled(false);

                    thrBtn.setBackgroundResource(R.drawable.g_clear_3);
                    thrBtn.setEnabled(false);

                    forBtn.setBackgroundResource(R.drawable.g_4_tutorial);
                    forBtn.setEnabled(true);

                    fifBtn.setBackgroundResource(R.drawable.g_5_commnt_b);
                    fifBtn.setEnabled(false);

                    getSupportActionBar().show();
                    rl_parents_mission_frame.setVisibility(View.GONE);
                }

                if (missionStatus.equals("11110")) {
                    firstBtn.setBackgroundResource(R.drawable.g_clear_1);
                    firstBtn.setEnabled(false);

                    secBtn.setBackgroundResource(R.drawable.g_clear_2);
                    secBtn.setEnabled(false);

                    thrBtn.setBackgroundResource(R.drawable.g_clear_3);
                    thrBtn.setEnabled(false);

                    forBtn.setBackgroundResource(R.drawable.g_clear_4);
                    forBtn.setEnabled(false);

                    fifBtn.setBackgroundResource(R.drawable.g_5_tutorial);
                    fifBtn.setEnabled(true);

                    getSupportActionBar().show();
                    rl_parents_mission_frame.setVisibility(View.GONE);
                }

                // With all five cleared, no button is enabled, so no overlay can be opened from
                // this screen.
                if (missionStatus.equals("11111")) {
                    firstBtn.setBackgroundResource(R.drawable.g_clear_1);
                    firstBtn.setEnabled(false);

                    secBtn.setBackgroundResource(R.drawable.g_clear_2);
                    secBtn.setEnabled(false);

                    thrBtn.setBackgroundResource(R.drawable.g_clear_3);
                    thrBtn.setEnabled(false);

                    forBtn.setBackgroundResource(R.drawable.g_clear_4);
                    forBtn.setEnabled(false);

                    fifBtn.setBackgroundResource(R.drawable.g_clear_5);
                    fifBtn.setEnabled(false);

                    getSupportActionBar().show();
                    rl_parents_mission_frame.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure() {
                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                // On failure only an error dialog is shown. The buttons keep the disabled state
                // set before the request, so no mission can be started until a later resume
                // succeeds.
                SNSUtil.showErrorDialog(MissionActivity.this);
            }
        });
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only logs. Android calls this before onResume, so the button state after returning from
        // the request-code-1 screen is rebuilt there by setMissionBtn.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
    }

    /**
     * Bottomのボタンを変更する
     *
     * @param firstBtn
     * @param SecBtn
     */
    private void btnTextChanger(String firstBtn, String SecBtn) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // btn_back and btn_next must already be bound by setMissionBtn. The left label is back or
        // cancel and the right label is next or TRY, depending on the page shown.
        btn_back.setText(firstBtn);
        btn_next.setText(SecBtn);
    }

    @Override
    public void onClick(final View v) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // Opening any mission replaces the listeners on the shared back and next buttons, so only
        // the handlers of the mission opened last stay active; the page counters of other missions
        // are left as they were.
        switch (v.getId()) {
            case R.id.btn_mission_1: {

                // Mission 1 has a single page, so it needs no page counter: TRY is shown at once,
                // and back only closes the overlay and restores the action bar.
                getSupportActionBar().hide();
                rl_parents_mission_frame.setVisibility(View.VISIBLE);
                setGuideImage(iv_Images, list_Image[0][0]);
                btnTextChanger(STR_BTN_BACK, STR_BTN_TRY);


                btn_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        getSupportActionBar().show();
                        rl_parents_mission_frame.setVisibility(View.GONE);
                    }
                });


                btn_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        Log.d(TAG, "Try Mission 1");
                        // The start flag is saved before the request, so it is stored even if
                        // sendMission then fails. Its value matches the second argument passed to
                        // sendMission just below.
                        PreferencesUtils.saveString(MissionActivity.this, "MISSION_START_FLAG", "10000");


                        // 次Activityを起動
                        SNSUtil.sendMission(MissionActivity.this, "00000", "10000", 0, new SNSUtil.MissionListener() {
                            @Override
                            public void onSuccess(final MissionInfo result) {
                                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                String missionStatus = result.missionStatus;
                                Log.d(TAG, "missionFlag: " + missionStatus);

                                // On success the FirstMission extra is set and the launch uses
                                // request code 1, whose result arrives in onActivityResult.
                                Intent intent = new Intent(MissionActivity.this, ProfileFragment.class);
                                intent.putExtra("FirstMission", true);
                                startActivityForResult(intent, 1);
                            }

                            @Override
                            public void onFailure() {
                                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                SNSUtil.showErrorDialog(MissionActivity.this);
                            }
                        });
                    }
                });
            }
            break;

            case R.id.btn_mission_2:
                // Mission 2 works like mission 1 with a single page, but on success it opens
                // MainActivity instead.
                getSupportActionBar().hide();
                rl_parents_mission_frame.setVisibility(View.VISIBLE);

                setGuideImage(iv_Images, list_Image[1][0]);
                btnTextChanger(STR_BTN_BACK, STR_BTN_TRY);


                btn_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        getSupportActionBar().show();
                        rl_parents_mission_frame.setVisibility(View.GONE);
                    }
                });

                btn_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        Log.d(TAG, "Try Mission 2");
                        PreferencesUtils.saveString(MissionActivity.this, "MISSION_START_FLAG", "11000");


                        // 次Activityを起動
                        SNSUtil.sendMission(MissionActivity.this, "00000", "11000", 0, new SNSUtil.MissionListener() {
                            @Override
                            public void onSuccess(final MissionInfo result) {
                                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                String missionStatus = result.missionStatus;
                                Log.d(TAG, "missionFlag: " + missionStatus);

                                Intent intent = new Intent(MissionActivity.this.context, MainActivity.class);
                                // With FLAG_ACTIVITY_CLEAR_TOP, if a MainActivity is already in
                                // the task, Android finishes every activity above it, this one
                                // included, instead of stacking another copy on top.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                MissionActivity.this.context.startActivity(intent);
                            }

                            @Override
                            public void onFailure() {
                                Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                SNSUtil.showErrorDialog(MissionActivity.this);
                            }
                        });
                    }
                });
                break;

            case R.id.btn_mission_3:

                getSupportActionBar().hide();
                // The counter is reset so that reopening mission 3 always starts at its first
                // page, whatever page it was left on.
                int_List_Image_thr = 0;
                rl_parents_mission_frame.setVisibility(View.VISIBLE);

                setGuideImage(iv_Images, list_Image[2][int_List_Image_thr]);
                btnTextChanger(STR_BTN_BACK, STR_BTN_NEXT);

                btn_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        // Trace from index 2 (cancel label): back gives 1 and shows the middle
                        // page with back and next labels; back again gives 0; a further press
                        // gives -1 and closes the overlay. Index 2 itself is not handled, so a
                        // back press after a TRY press (3 becomes 2) leaves the page as it is.
                        int_List_Image_thr--;
                        Log.d(TAG, "int_List_Image_thr: " + int_List_Image_thr);

                        if (int_List_Image_thr < 0) {
                            getSupportActionBar().show();
                            rl_parents_mission_frame.setVisibility(View.GONE);
                        } else {
                            if (int_List_Image_thr == 0) {
                                // The scale type was already set to FIT_XY by setGuideImage when
                                // the overlay opened, and it stays in effect for this direct image
                                // change.
                                iv_Images.setImageResource(list_Image[2][int_List_Image_thr]);
                                btnTextChanger(STR_BTN_BACK, STR_BTN_NEXT);
                            } else if (int_List_Image_thr == 1) {
                                iv_Images.setImageResource(list_Image[2][int_List_Image_thr]);
                                btnTextChanger(STR_BTN_BACK, STR_BTN_NEXT);
                            }
                        }
                    }
                });

                btn_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        int_List_Image_thr++;
                        // Index 3 is one past the last of the three pages, so this press is the
                        // TRY button, and so is each further press on it (index 4 and on).
                        if (int_List_Image_thr >= 3) {
                            Log.d(TAG, "Try Mission 3");
                            // Unlike the exact-value checks of missions 4 and 5, this branch runs
                            // on every press from index 3 upward, so each repeated TRY press after
                            // a failure sends the request again.
                            PreferencesUtils.saveString(MissionActivity.this, "MISSION_START_FLAG", "11100");

                            // 次Activityを起動
                            SNSUtil.sendMission(MissionActivity.this, "00000", "11100", 0, new SNSUtil.MissionListener() {
                                @Override
                                public void onSuccess(final MissionInfo result) {
                                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                    String missionStatus = result.missionStatus;
                                    Log.d(TAG, "missionFlag: " + missionStatus);

                                    Intent intent = new Intent(MissionActivity.this.context, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    MissionActivity.this.context.startActivity(intent);
                                }

                                @Override
                                public void onFailure() {
                                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                    SNSUtil.showErrorDialog(MissionActivity.this);
                                }
                            });
                        } else {
                            Log.d(TAG, "int_List_Image_thr: " + int_List_Image_thr);

                            // Example: from index 0 the first press gives 1 and shows the middle
                            // page with back and next; the second gives 2, the last page, with
                            // cancel and TRY; the third gives 3 and sends.
                            setGuideImage(iv_Images, list_Image[2][int_List_Image_thr]);
                            if (int_List_Image_thr == 2) {
                                //last
                                //Button Text
                                btnTextChanger(STR_BTN_CANCEL, STR_BTN_TRY);
                            } else {
                                btnTextChanger(STR_BTN_BACK, STR_BTN_NEXT);
                            }
                        }
                    }
                });
                break;

            case R.id.btn_mission_4:
                getSupportActionBar().hide();
                // Mission 4 has two pages: index 0 shows the first page with back and next, 1
                // shows the second with cancel and TRY, and 2 sends the TRY request.
                int_List_Image_for = 0;
                rl_parents_mission_frame.setVisibility(View.VISIBLE);

                setGuideImage(iv_Images, list_Image[3][int_List_Image_for]);
                btnTextChanger(STR_BTN_BACK, STR_BTN_NEXT);

                btn_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        int_List_Image_for--;
                        Log.d(TAG, "int_List_Image_for: " + int_List_Image_for);

                        // Back from index 1 returns to 0 and the first page, and back from 0 gives
                        // -1 and closes the overlay. After a TRY press (index 2), a back press
                        // lands on 1, which no branch here handles, so the second page stays.
                        if (int_List_Image_for < 0) {
                            getSupportActionBar().show();
                            rl_parents_mission_frame.setVisibility(View.GONE);
                        } else {
                            if (int_List_Image_for == 0) {
                                iv_Images.setImageResource(list_Image[3][int_List_Image_for]);
                                btnTextChanger(STR_BTN_BACK, STR_BTN_NEXT);
                            }
                        }
                    }
                });

                btn_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the exact values 1 and 2 act. Once the counter has passed 2, for
                        // example after a failed request, further presses raise it without sending
                        // again until the overlay is reopened and the counter reset.
                        int_List_Image_for++;

                        Log.d(TAG, "int_List_Image_for: " + int_List_Image_for);


                        if (int_List_Image_for == 1) {
                            setGuideImage(iv_Images, list_Image[3][int_List_Image_for]);
                            btnTextChanger(STR_BTN_CANCEL, STR_BTN_TRY);

                        } else if (int_List_Image_for == 2) {
                            Log.d(TAG, "Try Mission 4");
                            PreferencesUtils.saveString(MissionActivity.this, "MISSION_START_FLAG", "11110");

                            // 次Activityを起動
                            SNSUtil.sendMission(MissionActivity.this, "00000", "11110", 0, new SNSUtil.MissionListener() {
                                @Override
                                public void onSuccess(final MissionInfo result) {
                                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                    String missionStatus = result.missionStatus;
                                    Log.d(TAG, "missionFlag: " + missionStatus);

                                    Intent intent = new Intent(MissionActivity.this.context, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    MissionActivity.this.context.startActivity(intent);
                                }

                                @Override
                                public void onFailure() {
                                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                    SNSUtil.showErrorDialog(MissionActivity.this);
                                }
                            });
                        }
                    }
                });

                break;

            case R.id.btn_mission_5: {
                getSupportActionBar().hide();
                // Mission 5 follows the same two-page scheme as mission 4, with its own counter
                // and row 4 of list_Image, and sends "11111" on TRY.
                int_List_Image_fif = 0;
                rl_parents_mission_frame.setVisibility(View.VISIBLE);

                setGuideImage(iv_Images, list_Image[4][int_List_Image_fif]);
                btnTextChanger(STR_BTN_BACK, STR_BTN_NEXT);

                btn_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        int_List_Image_fif--;
                        Log.d(TAG, "int_List_Image_fif: " + int_List_Image_fif);

                        if (int_List_Image_fif < 0) {
                            getSupportActionBar().show();
                            rl_parents_mission_frame.setVisibility(View.GONE);
                        } else {
                            if (int_List_Image_fif == 0) {
                                setGuideImage(iv_Images, list_Image[4][int_List_Image_fif]);
                                btnTextChanger(STR_BTN_BACK, STR_BTN_NEXT);
                            }
                        }
                    }
                });

                btn_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int_List_Image_fif++;

                        Log.d(TAG, "int_List_Image_fif: " + int_List_Image_fif);

                        if (int_List_Image_fif == 1) {
                            setGuideImage(iv_Images, list_Image[4][int_List_Image_fif]);
                            btnTextChanger(STR_BTN_CANCEL, STR_BTN_TRY);

                        } else if (int_List_Image_fif == 2) {
                            Log.d(TAG, "Try Mission 5");
                            PreferencesUtils.saveString(MissionActivity.this, "MISSION_START_FLAG", "11111");

                            // 次Activityを起動
                            SNSUtil.sendMission(MissionActivity.this, "00000", "11111", 0, new SNSUtil.MissionListener() {
                                @Override
                                public void onSuccess(final MissionInfo result) {
                                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                    String missionStatus = result.missionStatus;
                                    Log.d(TAG, "missionFlag: " + missionStatus);

                                    Intent intent = new Intent(MissionActivity.this.context, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    MissionActivity.this.context.startActivity(intent);
                                }

                                @Override
                                public void onFailure() {
                                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                                    SNSUtil.showErrorDialog(MissionActivity.this);
                                }
                            });
                        }
                    }
                });
            }
            break;

        }
    }

    //guideメッセージ
    public void showGuideDialog() {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // The builder uses the context field, which is this activity, so the dialog belongs to
        // this screen. It is shown from onCreate, before onResume starts the progress request.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage("各チュートリアルをクリアすると,\nプレミアムコインがもらえます！");
        alert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        PreferencesUtils.saveInt(MissionActivity.this, "INTO_FIRST_MISSTON", 1);
                    }
                }
        );
        // Not cancelable, so the back key and taps outside do not dismiss the dialog. OK is the
        // only way out and also the only place INTO_FIRST_MISSTON becomes 1.
        alert.setCancelable(false);
        alert.show();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // Only the key-down event is checked, so back opens MainActivity once per press. Returning
        // true consumes that event, even while the guide overlay is open. The key-up event and
        // every other key go to the base implementation.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // 戻るキーでメイン画面へ戻る
                    Intent intent = new Intent(MissionActivity.this.context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MissionActivity.this.context.startActivity(intent);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * FIT_XY stretches the drawable to fill the view in both directions without keeping its aspect
     * ratio, so each guide page covers the whole image area.
     */
    private void setGuideImage(ImageView imageView, int resource) {
        imageView.setImageResource(resource);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }
}
