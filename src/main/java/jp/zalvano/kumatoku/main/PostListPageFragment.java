/*
 * Shows a paged timeline of posts in a pull-to-refresh list, loading twenty records at a time from
 * the api/timeline/list_sort endpoint. getData builds the request from the static area, sort and
 * refine settings and runs it on a new thread, then posts the JSON list to the main thread, where
 * setData turns each entry into a PostInfo. The first page (isFirst) builds the adapter through
 * setAdapter. Later pages are requested by onScroll when the end of the list is visible, and are
 * appended. isUpdating and isLast gate onScroll, and onStart copies values from the static detail
 * fields back into the tapped post after the detail screen returns.
 */
package jp.zalvano.kumatoku.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.fragment.ListPageFragment;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.common.util.SystemUtil;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostListPageFragment extends ListPageFragment implements AbsListView.OnScrollListener {
    /**
     * Root layout of the page. getObject, getData, setAdapter and listEmpty all look up child
     * views through it, so it must be assigned before any of them run.
     */
    public View view;
    private ArrayAdapter adapter;
    /**
     * True while a page request is in flight. onScroll returns early while it is set, so a scroll
     * cannot start a second request on top of a running one.
     */
    private boolean isUpdating;
    /**
     * Set once the server reports no more records, either by result code 209 or by an empty list.
     * onScroll then stops requesting pages until a pull-to-refresh resets it.
     */
    private boolean isLast = false;
    /**
     * While true, the offline check runs and the next response builds a new adapter instead of
     * appending. setData clears it once the first page is shown.
     */
    public boolean isFirst;
    /**
     * Zero-based page counter. onScroll multiplies it by the page size of 20 to get start_idx.
     */
    private int idxPage;
    private PullToRefreshListView pullToRefreshListView;
    public boolean mIsBookmarkOrHistory;
    public String strCategory;
    /**
     * The list handed to setAdapter for the first page; item clicks and onStart index into it.
     */
    private ArrayList<ArticleInfo> mArticleList;
    /**
     * Set by onItemClicked so that onStart patches a post only when returning from the detail
     * screen.
     */
    private boolean isFromDetail = false;
    /**
     * Read by onStart: the post whose id equals mPostIdDetail receives these bookmark, count,
     * application, remaining-coupon and rating values.
     */
    public static int changedArea, mPostIdDetail, mIsBookmarkDetail, mBookmarkCountDetail, mCommentCountDetail;
    public static int mIsAlreadyApplication, mIsRemainingCoupon;
    public static float mRatingCoupon;
    /**
     * Sent as coupon_type and order_id in every list request.
     */
    public static int mRefineId, mSortOrderId;
    /**
     * Sent as area_id; "all" is used until another value is assigned.
     */
    public static String mAreaId = "all";
    Context context = null;

    /**
     * Keeps the attaching context so the adapter factories can build MainPostAdapter with it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Uses the fragment's bookmark/history flag. setAdapter goes through createAdapterMain
     * instead, which takes the flag as an argument.
     */
    @Override
    protected BaseAdapter createAdapter(ArrayList<ArticleInfo> article_list) {
        return new MainPostAdapter(context, 0, article_list, mIsBookmarkOrHistory, view);
    }

    @Override
    protected ArrayAdapter createAdapterMain(ArrayList<ArticleInfo> article_list, boolean b) {
        return new MainPostAdapter(context, 0, article_list, b, view);
    }

    /**
     * Marks the return path for onStart, then hands the post to MainActivity to show its detail
     * screen.
     */
    @Override
    protected void onItemClicked(ArticleInfo articleInfo) {
        isFromDetail = true;
        ((MainActivity) getActivity()).transitionDetailFragment(articleInfo);
    }

    @Override
    protected void setTestData(ArrayList<ArticleInfo> article_list) {

    }
    /**
     * Only records the page as loaded; no request is started here.
     */
    @Override
    public void loadPageIfNeeded() {
        mIsLoadedPage = true;
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Looks up the pull-to-refresh list and registers this fragment as its scroll listener.
     * setAdapter dereferences pullToRefreshListView, so this must run after view is set and before
     * the first page arrives.
     */
    public void getObject() {
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        pullToRefreshListView.setOnScrollListener(this);
    }

    /**
     * Requests up to 20 posts starting at startIdx for the given category. The request runs on a
     * new thread: a success posts setData to the main looper, code 209 marks the end of data, and
     * anything else goes to the catch block. isUpdating is set at entry and cleared by the path
     * that ends the request.
     */
    public void getData(final int startIdx, final String category) {
        Log.d("sort", "getData(" + startIdx + ", " + category + ")");
        isUpdating = true;
        // Captured for the retry listener below, which re-runs the same request with the same
        // start index and category.
        final View tempView = view;
        // The connectivity check runs only for the first page. When offline, the error layout and
        // a retry button replace the loading text and no request is made.
        if (isFirst) {
            idxPage = 0;
            if (!NetworkUtil.isConnected(getActivity())) {
                tempView.findViewById(R.id.txvEmpty).setVisibility(View.GONE);
                tempView.findViewById(R.id.txvLoading).setVisibility(View.GONE);
                tempView.findViewById(R.id.layoutNetworkError).setVisibility(View.VISIBLE);
                tempView.findViewById(R.id.btnErrorNetwork).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tempView.findViewById(R.id.txvEmpty).setVisibility(View.GONE);
                        tempView.findViewById(R.id.txvLoading).setVisibility(View.VISIBLE);
                        tempView.findViewById(R.id.layoutNetworkError).setVisibility(View.GONE);
                        getData(startIdx, category);
                        Log.e("TAG", "getData : NetworkUtil");
                    }
                });
                isUpdating = false;
                return;
            }
        }

        // Category "0" is sent as an empty string; any other value is sent unchanged, so "3" stays
        // "3".
        final String strCategory;
        if (category.equals("0"))
            strCategory = "";
        else
            strCategory = category;
        final Context context = getContext();
        final UserInfo userInfo = FuncManager.getUserInfo(context);
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("area_id", mAreaId);
        params.put("user_id", userInfo.getUserId() + "");
        params.put("category", strCategory);
        params.put("order_id", mSortOrderId + "");
        params.put("start_idx", startIdx + "");
        // Page size. It must match onScroll's idxPage * 20, so that page 2 asks for start_idx 40.
        params.put("record_cnt", "20");
        params.put("coupon_type", mRefineId + "");
        params.put("version_no", SystemUtil.getVersionName(getActivity()));
        params.put("appli_management_id", userInfo.getArea() + "");
        Log.d("category:", strCategory);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) ConnectionManager
                            .getAPIURL("api/timeline/list_sort")
                            .openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");
                    // setParams returns the connection to use, so the reassigned conn is the one
                    // that is connected and read.
                    conn = ConnectionManager.setParams(conn, params);
                    conn.connect();

                    // Any HTTP status other than 200 becomes an exception handled by the catch
                    // block below.
                    if (conn.getResponseCode() != 200) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    final JSONObject jsonObject = ConnectionManager.getInputStreamToJSON(conn.getInputStream());
                    final JSONObject result = jsonObject.getJSONObject("result");

                    if (result.length() <= 0) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    final int result_code = result.getInt("result_code");
                    // With code 200 and a list, parsing is posted to the main thread because
                    // setData touches views and the adapter.
                    if (result_code == 200) {
                        if (!jsonObject.isNull("list")) {
                            final JSONArray listTimeLIne = jsonObject.getJSONArray("list");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    setData(listTimeLIne, userInfo.getUserId());
                                }
                            });
                        }

                    } else if (result_code == 209) {
                        // Code 209 is treated as the end of data. The first page shows the empty
                        // text, and isLast stops onScroll from asking for more.
                        if (isFirst) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    view.findViewById(R.id.txvEmpty).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.txvLoading).setVisibility(View.GONE);
                                    view.findViewById(R.id.layoutNetworkError).setVisibility(View.GONE);
                                }
                            });
                        }
                        isUpdating = false;
                        isLast = true;
                    } else {
                        final String msg = result.getString("err");
                        throw new Exception(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a non-200 HTTP status, an empty result object or a
                    // server "err" message, is shown in an error dialog. The next scroll asks for
                    // the same page again.
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                    // On a later page the counter steps back. For example, a failed idxPage 3
                    // (start_idx 60) returns to 2, so the next scroll increments it and asks for
                    // 60 again. The first page leaves idxPage at 0.
                    if (!isFirst) idxPage--;
                    isUpdating = false;
                } finally {
                    // Runs on every path, including after a thrown exception.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread. It converts each JSON entry into a PostInfo, then either builds the
     * adapter for the first page or appends to the existing adapter. org.json's getString throws
     * JSONException for an absent key, so a single missing field ends the loop and no post from
     * that page is shown. isUpdating is still cleared at the end.
     */
    private void setData(final JSONArray listTimeLine, final int userId) {
        // A null first element or an empty array is handled like the 209 response: empty text on
        // the first page and no further loading.
        if (listTimeLine.isNull(0) || listTimeLine.length() == 0) {
            if (isFirst) {
                view.findViewById(R.id.txvEmpty).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txvLoading).setVisibility(View.GONE);
                view.findViewById(R.id.layoutNetworkError).setVisibility(View.GONE);
            }
            isUpdating = false;
            isLast = true;
            return;
        }
        final ArrayList<ArticleInfo> mItemList = new ArrayList<>();
        try {
            for (int i = 0; i < listTimeLine.length(); i++) {
                final JSONObject articleInfo = listTimeLine.getJSONObject(i);
                final PostInfo article = new PostInfo();
                article.setUserId(userId);
                String str = "";
                str = articleInfo.getString("category");
                if (str != null && !str.isEmpty()) {
                    // Numeric fields arrive as strings and are parsed only when non-empty. A
                    // non-numeric value throws NumberFormatException, which is caught by the
                    // generic handler at the end.
                    article.setMainCategory(Integer.parseInt(str));
                }
                str = articleInfo.getString("nickname");
                if (str != null && !str.isEmpty()) {
                    article.setNickName(str);
                }
                // A yyyy-MM-dd HH:mm:ss date is parsed in the device's default time zone and
                // stored as "/Date(<milliseconds>)/", so a time of 1000 ms becomes "/Date(1000)/".
                // An unparsable date gets the fixed fallback instead of failing the post.
                str = articleInfo.getString("date");
                if (str != null && !str.isEmpty()) {
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = simpleDateFormat.parse(str);
                        article.setCreatedDateInMillisString("/Date(" + date.getTime() + ")/");
                    } catch (ParseException e) {
                        article.setCreatedDateInMillisString("/Date(1406841597000)/");
                    }
                }
                str = articleInfo.getString("post_id");
                if (str != null && !str.isEmpty()) {
                    article.setPostId(Integer.parseInt(str));
                }
                str = articleInfo.getString("text");
                if (str != null) {
                    article.setContents(str);
                }
                // org.json returns the text "null" for a JSON null, so that text is treated like
                // an empty value and the profile URL becomes empty.
                str = articleInfo.getString("image_user");
                if (str == null || str.isEmpty() || str.equals("null"))
                    article.setProfileImageURLString("");
                else
                    article.setProfileImageURLString(str);

                ArrayList<String> urlList = new ArrayList<>();

                // The image field is first read as a string. Only when that text is non-empty is
                // it read again as an array, and each non-empty element becomes a URL.
                if (!articleInfo.getString("image").isEmpty()) {
                    JSONArray jsonArray = articleInfo.getJSONArray("image");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        str = jsonArray.get(j).toString();
                        if (str != null && !str.isEmpty()) {
                            urlList.add(str);
                        }
                    }
                }
                article.setContentImageURLStringList(urlList);

                // Counts default to 0 when the field is empty.
                str = articleInfo.getString("bookmark_cnt");
                if (str != null && !str.isEmpty()) {
                    article.setCountBookmark(Integer.parseInt(str));
                } else {
                    article.setCountBookmark(0);
                }
                str = articleInfo.getString("comment_cnt");
                if (str != null && !str.isEmpty()) {
                    article.setCountComment(Integer.parseInt(str));
                } else {
                    article.setCountComment(0);
                }
                // Coordinates are set only when both are non-empty, so a post never gets one
                // without the other.
                String latitude = articleInfo.getString("location_latitude");
                String longitude = articleInfo.getString("location_longitude");
                if (latitude != null && longitude != null && !latitude.isEmpty() && !longitude.isEmpty()) {
                    article.setLatitude(Double.valueOf(latitude));
                    article.setLongitude(Double.valueOf(longitude));
                }
                str = articleInfo.getString("advertise");
                if (str != null && !str.isEmpty()) {
                    article.setAdvertise(Integer.parseInt(str));
                }
                str = articleInfo.getString("bookmark_status");
                if (str != null && !str.isEmpty()) {
                    article.setIsBookmark(Integer.parseInt(str));
                }
                // The coupon period uses the same conversion and the same fallback as the post
                // date.
                str = articleInfo.getString("coupon_period");
                if (str != null && !str.isEmpty()) {
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = simpleDateFormat.parse(str);
                        article.setPeriodDate("/Date(" + date.getTime() + ")/");
                    } catch (ParseException e) {
                        article.setPeriodDate("/Date(1406841597000)/");
                    }
                }
                str = articleInfo.getString("article_type");
                if (str != null && !str.isEmpty()) {
                    article.setArticleType(Integer.parseInt(str));
                }
                str = articleInfo.getString("delete_flag");
                if (str != null && !str.isEmpty()) {
                    article.setDeleteFlag(Integer.parseInt(str));
                }
                str = articleInfo.getString("expiration");
                if (str != null && !str.isEmpty()) {
                    article.setExpiration(Integer.parseInt(str));
                }
                str = articleInfo.getString("goods_name");
                if (str != null) {
                    article.setGoodsName(str);
                }
                str = articleInfo.getString("regular_price");
                if (str != null) {
                    article.setRegularPrice(str);
                }
                str = articleInfo.getString("price_regular_unit");
                if (str != null) {
                    article.setRegularPriceUnit(str);
                }
                str = articleInfo.getString("coupon_price");
                if (str != null) {
                    article.setCouponPrice(str);
                }
                str = articleInfo.getString("price_coupon_unit");
                if (str != null) {
                    article.setCouponPriceUnit(str);
                }
                str = articleInfo.getString("application_catchcopy");
                if (str != null) {
                    article.setApplicationCatchCopy(str);
                }
                str = articleInfo.getString("application_contents");
                if (str != null) {
                    article.setApplicationContents(str);
                }
                str = articleInfo.getString("is_already_appli");
                if (str != null && !str.isEmpty()) {
                    article.setIsAlreadyApplication(Integer.parseInt(str));
                }
                str = articleInfo.getString("in_door_view_url");
                if (str != null) {
                    article.setIndoorViewUrl(str);
                }
                str = articleInfo.getString("is_remaining_coupon");
                if (str != null && !str.isEmpty()) {
                    article.setIsRemainingCoupon(Integer.parseInt(str));
                }
                // An empty rating is stored as 0.
                str = articleInfo.getString("rating_coupon");
                if (str != null && !str.isEmpty()) {
                    article.setRatingCoupon(Float.parseFloat(str));
                } else {
                    article.setRatingCoupon(0);
                }
                // district_name is optional. A JSON null leaves the area name unset, while an
                // empty string sets it to empty.
                if (!articleInfo.isNull("district_name")) {
                    str = articleInfo.getString("district_name");
                    if (str != null && !str.isEmpty())
                        article.setAreaName(str);
                    else
                        article.setAreaName("");
                }
                mItemList.add(article);
            }

            // The first page builds a new adapter around this list. Later pages add each post to
            // the existing adapter in server order.
            if (isFirst) {
                setAdapter(mItemList);
                isFirst = false;
            } else {
                for (ArticleInfo articleInfo : mItemList) {
                    adapter.add(articleInfo);
                }
            }
        } catch (JSONException e) {
            // Parse failures are only logged; posts built before the failure are not shown.
            Log.e(null, "パースー中に予期せぬエラーが発生しました", e);
        } catch (Exception e) {
            Log.e("Err", e.getMessage());
        }
        // Reached after success and after either catch, so onScroll is unblocked in all three
        // cases.
        isUpdating = false;
    }

    /**
     * Installs the adapter, the item click handler and the pull-to-refresh handler, then hides the
     * loading, empty and error views.
     */
    private void setAdapter(final ArrayList<ArticleInfo> mItemList) {
        adapter = createAdapterMain(mItemList, mIsBookmarkOrHistory);
        pullToRefreshListView.setAdapter(adapter);
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions are shifted by one relative to mItemList, so position i above 0 maps
                // to element i - 1. Positions 0 and 1 both map to the first post.
                if (i > 0)
                    i -= 1;
                // Keeps the clicked list so that onStart can patch the post when the detail screen
                // returns.
                mArticleList = mItemList;
                onItemClicked(mArticleList.get(i));
            }
        });
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The reload starts 3000 ms after the pull and is skipped if the fragment has no
                // activity by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            Log.i(TAG, "Destroyed activity");
                            return;
                        }

                        if (pullToRefreshListView != null) {
                            // Resetting isFirst and isLast and clearing the adapter makes the next
                            // response rebuild the list from start index 0. The category comes
                            // from the strCategory field.
                            isFirst = true;
                            isLast = false;
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                            getData(0, strCategory);
                            Log.e("TAG", "getData : pullToRefreshListView");
                            // The refresh indicator closes as soon as the request is started, not
                            // when its data arrives.
                            pullToRefreshListView.onRefreshComplete();
                        }
                    }
                }, 3000);
            }
        });
        view.findViewById(R.id.txvLoading).setVisibility(View.GONE);
        view.findViewById(R.id.txvEmpty).setVisibility(View.GONE);
        view.findViewById(R.id.layoutNetworkError).setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    /**
     * Loads the next page when the last item is visible. With firstItem 15, 5 visible and 20
     * total, idxPage goes from 0 to 1 and getData asks for start_idx 20. An empty list, a running
     * request and isLast all return early.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0) {
            return;
        }
        if (isUpdating) {
            return;
        }
        if (isLast) {
            return;
        }
        if (totalItemCount != 0 && totalItemCount == firstItem + visibleItemCount) {
            // Set before the request so that further scroll callbacks return early until setData,
            // an end-of-data response or a failure clears it.
            isUpdating = true;
            isLast = false;
            idxPage++;
            getData(idxPage * 20, strCategory);
            Log.d("sort", idxPage + "Page");
        }
    }

    /**
     * After a return from the detail screen, this finds the first post in mArticleList whose id
     * equals mPostIdDetail and copies the static detail values into it. In bookmark or history
     * mode, a post whose bookmark was removed (mIsBookmarkDetail 0) is dropped, and listEmpty runs
     * when nothing remains. Only the first match is updated; with no match nothing changes.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (isFromDetail) {
            isFromDetail = false;
            PostInfo article;
            for (int i = 0; i < mArticleList.size(); i++) {
                article = (PostInfo) mArticleList.get(i);
                if (mPostIdDetail == article.getPostId()) {
                    article.setIsBookmark(mIsBookmarkDetail);
                    article.setCountBookmark(mBookmarkCountDetail);
                    article.setCountComment(mCommentCountDetail);
                    article.setIsAlreadyApplication(mIsAlreadyApplication);
                    article.setRatingCoupon(mRatingCoupon);
                    article.setIsRemainingCoupon(mIsRemainingCoupon);
                    mArticleList.set(i, article);

                    if (mIsBookmarkOrHistory == true && mIsBookmarkDetail == 0) {
                        mArticleList.remove(i);

                        if (mArticleList.size() < 1) {
                            listEmpty();
                        }
                    }

                    // Redraws the list after the update or removal.
                    adapter.notifyDataSetChanged();

                    return;
                }
            }
        }
    }

    /**
     * Hides the list itself along with the loading and error views, and shows the empty text.
     * onStart calls it when the last post leaves a bookmark or history list.
     */
    public void listEmpty() {
        view.findViewById(R.id.listView).setVisibility(View.GONE);
        view.findViewById(R.id.txvLoading).setVisibility(View.GONE);
        view.findViewById(R.id.txvEmpty).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layoutNetworkError).setVisibility(View.GONE);
    }
}
