/*
 * Runs a character tap screen: it loads a list of characters from the server, randomly decides
 * whether one of them appears (a visit) or the absence view is shown, and counts taps toward the
 * shown character's next level. Passing the level's tap threshold opens a grow dialog, and closing
 * it saves the taps, posts them and reloads the list. postCharaTap keeps this user's tap count in
 * a local SQLite store through Dao and sends it to the server; it runs before switching
 * characters, before opening comments and on that dialog close. The same screen toggles to a paged
 * comment list for the current character, with a box for posting a comment. Each HTTP call runs on
 * a new thread and hands results to the UI thread with runOnUiThread, while mCharaId, idxDispChara
 * and mItemCharaList decide which character taps, comments and tweets go to.
 */
package jp.zalvano.kumatoku.main.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.makeramen.RoundedTransformationBuilder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.db.Dao;
import jp.zalvano.kumatoku.common.fragment.BasePageFragment;
import jp.zalvano.kumatoku.main.CharaInfo;
import jp.zalvano.kumatoku.main.LocalCharaInfo;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.data.json.CharaDetailAdapter;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so the comment ListView can page in more comments; setComment
 * registers this fragment as the list's listener when the first page arrives.
 */
public class CharacterFragment extends BasePageFragment implements AbsListView.OnScrollListener {

    private Button mBtnClear;
    private Button mBtnToggleCancelCommit;
    private EditText mEditText;

    private ProgressBar progress;

    /**
     * Taps counted within the current level only: the server's total minus 1,000,000 for each
     * level above 1, as derived in dispVisit, dispAbsence and changeChara.
     */
    private int countTap;
    /**
     * Taps needed to finish the current level: grow_cnt divided by the level with integer
     * division, so grow_cnt 3,000,000 at level 3 gives 1,000,000.
     */
    private int countEvolutionTap;
    private TextView mTextTotalTapCount;
    private TextView mTextRemainTapCount;
    private TextView mTextTapPercent;
    private ImageButton mBtnChangeChara;
    private Button mBtnCommentOrClose;
    private TextView mTxtAbsenceCountTap;
    private TextView mTxtCharaCountTap;

    /**
     * True while the character container is shown and false while the comment container is;
     * onViewComment flips it.
     */
    private boolean isDispChara = true;
    private ListView mListView;
    /**
     * Index into mItemCharaList of the character shown in absence mode; changeChara cycles it and
     * dispAbsence reads it, while dispVisit leaves it unchanged.
     */
    private int idxDispChara;
    /**
     * Replaced on each successful reload in getCharaData; postCharaTap writes the user's count and
     * the total back into the matching entry.
     */
    private ArrayList<CharaInfo> mItemCharaList;
    private CharaDetailAdapter mAdapter;

    /**
     * Id of the character whose taps are posted, whose comments are loaded and under which a new
     * comment is posted; set by dispVisit, dispAbsence and changeChara.
     */
    private int mCharaId;
    private String mCharaName;
    /**
     * The signed-in user's id, set in onActivityCreated and sent as user_id.
     */
    private int mUserId = -1;
    private String mNickname = "";
    /**
     * This user's taps on the current character, seeded from the local database and shown
     * zero-padded in both count views, from which postCharaTap reads it back.
     */
    private int myCountTap;

    /**
     * When true, the next setComment call builds a fresh adapter instead of appending, so the list
     * restarts from its first page.
     */
    private boolean isFirstComment;
    /**
     * Result of the last random draw; postCharaTap uses it to choose which count view to read and
     * which status to send, and a level-up reload keeps the same mode.
     */
    private boolean isVisit;
    /**
     * Set while a comment page request is pending; onScroll ignores scrolling while it is true.
     */
    private boolean isUpdating;

    /**
     * Set just before the reload that follows a level-up, so decideVisitOrAbsence re-shows the
     * same character instead of drawing again; decideVisitOrAbsence clears it.
     */
    private boolean isLevelUp = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the preparation layout, which holds the views looked up by the other methods of
        // this fragment.
        return inflater.inflate(R.layout.fragment_character_preparation, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the signed-in user's id once the activity exists; postCharaTap and the comment
        // post send it as user_id.
        mUserId = FuncManager.getUserInfo(getActivity()).getUserId();
        ImageView imv = (ImageView) getView().findViewById(R.id.imgCharaPreparation);
        // Loads a bundled drawable into the preparation image through Glide.
        Glide.with(this.getActivity())
                .load(R.drawable.kumamoto_01)
                .into(imv);
    }

