/*
 * Shows a paged, pull-to-refresh list of questions for one category, loaded from the
 * "api/display/qa" endpoint. getData sends a POST on a background thread with a start index and a
 * page size of 20. On success it posts the returned array to the view, where setData turns each
 * entry into a QnaInfo and either builds the adapter (first page) or appends to it. onScroll asks
 * for the next page when the last row is visible, while isUpdating, isLast and idxPage keep
 * requests one at a time and stop them after a 209 status. Pull-to-refresh resets these flags and
 * reloads from index 0, and onStart patches a row's comment count after returning from the detail
 * screen.
 */
package jp.zalvano.kumatoku.qna;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ArticleInfo;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.fragment.ListPageFragment;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.main.MainPostAdapter;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.qna.activity.QnaActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QNAListPageFragment extends ListPageFragment implements AbsListView.OnScrollListener {
    public static final String TAG = QNAListPageFragment.class.getSimpleName();

    /**
     * Set by getObject; setAdapter and the refresh handler use it, so getObject must run before
     * the first page arrives.
     */
    private PullToRefreshListView list;

    /**
     * Root view of the page, assigned outside this class and used for every lookup and as the
     * target of view.post, so it must be set before getObject or getData is called.
     */
    public View view;

    /**
     * Created only in setAdapter when the first page arrives; later pages call add on it, and
     * pull-to-refresh clears it.
     */
    private ArrayAdapter mAdapter;

    /**
     * Category sent by onScroll and by pull-to-refresh; the first getData call takes its category
     * as an argument instead.
     */
    public String strCategory;

    /**
     * Must be true for the first load: getData then resets idxPage and checks the network, and
     * setData builds the adapter instead of adding to mAdapter, which is still null before that.
     * setData sets it false after the first page, and pull-to-refresh sets it true again.
     */
    public boolean isFirst;

    /**
     * Zero-based page number; the start index sent is idxPage * 20, matching record_cnt, so page 2
     * starts at index 40.
     */
    private int idxPage;

    /**
     * Set when the server answers 209 (no data), which stops onScroll from asking again; only
     * pull-to-refresh clears it.
     */
    private boolean isLast = false;

    /**
     * Keeps onScroll from starting another request while one is pending. It is cleared after
     * setData, on a 209, when a request fails, or when the offline check returns early.
     */
    private boolean isUpdating;

    public static boolean isFromPost = false;

    public static int fromPostCategory;

    /**
     * Set when a row is opened so that onStart, on return, updates that row's comment count once.
     */
    private boolean isFromDetail = false;

    // 質問詳細からの遷移
    public static int mQnaIdDetail;
    public static int mCommentCountDetail;

    /**
     * Empty until the first item click, when it is pointed at the adapter's list; onStart searches
     * it for the question coming back from the detail screen.
     */
    ArrayList<ArticleInfo> mArticleList = new ArrayList<ArticleInfo>();

    @Override
    public void onBackPressed() {
        Log.d("QNAListPageFragment","onBackPressed");
        isSkipedBack = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("QNAListPageFragment", "onResume");
    }

    @Override
    protected void setTestData(ArrayList<ArticleInfo> itemList) {
    }

    @Override
    public void loadPageIfNeeded() {
        mIsLoadedPage = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Finds the pull-to-refresh list inside view and registers this fragment for its scroll
     * callbacks; view must already be set.
     */
    public void getObject() {
        list = (PullToRefreshListView) view.findViewById(R.id.listView);
        list.setOnScrollListener(this);
    }

	/* ================================== function ================================== */

    /**
     * 質問の一覧を取得します
     */
    public void getData(final int startIdx, final String category) {
        // Set before the network check so onScroll cannot start a second request meanwhile; each
        // early exit below clears it again.
        isUpdating = true;
        // Only the first page checks connectivity; when offline the error layout is shown and its
        // button retries with the same arguments.
        if (isFirst) {
            idxPage = 0;
            if (!NetworkUtil.isConnected(getActivity())) {
                view.findViewById(R.id.txvEmpty).setVisibility(View.GONE);
                view.findViewById(R.id.txvLoading).setVisibility(View.GONE);
                view.findViewById(R.id.layoutNetworkError).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btnErrorNetwork).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getData(startIdx, category);
                    }
                });
                isUpdating = false;
                return;
            }
        }
        // パラメータを設定
        final HashMap<String, String> params = new HashMap<String, String>();
        // start_idx and record_cnt page through the results 20 at a time; search_key is sent
        // empty.
        params.put("category", category);
        params.put("search_key", "");
        params.put("start_idx", startIdx + "");
        params.put("record_cnt", "20");
        // The request runs on a new thread because HttpURLConnection blocks; results reach the UI
        // only through view.post.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // URLを設定します
                    conn = (HttpURLConnection) ConnectionManager.getAPIURL("api/display/qa")
                            .openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");
                    // setParams returns the connection to use from here on, so conn is reassigned.
                    conn = ConnectionManager.setParams(conn, params);
                    // 接続開始
                    conn.connect();
                    // 結果を受け取ります
                    // ステータスを確認します
                    // 規定に達していない場合、エラーにします
                    if (Integer.valueOf(conn.getResponseCode()) == 200) {
                        // ステータスが200の場合
                        JSONObject json = ConnectionManager.getInputStreamToJSON(conn
                                .getInputStream());
                        // APIステータスを受け取ります
                        JSONObject jsonStatus = json.getJSONObject("result");
                        // An empty "result" object counts as a connection failure; otherwise
                        // result_code selects among 200 (rows in "qnadata"), 209 (no more rows)
                        // and any other code, whose "err" text becomes the dialog message.
                        if (jsonStatus.length() > 0) {
                            int status = jsonStatus.getInt("result_code");
                            if (status == 200) {
                                if (!json.isNull("qnadata")) {
                                    final JSONArray listQna = json.getJSONArray("qnadata");
                                    // Posted to the page's view: after the user has left the
                                    // screen it is detached, and the rows are dropped.
                                    view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // リストのアイテムをセットします
                                            setData(listQna);
                                        }
                                    });
                                } else {
                                    throw new Exception(getString(R.string.err_msg__api_connection_failed));
                                }
                            } else if (status == 209) {
                                // データが存在しませんでした
                                if (isFirst) {
                                    view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            view.findViewById(R.id.txvEmpty).setVisibility(View.VISIBLE);
                                            view.findViewById(R.id.txvLoading).setVisibility(View.GONE);
                                            view.findViewById(R.id.layoutNetworkError).setVisibility(View.GONE);
                                        }
                                    });
                                }
                                // Cleared here directly because no setData follows; isLast stops
                                // further scroll requests until a refresh.
                                isUpdating = false;
                                isLast = true;
                            } else {
                                // エラーメッセージを受け取ります
                                String error = jsonStatus.getString("err");
                                throw new Exception(error);
                            }
                        } else {
                            throw new Exception(
                                    getString(R.string.err_msg__api_connection_failed));
                        }
                    } else {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }
                } catch (Exception e) {
                    // Every failure path ends here, including HTTP codes other than 200 and JSON
                    // errors, and the exception message is shown in an error dialog.
                    e.printStackTrace();
                    // The page asked for was not received, so onScroll may ask for it again.
                    idxPage--;
                    isUpdating = false;
                    // ダイアログに出すメッセージを設定します
                    CustomAlertDialog.errorDialog(getContext(),
                            getString(R.string.err_title__common), e.getMessage());
                } finally {
                    // Disconnecting in finally releases the connection on success and on every
                    // thrown path.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        // 実行
        thread.start();
    }

    /**
     * 取得したJSONからデータをセットします
     */
    private void setData(JSONArray docs) {
        // 取得データがないかを確認します
        if (docs.isNull(0)) {
            // docs.isNull(0) is true for an empty array as well as for a null first entry; the
            // empty message is shown only while nothing is listed yet.
            if (isFirst) {
                view.findViewById(R.id.txvEmpty).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txvLoading).setVisibility(View.GONE);
                view.findViewById(R.id.layoutNetworkError).setVisibility(View.GONE);
            }
            isUpdating = false;
            return;
        }
        // Rows for this page are collected first; a JSONException, such as a missing key for
        // getString, abandons the whole page and is only logged.
        final ArrayList<ArticleInfo> mItemList = new ArrayList<ArticleInfo>();
        try {
            // リストのアイテムを取り出します
            for (int i = 0; i < docs.length(); i++) {
                JSONObject qna = docs.getJSONObject(i);
                QnaInfo item = new QnaInfo();
                String category;
                String nickName;
                String date;
                String text;
                String imageUser;
                String urgent;
                String countComment;
                String age;
                String gender;
                // カテゴリ
                category = qna.getString("category");
                if (category != null && !category.isEmpty()) {
                    // Numeric fields go through Integer.parseInt; an empty string leaves the
                    // QnaInfo default in place.
                    item.setQnaCategory(Integer.parseInt(category));
                }
                // ニックネーム
                nickName = qna.getString("nickname");
                if (nickName != null && !nickName.isEmpty()) {
                    item.setNickName(nickName);
                }
                // 作成日
                date = qna.getString("date");
                if (date != null && !date.isEmpty()) {
                    String strDateInMillis;
                    try {
                        // The text is parsed in the device's default time zone and stored as
                        // "/Date(millis)/", the form the adapter later hands to SNSDateUtils.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dateTime = sdf.parse(date);
                        long milliseconds = dateTime.getTime();
                        strDateInMillis = "/Date(" + milliseconds + ")" + "/";
                    } catch (ParseException e) {
                        // 解析に失敗した場合は固定の日時を設定します
                        strDateInMillis = "/Date(" + "1406841597000" + ")" + "/";
                    }
                    item.setCreatedDateInMillisString(strDateInMillis);
                }
                // 本文
                text = qna.getString("text");
                if (text != null && !text.isEmpty()) {
                    item.setContents(text);
                }
                // プロフィール写真
                imageUser = qna.getString("image_user");
                if (imageUser == null || imageUser.isEmpty() || imageUser.equals("null")) { // jsonから取ってくるとnullが"null"という文字列になっている
                    // An empty URL makes QnaAdapter load the default icon instead.
                    item.setProfileImageURLString("");
                } else {
                    item.setProfileImageURLString(imageUser);
                }
                // 緊急度合い
                urgent = qna.getString("urgent");
                if (urgent != null && !urgent.isEmpty()) {
                    item.setUrgencyStatus(Integer.parseInt(urgent));
                }
                // コメント件数
                countComment = qna.getString("comment_cnt");
                if (countComment != null && !countComment.isEmpty()) {
                    item.setCountComment(Integer.parseInt(countComment));
                } else {
                    // A missing count is stored as 0 so the row shows a number.
                    item.setCountComment(0);
                }
                // Q&AID
                String tmpQandAId = qna.getString("qanda_id");
                if (tmpQandAId != null && !tmpQandAId.isEmpty()) {
                    item.setQandAId(Integer.parseInt(tmpQandAId));
                }
                // 年齢
                age = qna.getString("age");
                // A JSON null arrives as the text "null", as for image_user.
                if (age != null && !age.isEmpty() && !age.equals("null")) {
                    item.setAge(Integer.parseInt(age));
                }
                // 性別
                gender = qna.getString("gender");
                if (gender != null && !gender.isEmpty() && !gender.equals("null")) {
                    item.setGender(Integer.parseInt(gender));
                }
                // リストの1件に追加します
                mItemList.add(item);
            }
            // The first page replaces the adapter; later pages append to the existing one, so rows
            // accumulate in load order.
            if (isFirst) {
                setAdapter(mItemList);
                isFirst = false;
            } else {
                for (ArticleInfo item : mItemList) {
                    // リストが既に表示されている場合は、アイテムを追加し、更新します
                    mAdapter.add(item);
                    mAdapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            Log.e(null, "パースー中に予期せぬエラーが発生しました", e);
        }
        // Reached after success and after a JSONException alike, so paging can resume either way.
        isUpdating = false;
    }

    /**
     * アダプタをセットします
     */
    private void setAdapter(final ArrayList<ArticleInfo> mItemList) {
        // createAdapter returns a QnaAdapter, which is an ArrayAdapter, so the cast holds;
        // ArrayAdapter keeps the passed list as its backing list, so later add and clear calls
        // change this same list.
        mAdapter = (ArrayAdapter) createAdapter(mItemList);
        list.setAdapter(mAdapter);
        // アイテムが押された場合
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // ヘッダーを表示する場合は、1を引きます
                int idx = position > 0 ? position - 1 : position;
                // mItemList is the adapter's backing list, so after more pages load it still holds
                // every row; keeping it in mArticleList lets onStart update comment counts.
                mArticleList = mItemList;
                onItemClicked(mArticleList.get(idx));
            }
        });
        // プルダウン更新ができるようにします
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The reload starts 3000 ms after the pull, on a Handler for the calling thread's
                // looper; the activity check skips it if the fragment was detached in the
                // meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            Log.i(TAG, "Destroyed activity");
                            return;
                        }
                        if (list != null) {
                            // isFirst makes getData reset idxPage to 0 and makes the next setData
                            // build a fresh adapter and listeners; clearing first also empties the
                            // shared list.
                            isFirst = true;
                            isLast = false;
                            mAdapter.clear();
                            mAdapter.notifyDataSetChanged();
                            getData(0, strCategory);
                            // Called right after getData starts its thread, so the refresh
                            // indicator closes before the new rows arrive.
                            list.onRefreshComplete();
                        }
                    }
                }, 3000);
            }
        });
        // The list now has rows, so every placeholder layout is hidden.
        view.findViewById(R.id.txvLoading).setVisibility(View.GONE);
        view.findViewById(R.id.txvEmpty).setVisibility(View.GONE);
        view.findViewById(R.id.layoutNetworkError).setVisibility(View.GONE);
    }

    /**
     * Loads the next page once the last row is visible: with firstVisibleItem 15 and
     * visibleItemCount 5 out of 20 rows, idxPage goes from 0 to 1 and getData asks for start_idx
     * 20.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // 0件は処理しない
        if (totalItemCount == 0) return;
        // データ更新中は処理しません
        if (isUpdating) return;
        // 最後のページにいる場合は、処理しません
        if (isLast) return;
        // まだすべてのアイテムを表示していない場合は、処理しません
        if (totalItemCount == 0 || totalItemCount != firstVisibleItem + visibleItemCount) return;
        // データを取得します
        isUpdating = true;
        isLast = false;
        idxPage++;
        getData(idxPage * 20, strCategory);
    }

    @Override
    protected BaseAdapter createAdapter(ArrayList<ArticleInfo> itemList) {
        // QnaAdapter inflates its own row layout, so the resource argument of 0 is not used for
        // rows.
        return new QnaAdapter(getActivity(), 0, itemList);
    }

    @Override
    protected ArrayAdapter createAdapterMain(ArrayList<ArticleInfo> mItemList, boolean arg1) {
        // メインのときはこのアダプタ
        return new MainPostAdapter(getActivity(), 0, mItemList, arg1, view);
    }

    /**
     * The host activity must be a QnaActivity, as the cast requires; isFromDetail lets onStart
     * refresh the count on return.
     */
    @Override
    protected void onItemClicked(ArticleInfo item) {
        // 質問詳細画面に遷移
        isFromDetail = true;
        ((QnaActivity) getActivity()).transitionDetailActivity(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isFromDetail)
            return;
        // Runs once per return: the flag is cleared first, then the first row whose id equals
        // mQnaIdDetail takes mCommentCountDetail and the loop stops. The cast to QnaInfo holds
        // because setData adds only QnaInfo items.
        isFromDetail = false;
        // 質問詳細からもどってきたとき、リストのコメント数を更新する。
        for (int i = 0; i < mArticleList.size(); i++) {
            QnaInfo item = (QnaInfo)mArticleList.get(i);
            if (mQnaIdDetail == item.getQandAId()) {
                item.setCountComment(mCommentCountDetail);
                mArticleList.set(i, item);
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
