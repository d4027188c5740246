/*
 * Exercises keyword search and the map search screen through real activities against the store
 * behind api. Result rows are read through ids, which first idles the main looper so that posted
 * adapter updates are visible. Some tests read or set static fields of PostListPageFragment (sort
 * order, refine id) that the search screens also use. One test inserts articles into the store's
 * map under its lock and removes them in finally, so other tests see the original data.
 */
package jp.zalvano.kumatoku.couponSearch;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.PostListPageFragment;
import jp.zalvano.kumatoku.main.activity.GoodValueDetailActivity;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Keyword search (J10) and the map search up to where Google Play services is needed (J11). */
public class CouponSearchTest extends AppTestCase {

    @Test
    public void keywordSearchListsTheMatchingCouponsOfTheChosenType() throws Exception {
        signedInUser();
        CouponSearchActivity search = launch(CouponSearchActivity.class);
        ((EditText) search.findViewById(R.id.edtFreeWord)).setText("珈琲");
        ((ListView) search.findViewById(R.id.listRefine)).performItemClick(null, 1, 1);
        // The refine row at position 1 was clicked before searching, so the results are limited to
        // that coupon type.
        search.onSearch(null);
        SearchResultsActivity results = next();
        ListView list = results.findViewById(R.id.listViewSearchResult);
        // Only post 2 matches both the word and the chosen type. waitUntil retries because the
        // results load in the background.
        waitUntil("the premium coupon of 珈琲ほたる", () -> Arrays.asList(2).equals(ids(list)));

        list.performItemClick(null, 0, 0);
        // The started intent is read from the application's record of started activities and must
        // carry post 2 as its PostInfo extra.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GoodValueDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, ((PostInfo) detail.getSerializableExtra("PostInfo")).getPostId());
    }

    @Test
    public void searchNeedsAWordShowsNoCouponAndSortsAsTheSpinnerShows() throws Exception {
        signedInUser();
        CouponSearchActivity search = launch(CouponSearchActivity.class);
        // An empty word stops at an alert, so nothing is started.
        search.onSearch(null);
        assertEquals("検索ワードを入力してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // No coupon matches this word, so the empty view is shown and the list is hidden.
        SearchResultsActivity none = results("該当なしのことば");
        waitUntil("the no-coupon view", () -> none.findViewById(R.id.areaNoCoupon).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.listViewSearchResult).getVisibility());
        // another sort after nothing was found searches again and finds nothing again
        none.findViewById(R.id.areaNoCoupon).setVisibility(View.GONE);
        ((Spinner) none.findViewById(R.id.spnSortOrder)).setSelection(1);
        // Because the view was hidden first, it can only become visible again if the new sort ran
        // another search that also found nothing.
        waitUntil("the no-coupon view again", () -> none.findViewById(R.id.areaNoCoupon).getVisibility() == View.VISIBLE);

        // the timeline's order (most bookmarked) is what the spinner shows and what is asked for
        PostListPageFragment.mSortOrderId = 1;
        SearchResultsActivity sorted = results("珈琲");
        ListView list = sorted.findViewById(R.id.listViewSearchResult);
        Spinner spinner = sorted.findViewById(R.id.spnSortOrder);
        assertEquals(1, spinner.getSelectedItemPosition());
        // With the static order set to 1 before launch, the spinner starts at position 1 and post
        // 2 comes before 8. Selecting 0 must re-fetch, reversing them to 8 then 2.
        waitUntil("most bookmarked first", () -> Arrays.asList(2, 8).equals(ids(list)));
        spinner.setSelection(0);
        waitUntil("newest first", () -> Arrays.asList(8, 2).equals(ids(list)));
    }

    @Test
    public void mapSearchFromTheDrawerOffersTheCouponTypesUntilTheMapIsNeeded() throws Exception {
        signedInUser();
        // MainActivity is built with a controller so it can be paused and stopped while the map
        // screen is on top, then restarted to read its drawer.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView conditions = main.get().findViewById(R.id.listFindFromConditionDrawer);
        // Drawer position 4 opens the map search, which receives refine 0.
        conditions.performItemClick(null, 4, 4);
        SearchResultLocationMapActivity map = next();
        main.pause().stop();
        assertEquals(0, map.getIntent().getIntExtra("refine", -1));
        // Without Google Play services the map area shows only an error text, which text gathers
        // from the whole view tree.
        assertTrue(text(map.findViewById(R.id.map)).contains("Google Play services"));

        // Menu item 0 opens the coupon-type popup, which is the last child added to areaMap.
        shadowOf(map).clickMenuItem(0);
        ViewGroup area = map.findViewById(R.id.areaMap);
        ViewGroup popup = (ViewGroup) area.getChildAt(area.getChildCount() - 1);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // At first only row 0 shows a check image. Clicking row 1 moves the check to it and sets
        // the static mRefineId to 1.
        assertEquals(Arrays.asList(true, false, false, false), checks(popup));
        popup.getChildAt(1).performClick();
        assertEquals(Arrays.asList(false, true, false, false), checks(popup));
        assertEquals(1, PostListPageFragment.mRefineId);

        map.finish();
        main.restart().resume();
        assertEquals("プレミアムクーポン", text(conditions.getAdapter().getView(3, null, conditions).findViewById(R.id.txtRefineItem)));
    }