    /**
     * テキストへカウントをセットするメソッド
     */
    private void setCountText(){
        //テキストをセット
        NumberFormat nf = NumberFormat.getNumberInstance();
        // NumberFormat adds the locale's grouping separators, so 12345 shows as 12,345 in an
        // English locale.
        mTextTotalTapCount.setText("累計 " + nf.format(countTap) + " 回タップされました！");
        // With countTap 250 and countEvolutionTap 1000 this shows 750 taps left.
        mTextRemainTapCount.setText("あと " + nf.format(countEvolutionTap - countTap) + " で進化");
        //割合計算
        double countTapD = countTap;
        double countEvolutionTapD = countEvolutionTap;
        // Dividing as doubles keeps 250 / 1000 from truncating to 0 before the multiplication; the
        // cast then yields 25.
        int per = (int)(countTapD / countEvolutionTapD * 100);
        mTextTapPercent.setText(per + "％");
        // Pads to eight digits, so 42 becomes 00000042; postCharaTap parses these texts back with
        // Integer.parseInt, so the format must stay a plain integer.
        mTxtAbsenceCountTap.setText(String.format("%08d", myCountTap));
        // Both the visit and absence count views get the same value so postCharaTap can read
        // whichever one matches the mode.
        mTxtCharaCountTap.setText(String.format("%08d", myCountTap));
    }

