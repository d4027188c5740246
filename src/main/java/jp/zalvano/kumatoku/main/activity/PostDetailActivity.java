/*
 * Shows one post as the header of a list, with its comments loaded below it page by page, and lets
 * the user add a comment or toggle the post's bookmark. onCreate reads the PostInfo extra and
 * builds the header with getPostView, which also stores postId. It then calls getDetail(postId,
 * 0). getDetail fetches a page on a worker thread and hands the "comment" array to setDetail on
 * the UI thread, which appends the rows to mAdapter. onScroll asks for the next page once the last
 * row is visible and isUpdating is false. Comment and bookmark posts use the same request pattern
 * as getDetail: HTTP POST with form params, an HTTP 200 check, then result.result_code must be 200
 * or its "err" text is thrown.
 */
package jp.zalvano.kumatoku.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ArticleInfo;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.SNSDateUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.BasePostingActivity;
import jp.zalvano.kumatoku.common.activity.UserInfoActivity;
import jp.zalvano.kumatoku.common.ui.ResizableImageView;
import jp.zalvano.kumatoku.main.ImgPagerAdapter;
import jp.zalvano.kumatoku.main.PostCategoryTextView;
import jp.zalvano.kumatoku.main.PostDetailAdapter;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.map.SNSMapActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailActivity extends BasePostingActivity implements AbsListView.OnScrollListener {
    /**
     * Backs the comment rows only; the post itself is a list header view and is not an adapter
     * item.
     */
    private PostDetailAdapter mAdapter;
    private ArrayList<ArticleInfo> mItemList;
    private ListView mListView;
    /**
     * isUpdating is written on the worker thread on failure and on the UI thread otherwise; while
     * true, onScroll starts no new load.
     */
    private boolean isFirst, isUpdating;
    private int postId;
    /**
     * -1 means not yet read; the first committed comment fills it from FuncManager and later
     * comments reuse it.
     */
    private int mUserId=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching Intent must carry a PostInfo under the "PostInfo" key, because
        // info.getPostId() is called on it right away.
        PostInfo info = (PostInfo) getIntent().getSerializableExtra("PostInfo");

        super.onCreate(savedInstanceState, R.layout.activity_post_detail, SkinManager.getSharedManager().getSkinColor(), getResources().getString(R.string.app_name),
                BUTTON_BACK, BUTTON_REPORT, info.getPostId(), 0);

        mItemList = new ArrayList<>();
        isFirst = true;
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnScrollListener(this);

        // Must run before getDetail below, since getPostView is what assigns postId.
        View header = getPostView(info);
        mListView.addHeaderView(header);


        if (isFirst) {
            // The adapter wraps mItemList, which starts empty; setDetail later adds rows through
            // mAdapter.add.
            mAdapter = new PostDetailAdapter(this, 0, mItemList);
            mListView.setAdapter(mAdapter);
            isFirst = false;
        }

        // Requests the first page of comments, starting at index 0.
        getDetail(postId, 0);


    }



    /**
     * アクションバーの✖️ボタンをクリックしたときの処理
     */
    public void clickedClearButton(View v) {
        mEditText.setText("");
        mBtnClear.setVisibility(View.INVISIBLE);
    }


    /**
     * アクションバーのキャンセル or 確定ボタンをクリックしたときの処理
     */
    public void clickedCancelOrCommitButton(View v) {

        // The toggle button's label decides the action: if it matches the cancel string, only a
        // toast is shown. Otherwise the text is validated and posted as a comment on this post.
        mBtnToggleCancelCommit.setVisibility(View.GONE);
        new Handler().postDelayed(hideKeyboard, 10);

        if (mBtnToggleCancelCommit.getText().equals(getResources().getString(R.string.cancel))) {
            Toast.makeText(this, "キャンセル", Toast.LENGTH_SHORT).show();
        } else {
            String comment = mEditText.getText().toString();
            // checkComment returns null for acceptable text. Otherwise its message is shown and
            // the method returns early, so the typed text is kept for editing.
            String err = CheckInput.checkComment(comment);
            if (err != null) {
                CustomAlertDialog.errorDialog(this, "入力チェックエラー", err);
                return;
            }

            if(mUserId == -1){
                mUserId = FuncManager.getUserInfo(this).getUserId();
            }

            final HashMap<String, String> params = new HashMap<>();
            params.put("user_id", mUserId +"");
            params.put("func_id", "0");
            // The comment is attached to the current post through parent_id.
            params.put("parent_id", postId +"");
            params.put("text", comment);

            final Context context = PostDetailActivity.this;
            // The request runs off the main thread; on success nothing further is done here, so
            // the new comment is not added to the list by this method.
            Thread requestThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection urlConnection = null;
                    try {
                        URL url = ConnectionManager.getAPIURL("api/regist/comment");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Accept", "application/json");

                        HttpURLConnection settedUrlConnection = ConnectionManager.setParams(urlConnection, params);

                        settedUrlConnection.connect();

                        int statusCode = settedUrlConnection.getResponseCode();

                        // Any status other than 200 (for example 500) is turned into the generic
                        // connection-failure message.
                        if (Integer.valueOf(statusCode) != 200) {
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }

                        InputStream is = settedUrlConnection.getInputStream();
                        JSONObject responseJSON = ConnectionManager.getInputStreamToJSON(is);
                        JSONObject result = responseJSON.getJSONObject("result");
                        // An empty result object is also treated as a connection failure. A
                        // non-200 result_code surfaces the server's "err" text instead.
                        if (result.length() > 0) {
                            int result_code = result.getInt("result_code");
                            if (result_code == 200) {

                            } else {
                                String errMsg = result.getString("err");
                                throw new Exception(errMsg);
                            }
                        } else {
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            });
            requestThread.start();
        }
        // Clears the input after either cancel or a submitted comment; it is skipped only on a
        // validation error.
        mEditText.setText("");
    }


    /**
     * リストビューのスクロール位置を一番下に
     */
    private void scrollListViewToBottom() {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                mListView.setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    /**
     * ヘッダーViewの構成作成
     */
    private View getPostView(final PostInfo info) {
        View postView = getLayoutInflater().inflate(R.layout.post_detail_header_item, null, false);

        final ImageView profileImage = (ImageView) postView.findViewById(R.id.imvProfile);
        TextView nickName = (TextView) postView.findViewById(R.id.txvNickName);
        TextView contentsText = (TextView) postView.findViewById(R.id.txvContents);
        TextView dateTextView = (TextView) postView.findViewById(R.id.txvDate);
        ImageButton locationButton = (ImageButton)postView.findViewById(R.id.btnLocationInfo);
        final ImageButton imbBookmark = (ImageButton)postView.findViewById(R.id.btnBookmark);
        PostCategoryTextView categoryTextView = (PostCategoryTextView) postView.findViewById(R.id.txvPostCategory);

        this.postId = info.getPostId();

        // An empty profile URL shows the bundled default icon instead of loading from the network.
        if (info.getProfileImageURLString().isEmpty()) {
            Picasso.with(this).load(R.drawable.user_icon_default).into(profileImage);
        } else {
            Picasso.with(this).load(info.getProfileImageURLString()).fit().centerInside().into(profileImage);
        }
        nickName.setText(info.getNickName());
        contentsText.setText(info.getContents());
        // With no creation date, the date view keeps its layout default text.
        if (info.getCreatedDateInMillisString() != null) {
            dateTextView.setText(SNSDateUtils.convertedStringDateyyyyMMddHHmm(info.getCreatedDateInMillisString()));
        }

        // プロフィール画像クリック時の処理
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the poster's nickname, photo URL, age and gender so the profile screen
                // can show them without another lookup.
                Intent otherUserIntent = new Intent(PostDetailActivity.this, UserInfoActivity.class);
                otherUserIntent.putExtra("NickName", info.getNickName());
                otherUserIntent.putExtra("Photo", info.getProfileImageURLString());
                otherUserIntent.putExtra("Age", info.getAge());
                otherUserIntent.putExtra("Gender", info.getGender());
                startActivity(otherUserIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.motionless);
            }
        });

        categoryTextView.setCategoryIndex(info.getMainCategory());

        ViewPager pager = (ViewPager) postView.findViewById(R.id.imgViewPagerDetail);
        ArrayList<String> imageArray = info.getContentImageURLStringList();
        // The image pager is shown only when the post has at least one image URL; otherwise it
        // takes no space.
        if (!imageArray.isEmpty()) {
            pager.setVisibility(View.VISIBLE);
            ImgPagerAdapter adapter = new ImgPagerAdapter(this, imageArray, false);
            pager.setAdapter(adapter);
        } else {
            pager.setVisibility(View.GONE);
        }

        // Both coordinates exactly 0 count as "no location". A post at latitude 0 and longitude
        // 130 still gets the map button.
        if (info.getLatitude() == 0. && info.getLongitude() == 0.) {
            locationButton.setVisibility(View.GONE);
        } else {
            locationButton.setVisibility(View.VISIBLE);
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mapIntent = new Intent(PostDetailActivity.this, SNSMapActivity.class);
                    mapIntent.putExtra("NickName", info.getNickName());
                    mapIntent.putExtra("Latitude", info.getLatitude());
                    mapIntent.putExtra("Longitude", info.getLongitude());
                    startActivity(mapIntent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
        }


        // A flag of 0 shows btn_bookmark_off; the click handler keeps the same mapping after each
        // toggle.
        imbBookmark.setBackgroundResource((info.getIsBookmark() == 0) ? R.drawable.btn_bookmark_off : R.drawable.btn_bookmark_on);

        imbBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the flag as it was before the toggle; postBookmarkInfo inverts it, so a
                // post with flag 0 is sent status "1".
                postBookmarkInfo(info.getUserId(), info.getPostId(), info.getIsBookmark(), info.getArticleType());

                // Flips the in-memory flag and icon right away, without waiting for the server
                // reply.
                if (info.getIsBookmark() == 0) {
                    info.setIsBookmark(1);
                    imbBookmark.setBackgroundResource(R.drawable.btn_bookmark_on);
                } else {
                    info.setIsBookmark(0);
                    imbBookmark.setBackgroundResource(R.drawable.btn_bookmark_off);
                }

                mAdapter.notifyDataSetChanged();
            }
        });

        return postView;
    }


    /**
     * フッタViewの構成作成
     */
    private View getReportView() {
        View reportView = getLayoutInflater().inflate(R.layout.post_detail_footer_item, null, false);
        ResizableImageView reportBtn = (ResizableImageView) reportView.findViewById(R.id.btnReport);
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PostDetailActivity.this, "通報テスト!", Toast.LENGTH_SHORT).show();
            }
        });
        return reportView;
    }

    private void putCommentInfos(ArrayList<ArticleInfo> infos) {
//        プロフィール画像
//        ニックネーム
//        日付
//        本文
        ArticleInfo a1 = new ArticleInfo();
        a1.setProfileImageURLString("https://rv.wkcdn.net/http://rigvedawiki.net/r1/pds/Anna_Frozen2.png");
        a1.setNickName("こおりヤの妹");
        a1.setCreatedDateInMillisString("/Date(1376841597000)/");
        a1.setContents("冬はこれに限るね！");

        infos.add(a1);

        ArticleInfo a2 = new ArticleInfo();
        a2.setProfileImageURLString("https://photos.example/profile/photo.jpg");
        a2.setNickName("雪だるま");
        a2.setCreatedDateInMillisString("/Date(1376851597000)/");
        a2.setContents("コメントって何文字まで書けるか試してみよう。あいうえお。なにぬねの。たちつてと。らりるれろ。はひふへほ。かきくけこ。まみむめも。やゆを。English, 한국어, 中国简体, 中國傳統, 記号☎≡∴♥️");

        infos.add(a2);

        ArticleInfo a3 = new ArticleInfo();
        a3.setProfileImageURLString("http://fimg2.pann.com/new/download.jsp?FileID=27477740");
        a3.setNickName("こおりヤ");
        a3.setCreatedDateInMillisString("/Date(1376861597000)/");
        a3.setContents("落書きはすこしもうれしくないわ");

        infos.add(a3);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Loads one page of comments, starting at index, on a worker thread. isUpdating blocks
     * onScroll from starting a second load and is cleared by setDetail or a failed load.
     */
    private void getDetail(int postId, int index) {
        isUpdating = true;
        final HashMap<String, String> params = new HashMap<>();
        params.put("post_id", postId + "");
        params.put("start_idx", index + "");
        // Page size is 5. onScroll passes the adapter's current count as the next start index, so
        // successive pages start at 0, 5, 10, and so on.
        params.put("record_cnt", "5"); // todo 決め打ち

        final Context context = PostDetailActivity.this;

        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = ConnectionManager.getAPIURL("api/display/message");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept", "application/json");

                    HttpURLConnection settedUrlConnection = ConnectionManager.setParams(urlConnection, params);

                    settedUrlConnection.connect();

                    int statusCode = settedUrlConnection.getResponseCode();

                    if (Integer.valueOf(statusCode) != 200) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    InputStream is = settedUrlConnection.getInputStream();

                    JSONObject responseJSON = ConnectionManager.getInputStreamToJSON(is);

                    // Same result check as the comment post: an empty result or a non-200
                    // result_code throws, which lands in the catch below.
                    JSONObject result = responseJSON.getJSONObject("result");
                    if (result.length() > 0) {
                        int result_code = result.getInt("result_code");
                        if (result_code == 200) {

                        } else {
                            String errMsg = result.getString("err");
                            throw new Exception(errMsg);
                        }
                    } else {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    final JSONArray commentList;
                    // A response without a "comment" array throws JSONException, which is handled
                    // like any other failure.
                    commentList = responseJSON.getJSONArray("comment");

                    // setDetail touches the adapter, so it is posted to the UI thread instead of
                    // running on this worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setDetail(commentList);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Clears the loading flag here because setDetail will not run after a failure,
                    // so later scrolling can retry.
                    isUpdating = false;
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });

        requestThread.start();
    }

    /**
     * Turns each JSON comment into an ArticleInfo and appends it to the list. It always ends by
     * clearing isUpdating.
     */
    private void setDetail(JSONArray articleList) {
        ArrayList<ArticleInfo> infos = new ArrayList<>();

        if (!articleList.isNull(0) || articleList.length() > 0) {
            try {
                // Rows are collected into a local list first; if any element throws JSONException,
                // the loop is abandoned and none of this page is added.
                for (int index = 0; index < articleList.length(); index++) {
                    JSONObject articleInfo = articleList.getJSONObject(index);

                    ArticleInfo info = new ArticleInfo();

                    // An empty image string falls back to a fixed default profile image URL.
                    String imgStr = articleInfo.getString("image_user");
                    if (imgStr != null && !imgStr.isEmpty()) {
                        info.setProfileImageURLString(imgStr);
                    } else {
                        info.setProfileImageURLString("http://cdn.s7.disneystore.com/is/image/DisneyShopping/1261000442037?$yetidetail$");
                    }

                    String contents = articleInfo.getString("text");
                    if (contents != null) {
                        info.setContents(contents);
                    }

                    String nickName = articleInfo.getString("nickname");
                    if (nickName != null) {
                        info.setNickName(nickName);
                    }

                    String date = articleInfo.getString("date");
                    if (date != null && !date.isEmpty()) {
                        try {
                            // Server dates in yyyy-MM-dd HH:mm:ss are converted to epoch
                            // milliseconds and wrapped as "/Date(ms)/", the same form the header
                            // passes to SNSDateUtils.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            info.setCreatedDateInMillisString("/Date(" + sdf.parse(date).getTime() + ")/");
                        } catch (ParseException e) {
                            // Text that cannot be parsed gets a fixed fallback timestamp in the
                            // same "/Date(ms)/" form.
                            info.setCreatedDateInMillisString("/Date(1406841597000)/");
                        }
                    }

                    infos.add(info);
                }

                // isFirst is already false after onCreate, so parsed rows are appended to the
                // adapter here.
                if (!isFirst) {
                    for (ArticleInfo info : infos) {
                        mAdapter.add(info);
                        mAdapter.notifyDataSetChanged();
                    }
                }

            } catch (JSONException e) {
                Log.e(null, "パースー中に予期せぬエラーが発生しました", e);
            }
        }
        isUpdating = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list gives no end position, so nothing is loaded.
        if (totalItemCount == 0) {
            return; //always return if list is empty.
        }

        // Prevents a second request while one page is still in flight, since onScroll fires
        // repeatedly during a fling.
        if (isUpdating) {
            return;
        }

        boolean lastScrollFinished = false;
        // totalItemCount includes the header view. With the header plus 5 comments, total is 6;
        // first visible 2 and visible count 4 gives 6, so the end is reached.
        if (totalItemCount != 0 && (totalItemCount == (firstVisibleItem + visibleItemCount))) {
            lastScrollFinished = true;
        }

        if (lastScrollFinished) {
            // The next page starts at the number of comments already loaded; with 5 loaded,
            // start_idx becomes 5.
            getDetail(postId, mAdapter.getCount());
        }
    }


    /**
     * Posts the bookmark change for a post on a worker thread. Failures are only reported in a
     * dialog; the caller has already updated the icon and flag.
     */
    private void postBookmarkInfo(int userId, int postId, int isBookmark, int articleType) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("user_id", userId + "");
        params.put("post_id", postId + "");
        params.put("article_type", articleType + "");
        // The status sent is the opposite of the current flag: 0 becomes "1" and any other value
        // becomes "0".
        params.put("status", (isBookmark == 0) ? "1" : "0");

        final Context context = this;

        Thread requestThread = new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {

                    URL url = ConnectionManager.getAPIURL("api/regist/bookmark");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept", "application/json");

                    HttpURLConnection settedUrlConnection = ConnectionManager.setParams(urlConnection, params);

                    settedUrlConnection.connect();

                    int statusCode = settedUrlConnection.getResponseCode();

                    // Same response handling as the other requests: a non-200 status, an empty
                    // result or a non-200 result_code all end in the catch block's error dialog.
                    if (Integer.valueOf(statusCode) != 200) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    InputStream is = settedUrlConnection.getInputStream();

                    JSONObject responseJSON = ConnectionManager.getInputStreamToJSON(is);

                    JSONObject result = responseJSON.getJSONObject("result");
                    if (result.length() > 0) {
                        int result_code = result.getInt("result_code");
                        if (result_code == 200) {

                        } else {
                            String errMsg = result.getString("err");
                            throw new Exception(errMsg);
                        }
                    } else {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });

        requestThread.start();
    }
}