    /**
     * Paging goes on after a page that failed, and after coming back to the results, which are searched again from the
     * first row: the coupons of the word came out, then went, while the user was away.
     */
    @Test
    public void pagingGoesOnAfterAFailedPageAndTheResultsAreSearchedAfreshOnReturn() throws Exception {
        signedInUser();
        Store store = api.store();
        Map<Integer, Store.Article> articles = field(store, "articles");
        // A controller is used so the screen can be stopped while the store changes and restarted,
        // which runs the search again.
        ActivityController<SearchResultsActivity> screen = Robolectric.buildActivity(SearchResultsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("freeWord", "夜桜ブレンド")).setup();
        SearchResultsActivity results = screen.get();
        ListView list = results.findViewById(R.id.listViewSearchResult);
        View none = results.findViewById(R.id.areaNoCoupon);
        try {
            // At first no article has this goods name, so the empty view appears.
            waitUntil("the no-coupon view", () -> none.getVisibility() == View.VISIBLE);
            screen.pause().stop();
            synchronized (store) {
                // Each copy of post 2 gets id 9000+i and day 22−i of the month. For example, i=1
                // gives 9001 on day 21 and i=21 gives 9021 on day 1. That makes 9021 the oldest,
                // alone on the second page after the first 20.
                for (int i = 1; i <= 21; i++) articles.put(9000 + i, wordCoupon(articles.get(2), 9000 + i, String.format("2025-03-%02d 09:00:00", 22 - i)));
                articles.get(9021).images.add(null); // the stand-in fails on the oldest one's page (HTTP 500)
            }
            // Restarting searches again from the first row and now finds 21 coupons.
            screen.restart().resume();
            waitUntil("the first 20 rows", () -> ids(list) != null && ids(list).size() == 20);
            // First visible 0, 20 visible and 20 total means the end of the list is reached, which
            // asks for the next page. That page fails and shows the connection error.
            results.onScroll(list, 0, 20, 20);
            press(dialog(results.getString(R.string.err_msg__api_connection_failed)), AlertDialog.BUTTON_POSITIVE);
            synchronized (store) {
                // Clearing the added image lets the same page succeed next time.
                articles.get(9021).images.clear();
            }
            // The same scroll after the failure must ask for the page again, and the 21st row
            // arrives.
            results.onScroll(list, 0, 20, 20);
            waitUntil("the 21st row", () -> ids(list).size() == 21);

            screen.pause().stop();
            synchronized (store) {
                // With the copies removed while stopped, the search on restart finds nothing, so
                // the empty view must replace the 21 old rows.
                for (int i = 1; i <= 21; i++) articles.remove(9000 + i);
            }
            screen.restart().resume();
            waitUntil("the no-coupon view again", () -> none.getVisibility() == View.VISIBLE);
        } finally {
            // The copies are removed even when an assertion fails, leaving the shared store as it
            // was.
            synchronized (store) {
                for (int i = 1; i <= 21; i++) articles.remove(9000 + i);
            }
        }
    }

    /** A bookmark changed on a coupon opened from an earlier map screen's page does not stop the next map screen. */
    @Test
    public void aBookmarkChangedFromAnEarlierMapScreenLetsTheNextOneOpen() throws Exception {
        signedInUser();
        ListView list = results("珈琲").findViewById(R.id.listViewSearchResult);
        waitUntil("the coupons of 珈琲", () -> ids(list) != null && !ids(list).isEmpty());
        // The intent looks like one opened from a map screen's page: From names the map screen and
        // DataIndex names row 0.
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), GoodValueDetailActivity.class)
                .putExtra("PostInfo", (PostInfo) list.getItemAtPosition(0)).putExtra("From", "SearchResultLocationMap").putExtra("DataIndex", 0);
        tap(launch(detail), R.id.btnBookmark);

        SearchResultLocationMapActivity map = launch(new Intent(RuntimeEnvironment.getApplication(), SearchResultLocationMapActivity.class).putExtra("refine", 0));
        // The next map screen must stay open after that bookmark change.
        assertFalse(map.isFinishing());
    }

    /** A coupon like another, under its own id and date, for the word 夜桜ブレンド. */
    private static Store.Article wordCoupon(Store.Article a, int postId, String date) throws Exception {
        // copyOf gives a copy under postId. The date and goods are then overwritten, so the word
        // search finds the copy and the date decides its place in the order.
        Store.Article copy = copyOf(a, postId);
        copy.date = date;
        copy.goods = "夜桜ブレンド";
        return copy;
    }

    private SearchResultsActivity results(String word) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("freeWord", word));
    }

    private static List<Integer> ids(ListView list) {
        // Idling runs pending main-thread work, so the ids reflect every update posted so far.
        // Callers guard against a null result while the list is not yet filled.
        shadowOf(Looper.getMainLooper()).idle();
        return postIds(list, 0);
    }

    private static List<Boolean> checks(ViewGroup popup) {
        List<Boolean> checks = new ArrayList<>();
        for (int i = 0; i < popup.getChildCount(); i++)
            checks.add(((ImageView) ((ViewGroup) popup.getChildAt(i)).getChildAt(1)).getDrawable() != null);
        return checks;
    }

    /** All the text a view shows. */
    private static String text(View v) {
        // A TextView gives its own text. A group joins its children's text depth-first, and any
        // other view adds nothing.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }
}