    private void setButtonListener(){
        // Taps are only counted in memory here; they reach the local database and the server when
        // postCharaTap runs.
        Button btnEngegy = (Button) getView().findViewById(R.id.engegyCharge);
        btnEngegy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //カウントを増やす
                countTap++;
                myCountTap++;

                // With countEvolutionTap 1000, taps up to the 1000th fill the bar; the 1001st and
                // every later tap open the grow dialog instead, while both counters keep rising.
                if(countTap <= countEvolutionTap){
                    //プログレスを増やす
                    progress.setProgress(countTap);
                    //テキストカウントを設定
                    setCountText();
                }else{
                    //成長ダイアログを表示し、閉じたらキャラデータを再取得する
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View view = inflater.inflate(R.layout.custom_dialog_chara_grow, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(view);
                    builder.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves and posts the taps, then makes the reload triggered below
                            // redisplay the character that just grew, instead of rolling a new
                            // encounter.
                            postCharaTap();
                            isLevelUp = true;
                            getCharaData();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    // Touching outside dismisses the dialog without running the close handler, so
                    // in that case nothing is saved or reloaded.
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
        });

        // This change button and the tweet button below are looked up inside the charaAbsence
        // view.
        mBtnChangeChara = (ImageButton) getView().findViewById(R.id.charaAbsence).findViewById(R.id.btnChangeChara);
        mBtnChangeChara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeChara();
            }
        });

        ImageButton btnTweet = (ImageButton) getView().findViewById(R.id.charaAbsence).findViewById(R.id.btnTweet);
        btnTweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tweetChara();
            }
        });

        // This second tweet button is found from the root view rather than inside charaAbsence;
        // both call tweetChara.
        ImageButton btnCharaTweet = (ImageButton) getView().findViewById(R.id.btnCharaTweet);
        btnCharaTweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tweetChara();
            }
        });

        mBtnCommentOrClose = (Button) getView().findViewById(R.id.viewComment);
        mBtnCommentOrClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewComment();
            }
        });
    }

    /**
     * override loadPageIfNeeded
     */
    @Override
    public void loadPageIfNeeded() {
        // Only sets the base class's loaded flag; no data is fetched here.
        mIsLoadedPage = true;
    }

    /**
     * コメント一覧ボタンハンドラ
     * ・キャラ画面とコメント画面の表示を切り替える
     */
    private void onViewComment() {
        // The containers are looked up through the activity's view tree rather than this
        // fragment's view.
        LinearLayout containerCharacter = (LinearLayout) getActivity().findViewById(R.id.containerCharacter);
        LinearLayout containerComment = (LinearLayout) getActivity().findViewById(R.id.containerComment);
        if (isDispChara) {
            // Saves the current taps before the character view is hidden, using the mode and count
            // views as they stand.
            postCharaTap();

            containerCharacter.setVisibility(View.GONE);
            containerComment.setVisibility(View.VISIBLE);
            isDispChara = false;
            // Together with getComment(0), this makes setComment build a fresh adapter from the
            // first 20 comments each time the comment view opens.
            isFirstComment = true;
            mBtnCommentOrClose.setText("×閉じる");
            getComment(0);
        } else {
            containerCharacter.setVisibility(View.VISIBLE);
            containerComment.setVisibility(View.GONE);
            isDispChara = true;
            mBtnCommentOrClose.setText("コメントを見る");
            // Runs hideKeyboard 10 ms later on the handler's thread; it does nothing if no view
            // has focus.
            new Handler().postDelayed(hideKeyboard, 10);
        }
    }

    /**
     * コメント取得
     */
    private void getComment(final int startIdx) {
        // Blocks onScroll from starting another page load while this one runs. It is cleared at
        // the end of setComment, or when the request fails.
        isUpdating = true;
        // Captured before the thread starts and used for the error dialog on failure.
        final Context context = this.getContext();
        final HashMap<String, String> params = new HashMap<>();
        params.put("character_id", mCharaId + "");
        params.put("start_idx", startIdx + "");
        // Pages hold 20 comments; onScroll passes the adapter's count as start_idx, so the second
        // page starts at 20.
        params.put("record_cnt", "20");

        // Network IO runs on a new thread; only setComment is posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL url = ConnectionManager.getAPIURL("api/comment/character");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");
                    con = ConnectionManager.setParams(con, params);
                    con.connect();

                    // Three checks must pass: HTTP status 200, a non-empty result object, and a
                    // result_code of 200 inside it. Otherwise the server's err text or a generic
                    // message is shown in the error dialog.
                    if (!Integer.valueOf(con.getResponseCode()).equals(HttpURLConnection.HTTP_OK)) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                    // Json
                    JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());
                    // result
                    JSONObject result = json.getJSONObject("result");
                    if (!(result.length() > 0)) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                    if (result.getInt("result_code") != HttpURLConnection.HTTP_OK) {
                        String errMessage = result.getString("err");
                        throw new Exception(errMessage);
                    }
                    final JSONArray commentList = json.getJSONArray("comment");
                    // Parsing the response happens here, but adapter and view work must run on the
                    // UI thread, hence the post.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setComment(commentList);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                    // Cleared here because setComment never runs after a failure; without this,
                    // onScroll would never load another page.
                    isUpdating = false;
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * TLリストをセット
     *
     * @param comment コメント
     */
    private void setComment(JSONArray comment) {

        ArrayList<PostInfo> item = new ArrayList<PostInfo>();
        try {
            // org.json reports isNull as true for an index past the end, so this branch is exactly
            // the empty page: the list stays as it is and only isUpdating is cleared.
            if (comment.isNull(0) && comment.length() == 0) {

            } else {
                for (int i = 0; i < comment.length(); i++) {
                    JSONObject obj = comment.getJSONObject(i);
                    PostInfo info = new PostInfo();
                    // ニックネーム
                    String nickname = obj.getString("nickname");
                    if (nickname != null) {
                        info.setNickName(nickname);
                    }
                    // 投稿日時
                    String created = obj.getString("date");
                    if (created != null && !created.isEmpty()) {
                        // The date is parsed in the device's default time zone and stored as a
                        // /Date(millis)/ string; an unparsable date falls back to a fixed
                        // millisecond value.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = null;
                        try {
                            date = sdf.parse(created);
                            info.setCreatedDateInMillisString("/Date(" + date.getTime() + ")/");
                        } catch (ParseException e1) {
                            info.setCreatedDateInMillisString("/Date(1406841597000)/");
                        }
                    }
                    // 投稿内容
                    String contents = obj.getString("text");
                    if (contents != null) {
                        info.setContents(contents);
                    }
                    // 投稿者プロフィール画像
                    String profileImageURLString = obj.getString("image_user");
                    // A JSON null read with getString comes back as the text null, so it is
                    // treated like a missing image; the empty string stands for the default image.
                    if (profileImageURLString != null && !profileImageURLString.isEmpty() && !profileImageURLString.equals("null")) {
                        info.setProfileImageURLString(profileImageURLString);
                    } else {
                        // デフォルト画像
                        info.setProfileImageURLString("");
                    }
                    // 年代
                    String age = obj.getString("age");
                    if (age != null && !age.isEmpty()) {
                        info.setAge(Integer.parseInt(age));
                    }
                    item.add(info);
                }

                // The first page creates the adapter, wires the scroll listener and attaches it;
                // later pages are appended to the same adapter so the list keeps its position.
                if (isFirstComment) {
                    // セットアダプタ&リスナ
                    mAdapter = new CharaDetailAdapter(getActivity(), 0, item, mNickname);
                    mListView = (ListView) getView().findViewById(R.id.listComment);
                    mListView.setOnScrollListener(this);
                    mListView.setAdapter(mAdapter);
                    isFirstComment = false;
                } else {
                    for (PostInfo info : item) {
                        mAdapter.add(info);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(null, "パースー中に予期せぬエラーが発生しました", e);
        }
        // Runs after success and after a parse failure alike, which reopens paging.
        isUpdating = false;
    }

    /**
     * テキストボタン制御
     */
    private void setEditText() {
        mEditText = (EditText) getView().findViewById(R.id.editText);
        mBtnClear = (Button) getView().findViewById(R.id.btnClear);
        mBtnToggleCancelCommit = (Button) getView().findViewById(R.id.btnCancelOrCommit);

        // Wires click handlers before the null check below, so both buttons must exist in the
        // layout.
        setCommentButtonListener();

        if (mBtnClear != null && mBtnToggleCancelCommit != null) {
            // テキストの有無でボタンの表示を切り替え
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The first touch reveals the post/cancel button and the cursor; returning
                    // false lets the EditText still handle the touch itself, such as taking focus.
                    if (mBtnToggleCancelCommit.getVisibility() != View.VISIBLE) {
                        mBtnToggleCancelCommit.setVisibility(View.VISIBLE);
                        mEditText.setCursorVisible(true);
                    }
                    return false;
                }
            });

            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text hides the clear button and labels the toggle as cancel; any text
                    // shows clear and labels it post. The toggle's click handler acts on this
                    // label.
                    if (s.length() == 0) {
                        mBtnClear.setVisibility(View.INVISIBLE);
                        mBtnToggleCancelCommit.setText(getResources().getString(R.string.cancel));
                    } else {
                        mBtnClear.setVisibility(View.VISIBLE);
                        mBtnToggleCancelCommit.setText(getResources().getString(R.string.post));
                    }
                }
            });
        }
    }

    /**
     * コメントボタン関連リスナー設定
     */
    private void setCommentButtonListener() {
        mBtnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text also fires afterTextChanged, which relabels the toggle to
                // cancel.
                mEditText.setText("");
                mBtnClear.setVisibility(View.INVISIBLE);
            }
        });

        mBtnToggleCancelCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle hides itself whether it posts or cancels; the next touch on the
                // EditText shows it again.
                mBtnToggleCancelCommit.setVisibility(View.GONE);
                // キーボードをしまう
                new Handler().postDelayed(hideKeyboard, 10);
                // Only a non-cancel label, which afterTextChanged sets while text is present,
                // leads to a post; a cancel just falls through to clearing the box.
                if (!mBtnToggleCancelCommit.getText().equals(getResources().getString(R.string.cancel))) {
                    String comment = mEditText.getText().toString();
                    // checkComment returns null when the comment passes, otherwise a message shown
                    // in the dialog.
                    String checkError = CheckInput.checkComment(comment);
                    if (checkError != null) {
                        CustomAlertDialog.errorDialog(getActivity(), "入力チェックエラー", checkError);
                        // Returning here skips the clear at the end, so the rejected comment stays
                        // in the box for editing.
                        return;
                    } else {
                        final Context context = CharacterFragment.this.getContext();
                        final HashMap<String, String> params = new HashMap<>();
                        params.put("user_id", "" + mUserId);
                        params.put("func_id", "");
                        // The comment is posted under the current character's id as parent_id;
                        // func_id is sent empty.
                        params.put("parent_id", mCharaId + "");
                        params.put("text", comment);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                HttpURLConnection con = null;
                                try {
                                    URL url = ConnectionManager.getAPIURL("api/regist/comment");
                                    con = (HttpURLConnection) url.openConnection();
                                    con.setRequestMethod("POST");
                                    con.setRequestProperty("Accept", "application/json");
                                    con = ConnectionManager.setParams(con, params);
                                    con.connect();

                                    if (!Integer.valueOf(con.getResponseCode()).equals(HttpURLConnection.HTTP_OK)) {
                                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                                    }
                                    // Json
                                    JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());
                                    // result
                                    JSONObject result = json.getJSONObject("result");
                                    if (!(result.length() > 0)) {
                                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                                    }
                                    if (result.getInt("result_code") != HttpURLConnection.HTTP_OK) {
                                        String errMessage = result.getString("err");
                                        throw new Exception(errMessage);
                                    }
                                    // After a successful post the list reloads from the first page
                                    // so the new comment appears; getComment starts its own thread
                                    // from this worker thread.
                                    isFirstComment = true;
                                    getComment(0);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                                } finally {
                                    if (con != null) {
                                        con.disconnect();
                                    }
                                }
                            }
                        }).start();
                    }
                }
                // Reached after a cancel and after a post thread has started; the post already
                // holds the text in params.
                mEditText.setText("");
            }
        });
    }

    /**
     * 最下部へ移動
     */
    private void scrollListViewToBottom() {
        // Posting to the list defers the selection until pending layout work has run; with an
        // empty adapter the index is -1.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                mListView.setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    /**
     * キーボードを非表示にするRunnable
     */
    private final Runnable hideKeyboard = new Runnable() {
        @Override
        public void run() {
            // Runs from a Handler after a 10 ms delay and needs the fragment still attached to its
            // activity.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getActivity().getCurrentFocus();
            // With no focused view there is no window token to hide from, so the keyboard and
            // cursor are left as they are.
            if (v != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                keyboardDidDisappear();
            }
        }
    };

    /**
     * キーボードが消えた後の処理
     */
    private void keyboardDidDisappear() {
        mEditText.setCursorVisible(false);
    }

    /**
     * キャラ切り替え
     */
    private void changeChara() {
        // Saves taps against the character still in mCharaId, so it must run before mCharaId is
        // replaced at the end of this method.
        postCharaTap();

        idxDispChara++;
        // Wraps around: with 3 characters, index 2 advances to 3 and resets to 0.
        if (mItemCharaList.size() <= idxDispChara) {
            idxDispChara = 0;
        }
        // Level 1 has no offset; above it each level accounts for 1,000,000 taps, so a total of
        // 2,500,000 at level 3 leaves 500,000 in the current level. dispVisit and dispAbsence
        // repeat this formula.
        if(mItemCharaList.get(idxDispChara).getCharaLevel() == 1){
            countTap = mItemCharaList.get(idxDispChara).getCountTapSum();
        }else{
            countTap = mItemCharaList.get(idxDispChara).getCountTapSum() - (1000000 * (mItemCharaList.get(idxDispChara).getCharaLevel() - 1));
        }
        // Integer division: grow_cnt 2,000,000 at level 3 gives 666,666.
        countEvolutionTap = mItemCharaList.get(idxDispChara).getGrowCount() / mItemCharaList.get(idxDispChara).getCharaLevel();
        myCountTap = mItemCharaList.get(idxDispChara).getMyTapCount();
        setCountText();
        setProgressValue();

        // Unlike dispAbsence, this loads the absence image with no fallback to the default icon
        // when the string is empty.
        ImageView agentCharaImv = (ImageView) getView().findViewById(R.id.charaAbsence).findViewById(R.id.imvProfile);
        Glide.with(this.getActivity())
                .load(mItemCharaList.get(idxDispChara).getAbsenceCharaImage())
                .bitmapTransform(new CropCircleTransformation(getActivity()))
                .into(agentCharaImv);

        // Updated last, so tweetChara and the next postCharaTap use the newly shown character.
        mCharaId = mItemCharaList.get(idxDispChara).getCharaId();
        mCharaName = mItemCharaList.get(idxDispChara).getCharaName();
    }

    /**
     * つぶやく
     */
    private void tweetChara() {
        StringBuilder txt = new StringBuilder();
        // Builds the message from the current character name and this user's tap count, then
        // appends fixed hashtags.
        txt.append("くまもトクーポンアプリで、" + mCharaName + "に" + myCountTap + "回タップしました！！");
        txt.append("#熊本 #くまモン #kumamon");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, new String(txt));
        // Restricting the intent to one package makes startActivity throw
        // ActivityNotFoundException when that app is not installed, which leads to the store
        // prompt.
        intent.setPackage("com.twitter.android");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The market link in the Yes handler runs later, on click, outside this try, so the
            // inner catch and its https store link apply only to building and showing the dialog.
            try {
                new AlertDialog.Builder(getActivity())
                        .setTitle("共有可能なアプリケーションが見つかりませんでした。")
                        .setMessage("Google Play でアプリを探しますか？")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.twitter.android")));
                                    }
                                })
                        .setNegativeButton("No", null)
                        .show();
            } catch (ActivityNotFoundException a) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.twitter.android")));
            }
        }
    }

    /**
     * キャラデータ取得
     */
    private void getCharaData() {
        final HashMap<String, String> params = new HashMap<>();
        params.put("area_id", "1");

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    // Runs on a new thread; the character list is built and displayed on the UI
                    // thread below.
                    URL url = ConnectionManager.getAPIURL("api/display/character");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");
                    con = ConnectionManager.setParams(con, params);
                    con.connect();

                    if (!Integer.valueOf(con.getResponseCode()).equals(HttpURLConnection.HTTP_OK)) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                    // Json
                    JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());
                    // result
                    JSONObject result = json.getJSONObject("result");
                    if (!(result.length() > 0)) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    } else {
                        // A 200 result_code with an empty characters array becomes an exception
                        // carrying the server's err text, which the outer catch turns into the
                        // error layout; any other result_code shows the error layout directly.
                        if (result.getInt("result_code") == HttpURLConnection.HTTP_OK) {

                            final JSONArray charaData = json.getJSONArray("characters");

                            if (charaData.length() == 0) {
                                String errMessage = result.getString("err");
                                throw new Exception(errMessage);
                            } else {

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Replaced on the UI thread, which reads it, just before
                                        // it is filled.
                                        mItemCharaList = new ArrayList<>();
                                        // Hides the change button when there is a single
                                        // character, since cycling would only return to it.
                                        if (charaData.length() == 1){
                                            mBtnChangeChara.setVisibility(View.INVISIBLE);
                                        }else{
                                            mBtnChangeChara.setVisibility(View.VISIBLE);
                                        }


                                        for (int i = 0; i < charaData.length(); i++) {
                                            try {
                                                JSONObject obj = charaData.getJSONObject(i);
                                                CharaInfo charaInfo = new CharaInfo();
                                                // キャラクターID
                                                String charaId = obj.getString("character_id");
                                                if (charaId != null && !charaId.isEmpty()) {
                                                    charaInfo.setCharaId(Integer.parseInt(charaId));
                                                }
                                                // キャラクター名
                                                String charaName = obj.getString("name");
                                                if (charaName != null) {
                                                    charaInfo.setCharaName(charaName);
                                                }
                                                // エンカウント時キャラクター画像
                                                String visitedCharaImage = obj.getString("image_visited");
                                                if (visitedCharaImage != null) {
                                                    charaInfo.setVisitedCharaImage(visitedCharaImage);
                                                }
                                                // 不在時キャラクター画像
                                                String absenceCharaImage = obj.getString("image_absenced");
                                                if (absenceCharaImage != null) {
                                                    charaInfo.setAbsenceCharaImage(absenceCharaImage);
                                                }
                                                // 回数
                                                String probability = obj.getString("probability");
                                                if (probability != null && !probability.isEmpty()) {
                                                    charaInfo.setProbability(Integer.parseInt(probability));
                                                }
                                                //キャラクターレベル
                                                String charaLevel = obj.getString("level");
                                                if(charaLevel != null && !charaLevel.isEmpty()){
                                                    charaInfo.setCharaLevel(Integer.parseInt(charaLevel));
                                                }
                                                //累計カウント
                                                String countTapSum = obj.getString("cnt_tap_sum");
                                                if(countTapSum != null && !countTapSum.isEmpty()){
                                                    charaInfo.setCountTapSum(Integer.parseInt(countTapSum));
                                                }
                                                //成長値
                                                String growCount = obj.getString("grow_cnt");
                                                if(growCount != null && !growCount.isEmpty()){
                                                    charaInfo.setGrowCount(Integer.parseInt(growCount));
                                                }
                                                //自分のタップ数を取得
                                                List<LocalCharaInfo> localinfo = selectCharacterInfoWithCharaId(Integer.parseInt(charaId));
                                                if(localinfo.size() != 0){
                                                    charaInfo.setMyTapCount(localinfo.get(0).getLocalCharaCountTap());
                                                }else{
                                                    insertCharacterInfo(Integer.parseInt(charaId), 0);
                                                    charaInfo.setMyTapCount(0);
                                                }

                                                mItemCharaList.add(charaInfo);

                                            } catch (Exception e) {
                                                // A failure in one entry shows the error layout and
                                                // skips that entry, but the loop goes on and
                                                // decideVisitOrAbsence still runs with the entries
                                                // that parsed. On the UI thread, runOnUiThread
                                                // inside failGetChara runs its body at once.
                                                failGetChara();
                                            }
                                        }
                                        // Runs only after the whole list is built, since both
                                        // branches index into it.
                                        decideVisitOrAbsence();
                                    }
                                });
                            }
                        }else{
                            failGetChara();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failGetChara();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }

            }
        }).start();
    }

    /**
     * エンカウントするか、不在にするかの判断
     */
    private void decideVisitOrAbsence() {
        // The level-up branch looks up the grown character by mCharaId in the fresh list; if no
        // entry matches, nothing is redisplayed.
        if (isLevelUp) {
            isLevelUp = false;
            for (int i = 0; i < mItemCharaList.size(); i++) {
                if (mCharaId == mItemCharaList.get(i).getCharaId()) {
                    if (isVisit) {
                        dispVisit(i);
                    } else {
                        // dispAbsence reads idxDispChara, so it is pointed at the matched entry
                        // first; dispVisit takes the index as an argument instead.
                        idxDispChara = i;
                        dispAbsence();
                    }
                    break;
                }
            }
        } else {
            Random rnd = new Random();
            int rand = -1;
            // Each character gets its own draw in list order: nextInt(p) is 0 with chance 1/p and
            // the first hit wins. With probabilities 5 and 10, the first appears with chance 0.2,
            // the second 0.8 × 0.1 = 0.08, and absence 0.72. nextInt needs p above 0, and p = 1
            // always picks that entry.
            for (int i = 0; i < mItemCharaList.size(); i++) {
                rand = rnd.nextInt(mItemCharaList.get(i).getProbability());
                if (rand == 0) {
                    // rand is reused from the draw result to the index of the chosen character,
                    // and -1 means no hit.
                    rand = i;
                    break;
                } else {
                    rand = -1;
                }
            }

            if (rand != -1) {
                isVisit = true;
                dispVisit(rand);
            } else {
                isVisit = false;
                // Absence shows the character at idxDispChara, which is 0 on the first load or
                // wherever changeChara left it.
                dispAbsence();
            }
        }
    }

    /**
     * エンカウントしたキャラを表示
     */
    private void dispVisit(int num) {
        FrameLayout moveChara = (FrameLayout) getView().findViewById(R.id.moveChara);
        View absenceChara = getView().findViewById(R.id.charaAbsence);
        LinearLayout layoutCharaError = (LinearLayout) getView().findViewById(R.id.layoutCharaGetError);

        // Shows the visit container and hides the absence and error layouts, the reverse of
        // dispAbsence.
        moveChara.setVisibility(View.VISIBLE);
        absenceChara.setVisibility(View.GONE);
        layoutCharaError.setVisibility(View.GONE);

        // These become the target of taps, comments and tweets until the next display or change.
        mCharaId = mItemCharaList.get(num).getCharaId();
        mCharaName = mItemCharaList.get(num).getCharaName();

        ImageView charImage = (ImageView) getView().findViewById(R.id.characterImage);
        Glide.with(this.getActivity())
                .load(mItemCharaList.get(num).getVisitedCharaImage())
                .into(charImage);
        // Same per-level offset and grow threshold as in changeChara.
        if(mItemCharaList.get(num).getCharaLevel() == 1){
            countTap = mItemCharaList.get(num).getCountTapSum();
        }else{
            countTap = mItemCharaList.get(num).getCountTapSum() - (1000000 * (mItemCharaList.get(num).getCharaLevel() - 1));
        }
        countEvolutionTap = mItemCharaList.get(num).getGrowCount() / mItemCharaList.get(num).getCharaLevel();
        myCountTap = mItemCharaList.get(num).getMyTapCount();
        setCountText();
        setProgressValue();
    }

    /**
     * 不在なのでキャラ表示しない
     */
    private void dispAbsence() {
        FrameLayout charaView = (FrameLayout) getView().findViewById(R.id.moveChara);
        View agentView = getView().findViewById(R.id.charaAbsence);
        LinearLayout layoutCharaError = (LinearLayout) getView().findViewById(R.id.layoutCharaGetError);

        charaView.setVisibility(View.GONE);
        agentView.setVisibility(View.VISIBLE);
        layoutCharaError.setVisibility(View.GONE);

        mCharaId = mItemCharaList.get(idxDispChara).getCharaId();
        mCharaName = mItemCharaList.get(idxDispChara).getCharaName();

        new RoundedTransformationBuilder().oval(false).build();

        ImageView agentCharaImv = (ImageView) getView().findViewById(R.id.charaAbsence).findViewById(R.id.imvProfile);
        // An empty absence image string falls back to the bundled default icon; either way the
        // image is cropped to a circle.
        if (!mItemCharaList.get(idxDispChara).getAbsenceCharaImage().equals("")) {
            Glide.with(this.getActivity())
                    .load(mItemCharaList.get(idxDispChara).getAbsenceCharaImage())
                    .bitmapTransform(new CropCircleTransformation(getActivity()))
                    .into(agentCharaImv);
        } else {
            Glide.with(this.getActivity())
                    .load(R.drawable.user_icon_default)
                    .bitmapTransform(new CropCircleTransformation(getActivity()))
                    .into(agentCharaImv);
        }
        if(mItemCharaList.get(idxDispChara).getCharaLevel() == 1){
            countTap = mItemCharaList.get(idxDispChara).getCountTapSum();
        }else{
            countTap = mItemCharaList.get(idxDispChara).getCountTapSum() - (1000000 * (mItemCharaList.get(idxDispChara).getCharaLevel() - 1));
        }
        countEvolutionTap = mItemCharaList.get(idxDispChara).getGrowCount() / mItemCharaList.get(idxDispChara).getCharaLevel();
        myCountTap = mItemCharaList.get(idxDispChara).getMyTapCount();
        setCountText();
        setProgressValue();
    }

    /**
     * テキストオブジェクトを取得する
     */
    private void getTextObject(){
        // setCountText and setProgressValue use these cached views, so this must run before either
        // one or they fail on null.
        mTextTotalTapCount = (TextView)getView().findViewById(R.id.charaHeader).findViewById(R.id.txtTotalTapCount);
        mTextRemainTapCount = (TextView)getView().findViewById(R.id.charaHeader).findViewById(R.id.txtRemainTapCount);
        mTextTapPercent = (TextView)getView().findViewById(R.id.charaHeader).findViewById(R.id.textTapPercent);
        mTxtAbsenceCountTap = (TextView)getView().findViewById(R.id.charaAbsence).findViewById(R.id.txtAbsenceCountTap);
        mTxtCharaCountTap = (TextView)getView().findViewById(R.id.txtCharaCountTap);
        progress = (ProgressBar)getView().findViewById(R.id.charaHeader).findViewById(R.id.progress);
    }

    private void setProgressValue() {
        // ProgressBar clamps progress to its max, so the max is set before the new progress; with
        // max 1000, a countTap of 250 shows a quarter-full bar.
        progress.setMax(countEvolutionTap);
        progress.setProgress(0);
        progress.setProgress(countTap);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // The list reports this callback even with no rows, and an empty list has no bottom to
        // page from.
        if (totalItemCount == 0) {
            // Empty
            return;
        }
        // 更新中
        if (isUpdating) {
            return;
        }

        //　リストの一番下までスクロールしたら取得する
        if (totalItemCount != 0 && totalItemCount == (firstVisibleItem + visibleItemCount)) {
            getComment(mAdapter.getCount());
        }
    }

    /**
     * 自分のタップ回数をローカルに保存してPOST
     */
    private void postCharaTap() {
        int counTapSum = 0;
        int countTapMe = 0;
        int visitFlag = 0;
        if(isVisit)
        {
            // Reads the count from the view of the current mode, so 00000042 parses to 42;
            // visitFlag 1 marks a visit and 0 an absence.
            countTapMe = Integer.parseInt(mTxtCharaCountTap.getText().toString());
            visitFlag = 1;
        }else{
            countTapMe = Integer.parseInt(mTxtAbsenceCountTap.getText().toString());
        }
        counTapSum = countTap;



        // Saves to the local database first, then mirrors into the in-memory list so a later
        // redisplay from mItemCharaList shows the same counts without a reload.
        updateCountTapOfCharaInfo(mCharaId, countTapMe);
        for (int i = 0; i < mItemCharaList.size(); i++) {
            if (mCharaId == mItemCharaList.get(i).getCharaId()) {
                mItemCharaList.get(i).setMyTapCount(countTapMe);
                // Adds back the offset removed when countTap was derived: 500,123 taps at level 3
                // become 2,500,123. This total is stored only in the list and is not sent.
                counTapSum += (1000000 * (mItemCharaList.get(i).getCharaLevel() - 1));
                mItemCharaList.get(i).setCountTapSum(counTapSum);
                break;
            }
        }

        final Context context = this.getContext();
        final HashMap<String, String> params = new HashMap<>();
        // Only the user's count, the character id and the visit status are sent; a failure on the
        // worker thread shows an error dialog and leaves the local state as saved.
        params.put("user_id",  "" + mUserId);
        params.put("user_cnt_tap", "" + countTapMe);
        params.put("character_id", "" + mCharaId);
        params.put("status", "" + visitFlag);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL url = ConnectionManager.getAPIURL("api/count/character");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");
                    con = ConnectionManager.setParams(con, params);
                    con.connect();

                    if (!Integer.valueOf(con.getResponseCode()).equals(HttpURLConnection.HTTP_OK)) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                    // Json
                    JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());
                    // result
                    JSONObject result = json.getJSONObject("result");
                    if (!(result.length() > 0)) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    } else {
                        if (result.getInt("result_code") != HttpURLConnection.HTTP_OK){
                            String errMessage = result.getString("err");
                            throw new Exception(errMessage);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                }finally{
                    if(con != null){
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * キャラクタIDに紐づくキャラクター情報の取得
     * @throws SQLException 例外処理
     */
    private List<LocalCharaInfo> selectCharacterInfoWithCharaId(int wCharaId) throws SQLException {
        // Opens a Dao on local_sns.sqlite for a single query and closes it before returning the
        // rows; the insert and update helpers below follow the same open, call, close pattern.
        Dao dao = new Dao(getActivity(), "local_sns.sqlite");
        List<LocalCharaInfo> localCharaInfo = dao.selectCharacterInfoWithCharaId(wCharaId);
        dao.close();
        return localCharaInfo;
    }

    /**
     * 新しくキャラクターを挿入
     * @throws SQLException 例外処理
     */
    private boolean insertCharacterInfo(int charaId, int countTap) throws SQLException {
        Dao dao = new Dao(getActivity(), "local_sns.sqlite");
        // Returns what Dao reports for the insert; getCharaData ignores the result.
        boolean result = dao.insertCharacterInfo(charaId, countTap);
        dao.close();
        return result;
    }

    /**
     * キャラクターのタップ数を更新
     * @throws SQLException 例外処理
     */
    private boolean updateCountTapOfCharaInfo(int charaId, int countTap) throws SQLException {
        Dao dao = new Dao(getActivity(), "local_sns.sqlite");

        // Returns what Dao reports for the update; postCharaTap ignores the result.
        boolean result = dao.updateCountTapOfCharaInfo(charaId, countTap);
        dao.close();
        return result;
    }

    /**
     * キャラを取得失敗した時の表示をする
     */
    private void failGetChara(){
        // Called both from getCharaData's worker thread and from the UI thread, so the view
        // changes are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout moveChara = (FrameLayout) getView().findViewById(R.id.moveChara);
                View absenceChara = getView().findViewById(R.id.charaAbsence);
                LinearLayout layoutCharaError = (LinearLayout) getView().findViewById(R.id.layoutCharaGetError);

                moveChara.setVisibility(View.GONE);
                absenceChara.setVisibility(View.GONE);
                layoutCharaError.setVisibility(View.VISIBLE);

                final Button btnEngegy = (Button) getView().findViewById(R.id.engegyCharge);
                // The tap button stays disabled until the retry button below is pressed.
                btnEngegy.setEnabled(false);
                btnEngegy.setClickable(false);

                Button btnGetChara = (Button) getView().findViewById(R.id.btnGetChara);
                // The retry button re-enables tapping and reloads; each failure replaces this
                // listener rather than adding another.
                btnGetChara.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnEngegy.setEnabled(true);
                        btnEngegy.setClickable(true);
                        getCharaData();
                    }
                });
            }
        });
    }

}
