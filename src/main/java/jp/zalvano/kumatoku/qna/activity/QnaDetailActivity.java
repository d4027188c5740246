/*
 * Shows one Q&A post with its comments in a list, lets the user add a comment, and loads further
 * comments twenty at a time as the list is scrolled to its end. The post itself is built once into
 * a header view from the QnaInfo passed in the launching intent, and the comments are fetched on a
 * background thread and appended to mItemList, which the adapter displays. onScroll and
 * onScrollStateChanged share the flags mIsQnaData and mRunUpdate with putCommentInfos, so a new
 * page is requested only after the previous one reported more data. Posting a comment resets
 * paging to page 0 and reloads the list. Leaving the screen records the post id and its comment
 * count on QNAListPageFragment.
 */
package jp.zalvano.kumatoku.qna.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.zalvano.kumatoku.GoogleAnalytics.GAManager;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ArticleInfo;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.SNSDateUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.BasePostingActivity;
import jp.zalvano.kumatoku.common.activity.UserInfoActivity;
import jp.zalvano.kumatoku.common.error.NetworkErrorException;
import jp.zalvano.kumatoku.common.util.TextViewLinkUtil;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.qna.QNAListPageFragment;
import jp.zalvano.kumatoku.qna.QnaCategoryTextView;
import jp.zalvano.kumatoku.qna.QnaDetailAdapter;
import jp.zalvano.kumatoku.qna.QnaInfo;
import jp.zalvano.kumatoku.qna.QnaUrgencyContainerView;
import jp.zalvano.kumatoku.qna.json.Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class QnaDetailActivity extends BasePostingActivity implements AbsListView.OnScrollListener {
    private static final String TAG = QnaDetailActivity.class.getSimpleName();

    /**
     * 変数宣言
     */
    private QnaInfo mQnaDetailInfo ;
    /**
     * Zero-based page of comments to request next; putCommentInfos multiplies it by 20 to get the
     * start index.
     */
    private int mPageIndex;
    /**
     * Number of comments held in mItemList after the last page was appended; onScroll compares it
     * with the visible range to detect the bottom.
     */
    private int mListCount;

    private QnaDetailAdapter mAdapter;
    private ArrayList<ArticleInfo> mItemList;

    /**
     * True after a page came back with result code 200, false after 209, so onScroll stops asking
     * for pages once the server reports no more.
     */
    private boolean mIsQnaData;
    /**
     * Set by onScroll when the bottom is reached and consumed by onScrollStateChanged once
     * scrolling stops, so each bottom reach triggers one request.
     */
    private boolean mRunUpdate;

    private ListView mListView;
    /**
     * Comment count label inside the header; kept as a field so a successful post can update it
     * without rebuilding the header.
     */
    private TextView mTxvCommentCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int color = SkinManager.getSharedManager().getQASkinColor();
        mQnaDetailInfo = (QnaInfo)getIntent().getSerializableExtra("QnaInfo");
        // The post must be read from the intent before this call, because the base class receives
        // its id; the trailing 3 is passed through unchanged.
        super.onCreate(savedInstanceState, R.layout.activity_qna_detail, color, "くまトクSNS", BUTTON_BACK, BUTTON_REPORT, mQnaDetailInfo.getQandAId(), 3);

        mItemList = new ArrayList<ArticleInfo>();
        // A post with no comments skips the network call, leaving mListCount at 0 so onScroll
        // never triggers paging.
        if ( mQnaDetailInfo.getCountComment() != 0 ) {
            putCommentInfos();
        }
        mAdapter = new QnaDetailAdapter(this, 0, mItemList, mQnaDetailInfo.getNickName());
        mListView = (ListView)findViewById(R.id.listView);
        // getPostView also assigns mTxvCommentCount, so it has to run before any posted comment
        // updates the label.
        View header = getPostView(mQnaDetailInfo);
        mListView.addHeaderView(header);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);

        /**
         *  Google Analytics
         */
        UserInfo mUserInfo = FuncManager.getUserInfo(this);
        int mUserId = mUserInfo.getUserId();
        int mUserRole = mUserInfo.getUserRole();
        int mQnAId = mQnaDetailInfo.getQandAId();
        GAManager gaManager = new GAManager(QnaDetailActivity.this);
        // Label built from screen kind 1, the current user's id and role, and the post id.
        gaManager.trackerSend("Q&A詳細画面", "画面表示", GAManager.getGALabel(1, mUserId, mUserRole, mQnAId));
    }

    /**
     * 入力バーのクリアボタン押下時
     * @param v
     */
    public void clickedClearButton(View v) {
        mEditText.setText("");
        mBtnClear.setVisibility(View.INVISIBLE);
    }

    /**
     * 入力バーのボタンの表示を隠す・削除
     * @param v
     */
    public void clickedCancelOrCommitButton(View v) {
        // 決定ボタン「キャンセル」「書き込み」 == に隠す。
        mBtnToggleCancelCommit.setVisibility(View.GONE);

        // キーボードを隠す
        Handler handler = new Handler();
        // The keyboard is hidden on a 10 ms delay rather than immediately, after the button has
        // been hidden.
        handler.postDelayed(hideKeyboard, 10);

        // 入力フォームを保持したまま、決定ボタン「書き込み」を押下時
        if (!mBtnToggleCancelCommit.getText().equals(getResources().getString(R.string.cancel))) {
            String comment = mEditText.getText().toString();

            String errorMessage = CheckInput.checkComment(comment);
            // A null message means the comment passed validation; on failure the method returns
            // before the input is cleared, so the user keeps the text to correct.
            if (errorMessage != null) {
                CustomAlertDialog.errorDialog(this, "入力チェックエラー", errorMessage);
                return;
            }

            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_id", FuncManager.getUserInfo(this).getUserId() + "");
            // func_id is fixed at 1 and parent_id ties the comment to this post.
            params.put("func_id", Integer.toString(1));
            params.put("parent_id", Integer.toString(mQnaDetailInfo.getQandAId()));   //投稿記事ID
            params.put("text", comment);

            new Thread(new Runnable() {
                public void run() {
                    HttpURLConnection con = null;
                    try {
                        con = (HttpURLConnection)ConnectionManager.getAPIURL("api/regist/comment").openConnection();
                        con.setRequestMethod("POST");
                        con.setRequestProperty("Accept", "application/json");
                        con = ConnectionManager.setParams(con, params);
                        con.connect();
                        if (Integer.valueOf(con.getResponseCode()) == 200) {
                            JSONObject responseJson = ConnectionManager.getInputStreamToJSON(con.getInputStream());
                            Log.d(TAG, "response: " + responseJson.toString());

                            JSONObject result = responseJson.getJSONObject("result");
                            String stResultCode = result.getString("result_code");
                            String stErr = result.getString("err");

                            Result _err = new Result();
                            _err.resultCode = stResultCode;
                            _err.err = stErr;
                            // Only result code "200" counts as success here; any other code shows
                            // the server's err text and skips the reload.
                            if (!_err.resultCode.equals("200")) {
                                String errMasg = result.getString("err");
                                CustomAlertDialog.errorDialog(QnaDetailActivity.this, "", "\n" + errMasg + "\n");
                                return;
                            }
                            Log.e(TAG, "JsonHttpResponseHandler");

                            // UIスレッドで処理を実行
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // ページ位置を先頭に戻す
                                    mPageIndex = 0;
                                    // 投稿後、コメントを取り直して表示
                                    mAdapter.clear();
                                    mAdapter.notifyDataSetChanged();
                                    mListView.setAdapter(mAdapter);
                                    // The count is incremented locally instead of re-read from the
                                    // server, and the header label and the value later handed to
                                    // the list screen both use it.
                                    int countComment = mQnaDetailInfo.getCountComment() + 1;
                                    mQnaDetailInfo.setCountComment(countComment);
                                    mTxvCommentCount.setText(String.valueOf(countComment));
                                    putCommentInfos();
                                }
                            });
                        } else {
                            throw (new Exception(getString(R.string.err_msg__api_connection_failed)));
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        CustomAlertDialog.errorDialog(QnaDetailActivity.this,
                                getString(R.string.err_title__common), e.getMessage());
                    } finally {
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                }
            }).start();
        }
        // Runs right after the thread is started, not after the request ends; the comment text was
        // already copied into params, so clearing is independent of the result.
        mEditText.setText("");
    }

    /**
     * リスト描画　コールバックメソッド
     */
    private void scrollListViewToBottom() {
        // Posting to the list view defers the selection until after pending layout, when getCount
        // reflects the current data.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                mListView.setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    /**
     * post_viewの生成
     * @param info QnaInfo
     */
    private View getPostView(final QnaInfo info) {
        // インフレーター取得
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated without a parent because ListView takes ownership when it is added as a header.
        View view = layoutInflater.inflate(R.layout.qna_detail_header_item, null, false);

        QnaCategoryTextView catgView = (QnaCategoryTextView) view.findViewById(R.id.txvQnaCategory);

        TextView nameView = (TextView) view.findViewById(R.id.txvNickName);
        TextView dateView = (TextView) view.findViewById(R.id.txvDate);
        RoundedImageView svaProfie = (RoundedImageView) view.findViewById(R.id.imvProfile);
        // A null or empty URL falls back to the bundled default icon rather than asking Picasso to
        // load nothing.
        if (info.getProfileImageURLString() != null && !info.getProfileImageURLString().equals("")) {
            Picasso.with(this).load(info.getProfileImageURLString()).fit().centerInside().into(svaProfie);
        } else {
            Picasso.with(this).load(R.drawable.user_icon_default).into(svaProfie);
        }
        TextView messageView = (TextView) view.findViewById(R.id.txvQnaContents);
        QnaUrgencyContainerView urgContainer = (QnaUrgencyContainerView) view.findViewById(R.id.relUrgencyContainer);
        ImageView svaQaUrgent = (ImageView) urgContainer.findViewById(R.id.qaUrgent);
        mTxvCommentCount = (TextView) urgContainer.findViewById(R.id.txvCommentCount);

        nameView.setText(info.getNickName());
        messageView.setText(info.getContents());
        // contentsをリンク化
        TextViewLinkUtil.autoLink(messageView, new TextViewLinkUtil.OnClickListener() {
            public void onLinkClicked(String link) {

            }
            public void onClicked() {

            }
        });
        // Without a stored creation date the date label keeps its layout default.
        if (info.getCreatedDateInMillisString() != null) {
            dateView.setText(SNSDateUtils.convertedStringDateMdHm(info.getCreatedDateInMillisString()));
        }

        // Tapping the avatar opens the author's profile with name, photo, age and gender as
        // extras, using a fade-in over a still outgoing screen.
        svaProfie.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(QnaDetailActivity.this, UserInfoActivity.class);
                intent.putExtra("NickName", info.getNickName());
                intent.putExtra("Photo", info.getProfileImageURLString());
                intent.putExtra("Age", info.getAge());
                intent.putExtra("Gender", info.getGender());
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.motionless);
            }
        });
        catgView.setCategoryIndex(info.getQnaCategory());
        urgContainer.setUrgencyStatus(svaQaUrgent, info.getUrgencyStatus());
        // Seeds the label from the post; later posts update it through mTxvCommentCount.
        mTxvCommentCount.setText(""+info.getCountComment());
        return view;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // 常に false を渡す
        super.onWindowFocusChanged(false);
    }

    /**
     * mListView　を　更新する。(コメント)
     */
    private void putCommentInfos() {

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("post_id", mQnaDetailInfo.getQandAId() + "");			//見たい投稿の詳細ID
        // Twenty comments per page: page 0 asks for records from 0, page 2 from 40.
        params.put("start_idx", mPageIndex*20 + "");		//取得開始位置 mPageIndex: 最初は０
        params.put("record_cnt", "20");		//取得件数

        final Context self = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection)ConnectionManager.getAPIURL("api/display/detail/qa").openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");
                    con = ConnectionManager.setParams(con, params);
                    con.connect();
                    if (Integer.valueOf(con.getResponseCode()) == 200) {
                        JSONObject responseJson = ConnectionManager.getInputStreamToJSON(con.getInputStream());
                        JSONObject result = responseJson.getJSONObject("result");
                        String stResultCode = result.getString("result_code");
                        String stErr = result.getString("err");
                        Result _err = new Result();
                        _err.resultCode = stResultCode;
                        _err.err = stErr;
                        // 209 (no more comments) is no error: it ends the paging below.
                        if(!_err.resultCode.equals("200") && !_err.resultCode.equals("209")) {
                            throw new NetworkErrorException("NetworkErrorException");
                        }
                        // Reset to true on every accepted response, so one 209 stops paging only
                        // until a later 200 arrives.
                        mIsQnaData = true;
                        if ( result.getString("result_code").equals("209")) {
                            mIsQnaData = false;
                        }

                        // Each returned comment is appended to mItemList, the same list the
                        // adapter wraps, on the UI thread, so pages accumulate rather than replace
                        // each other.
                        final ArrayList<ArticleInfo> pageItems = new ArrayList<ArticleInfo>();
                        // Comments are parsed into a local list on the worker thread, and
                        // mItemList is only touched later on the UI thread.
                        JSONArray comment = (JSONArray) responseJson.get("comment");
                        for (int i = 0; i < comment.length(); i++) {
                            final JSONObject commentJson = (JSONObject) comment.get(i);
                            ArticleInfo l_info = new ArticleInfo();

                            // The server date string is read in the device's default time zone and
                            // turned into epoch milliseconds.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = sdf.parse(commentJson.getString("date"));
                            Calendar c = Calendar.getInstance();
                            c.setTime(date);
                            long milliseconds = c.getTimeInMillis();

                            l_info.setNickName(commentJson.getString("nickname"));
                            // Stored in "/Date(ms)/" form, for example 1000 ms becomes
                            // "/Date(1000)/".
                            l_info.setCreatedDateInMillisString("/Date(" + milliseconds + ")/");
                            l_info.setContents(commentJson.getString("text"));
                            // org.json returns the text "null" for a JSON null, so that value,
                            // like an empty string, is stored as an empty URL.
                            if (commentJson.getString("image_user").length() != 0 && commentJson.getString("image_user") != null && !commentJson.getString("image_user").equals("null")) {
                                l_info.setProfileImageURLString(commentJson.getString("image_user"));
                            } else {
                                l_info.setProfileImageURLString("");
                            }
                            String sAge = commentJson.getString("age");
                            // Age and gender are optional, and an empty or JSON null ("null") value
                            // leaves the field unset instead of failing in parseInt.
                            if(sAge != null && !sAge.isEmpty() && !sAge.equals("null")) {
                                l_info.setAge(Integer.parseInt(sAge));
                            }
                            String sGender = commentJson.getString("gender");
                            if(sGender != null && !sGender.isEmpty() && !sGender.equals("null")) {
                                l_info.setGender(Integer.parseInt(sGender));
                            }
                            pageItems.add(l_info);
                        }

                        // UIスレッドで処理を実行
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mItemList.addAll(pageItems);
                                // Updated together with the data change so onScroll compares
                                // against the size the adapter now shows.
                                mListCount = mItemList.size();
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                        throw (new Exception(getString(R.string.err_msg__api_connection_failed)));
                    }
                } catch(Exception e) {
                    // Steps the page back so the increment made before this request is undone and
                    // the next scroll stop asks for the same page again.
                    mPageIndex --;
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(self, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // A fetch starts only once onScroll has flagged the bottom and the list has come to rest;
        // clearing the flag first keeps one bottom reach from sending several requests.
        if(mRunUpdate) {
            if(scrollState == SCROLL_STATE_IDLE) {
                mRunUpdate = false;
                mPageIndex++;
                putCommentInfos();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // Before any page has arrived both sides of the check below can be 0, so this return keeps
        // an empty list from flagging a load.
        if(mListCount == 0) return;
        // The list has a header row, yet the check uses the comment count: with 20 comments, a
        // first visible item of 5 and 15 visible rows add up to 20 and set the flag.
        if(mIsQnaData && mListCount == firstVisibleItem + visibleItemCount) {
            mRunUpdate = true;
        }
    }


    @Override
    public void clickedButtonBack() {

        transitionBack();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through transitionBack so the comment count is recorded first; every
        // other key returns false without reaching the base implementation.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            transitionBack();
            return true;
        }
        return false;
    }

    /**
     * QA一覧画面に遷移
     */
    private void transitionBack() {
        // The post id and its current comment count are written to static fields on
        // QNAListPageFragment before the default back handling closes this screen.
        QNAListPageFragment.mQnaIdDetail = mQnaDetailInfo.getQandAId();
        QNAListPageFragment.mCommentCountDetail = mQnaDetailInfo.getCountComment();
        super.onBackPressed();
    }

}
