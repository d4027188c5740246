/*
 * Builds MainActivity with Robolectric on a chosen tab and checks what each timeline page lists
 * against the test server's store. The activity's controller is kept in a field so backFrom can
 * replay the lifecycle of returning from a child screen. Pages are PostListPageFragments found in
 * the view pager by tag, and list rows are read through their adapters, with position 0 the
 * refresh header. Most checks go through expectRows, which idles the main looper and waits until
 * the page's post ids equal an expected list.
 */
package jp.zalvano.kumatoku.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.LSSharedPreferences;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.manager.FuncManager;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timeline (J2), its drawer conditions (J3) and bookmarks (J4). */
public class TimelineTest extends AppTestCase {
    /**
     * Set by openMain; backFrom drives pause, stop, restart and resume on this same controller, so
     * openMain must run first.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void eachPageListsItsCategory() throws Exception {
        signedInUser();
        MainActivity m = openMain(1);
        // Entry p lists, in order, the post ids page p should show; an empty array is a page
        // expected to show its empty text, for which ids returns [].
        Integer[][] pages = {{}, {10, 9, 8, 6, 5, 4, 3, 2, 1, 7}, {8}, {1}, {3}, {2}, {6}, {4}, {5}, {7}, {}, {}, {10}, {9}};
        expectRows(m, 1, pages[1]);
        // the rows: a premium coupon, an expired one, an application (catch copy, no price)
        View premium = row(m, 1, 8), expired = row(m, 1, 10), application = row(m, 1, 2);
        assertEquals(View.VISIBLE, premium.findViewById(R.id.imgPremium).getVisibility());
        assertEquals("900円 ⇒ 500円", text(premium, R.id.txtPrice));
        assertEquals("有効期限が切れました。", text(expired, R.id.txtFinCoupon));
        assertEquals(View.GONE, application.findViewById(R.id.txtPrice).getVisibility());
        assertEquals(api.store().article(9).applicationCatchcopy, text(application, R.id.txtCatchCopy));
        ListView tabs = m.findViewById(R.id.listTimeLineDrawer);
        // Each drawer entry switches the pager to its page, and page p is checked against
        // pages[p], page 1 included again.
        for (int p = 0; p < pages.length; p++) {
            tabs.performItemClick(null, p, p);
            expectRows(m, p, pages[p]);
        }
    }

    /** The next page loads at the end of the list; one that failed (the server's error) loads at the next scroll. */
    @Test
    public void scrollToTheEndLoadsTheNextTwentyAgainAfterAFailureAndPullReloads() throws Exception {
        signedInUser();
        Store store = api.store();
        // The store's article map is reached reflectively so extra articles can be added and
        // removed; every change is made while holding the store's monitor, the object the other
        // edits in these tests also lock on.
        Map<Integer, Store.Article> articles = field(store, "articles");
        Integer[] first = new Integer[20];
        try {
            synchronized (store) {
                // Twenty-five copies of article 1 get ids 9000 to 9024 and category 14, dated one
                // day apart rising with i. For i from 5 to 24, first[24 - i] gets the id, so
                // first[0] is 9024 and first[19] is 9005: the twenty newest, newest first.
                for (int i = 0; i < 25; i++) {
                    Store.Article a = copyOf(store.article(1), 9000 + i);
                    a.category = 14;
                    a.date = String.format("2024-12-%02d 10:00:00", i + 1);
                    articles.put(a.postId, a);
                    if (i >= 5) first[24 - i] = a.postId;
                }
            }
            // Page 10 is expected to list exactly these twenty, so the first request returns
            // twenty at most.
            MainActivity m = openMain(10);
            expectRows(m, 10, first);
            ListView list = list(m, 10);
            List<String> images = store.article(9004).images;
            // A null image in article 9004, the first of the second batch, provokes the server
            // error the dialog reports; the null is taken out after the dialog is dismissed.
            synchronized (store) { images.add(null); }
            list.setSelection(list.getCount() - 1);
            press(dialog("サーバーとの通信に失敗しました。"), AlertDialog.BUTTON_POSITIVE);
            synchronized (store) { images.remove(null); }
            // Scrolling to the top and back to the end retries the failed page; all is then the
            // first twenty followed by 9004 down to 9000.
            list.setSelection(0);
            list.setSelection(list.getCount() - 1);
            Integer[] all = Arrays.copyOf(first, 25);
            for (int i = 0; i < 5; i++) all[20 + i] = 9004 - i;
            expectRows(m, 10, all);

            // After 9024 is removed, a pull to refresh reloads from the top: the expected page is
            // all[1..20], that is 9023 down to 9004, twenty rows, so the earlier second batch is
            // dropped.
            synchronized (store) { articles.remove(9024); }
            ((com.handmark.pulltorefresh.library.PullToRefreshListView) page(m, 10).view.findViewById(R.id.listView)).setRefreshing();
            Integer[] refreshed = Arrays.copyOfRange(all, 1, 21);
            expectRows(m, 10, refreshed);
        } finally {
            // The added ids are removed in finally even when an assertion fails, leaving the
            // store's articles as they were before the test.
            synchronized (store) { for (int i = 0; i < 25; i++) articles.remove(9000 + i); }
        }
    }

    @Test
    public void sortSpinnerRestartsTheTimelineMostBookmarkedFirst() throws Exception {
        signedInUser();
        MainActivity m = openMain(1);
        expectRows(m, 1, 10, 9, 8, 6, 5, 4, 3, 2, 1, 7);
        ((Spinner) m.findViewById(R.id.spnSortOrder)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m.isFinishing());
        MainActivity again = next();
        waitUntil("the sorted top page", () -> ids(again, 1) != null && ids(again, 1).size() == 10);
        ListView top = list(again, 1);
        // Starting at Integer.MAX_VALUE lets the first row pass, and each later count must not
        // exceed the one before; the final check needs the first row strictly above the last, so
        // the counts are not all equal.
        int previous = Integer.MAX_VALUE;
        for (int i = 1; i < top.getCount(); i++) {
            int count = ((PostInfo) top.getItemAtPosition(i)).getCountBookmark();
            assertTrue("bookmark counts descend", count <= previous);
            previous = count;
        }
        assertTrue(((PostInfo) top.getItemAtPosition(1)).getCountBookmark() > previous);
        // The restarted screen keeps the spinner's selection.
        assertEquals(1, ((Spinner) again.findViewById(R.id.spnSortOrder)).getSelectedItemPosition());
    }

    @Test
    public void drawerAreaCouponTypeAndDistrictRebuildTheTimeline() throws Exception {
        int user = signedInUser();
        // The area is changed on the server and in the local row alike, so the top page starts
        // with that area's posts, 12 and 11.
        api.store().user(user).area = 2;
        SNSUtil.updateAreaOfUserInfo(RuntimeEnvironment.getApplication(), user, 2);
        MainActivity m = openMain(1);
        expectRows(m, 1, 12, 11);
        ListView conditions = m.findViewById(R.id.listFindFromConditionDrawer);

        conditions.performItemClick(null, 0, 0);
        Activity area = next();
        ListView prefectures = area.findViewById(R.id.listRefine);
        // The prefecture list fills after the screen opens, so its two entries are waited for
        // before the first is chosen.
        waitUntil("the prefectures", () -> prefectures.getCount() == 2);
        prefectures.performItemClick(null, 0, 0);
        tap(area, R.id.btnIndicate);
        waitUntil("the area saved", area::isFinishing);
        // After the result and restart reach the timeline, the page lists area 1's posts and both
        // the server and the local row hold area 1.
        backFrom(area);
        expectRows(m, 1, 10, 9, 8, 6, 5, 4, 3, 2, 1, 7);
        assertEquals(1, api.store().user(user).area);
        assertEquals(1, FuncManager.getUserInfo(m).getArea());
        assertEquals("熊本県", text(conditions.getAdapter().getView(0, null, conditions), R.id.txtRefineItem));

        // Drawer item 3 opens a refine list; its position 2 narrows the page to posts 8, 6, 5, 3,
        // 1 and 7, and the drawer item then shows the chosen type.
        conditions.performItemClick(null, 3, 3);
        Activity refine = next();
        ((ListView) refine.findViewById(R.id.listRefine)).performItemClick(null, 2, 2);
        backFrom(refine);
        expectRows(m, 1, 8, 6, 5, 3, 1, 7);
        assertEquals("一般クーポン", text(conditions.getAdapter().getView(3, null, conditions), R.id.txtRefineItem));

        conditions.performItemClick(null, 1, 1);
        Activity district = next();
        ExpandableListView districts = district.findViewById(R.id.listSelectArea);
        // Once the expandable list has drawn seven child views, the second is clicked; the static
        // mAreaId then holds the comma-joined district ids, and with the coupon-type filter still
        // applied only posts 5 and 3 remain.
        waitUntil("the districts", () -> districts.getChildCount() == 7);
        districts.getChildAt(1).performClick();
        tap(district, R.id.btnIndicate);
        backFrom(district);
        assertEquals("102,103,104,105,106", PostListPageFragment.mAreaId);
        expectRows(m, 1, 5, 3);
    }

    @Test
    public void bookmarksFromTheRowAndTheDetailShowOnTheBookmarkPage() throws Exception {
        int user = signedInUser();
        MainActivity m = openMain(2);
        expectRows(m, 2, 8);
        // Row 1 of page 2 is post 8; its bookmark button must reach the server and the row's count
        // text must then show one.
        row(m, 2, 1).findViewById(R.id.btnBookmark).performClick();
        waitUntil("the server keeps the row's bookmark", () -> bookmarked(user, 8));
        assertEquals("1件", text(row(m, 2, 1), R.id.txvBottomBookmarkCount));

        ListView tabs = m.findViewById(R.id.listTimeLineDrawer);
        tabs.performItemClick(null, 3, 3);
        expectRows(m, 3, 1);
        // The count is read before bookmarking from the detail, so the row must show it plus one
        // after returning.
        int count = ((PostInfo) list(m, 3).getItemAtPosition(1)).getCountBookmark();
        list(m, 3).performItemClick(null, 1, 1);
        Activity detail = next();
        tap(detail, R.id.btnBookmark);
        waitUntil("the server keeps the detail's bookmark", () -> bookmarked(user, 1));
        // The back key goes through onKeyDown, which must finish the detail before backFrom hands
        // its result to the timeline.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(detail.isFinishing());
        backFrom(detail);
        assertEquals((count + 1) + "件", text(row(m, 3, 1), R.id.txvBottomBookmarkCount));

        tabs.performItemClick(null, 0, 0);
        // Page 0 lists both bookmarks, post 8 then post 1; the button on row 1, post 8, removes it
        // from the list at once and from the server afterwards.
        expectRows(m, 0, 8, 1);
        row(m, 0, 1).findViewById(R.id.btnBookmark).performClick();
        expectRows(m, 0, 1);
        waitUntil("the server drops the bookmark", () -> !bookmarked(user, 8));
    }

    @Test
    public void offlinePageShowsTheNetworkErrorAndItsRetryLoads() throws Exception {
        signedInUser();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored; with none, the page shows its network
        // error view, and after restoring it the retry button loads the rows and hides that view.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity m = openMain(2);
        View page = page(m, 2).view;
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutNetworkError).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        page.findViewById(R.id.btnErrorNetwork).performClick();
        expectRows(m, 2, 8);
        assertEquals(View.GONE, page.findViewById(R.id.layoutNetworkError).getVisibility());
    }

    /** The maintenance dialog's アプリを閉じる returns here with isExitApplication: the screen only closes, starting no dialog. */
    @Test
    public void exitApplicationOnlyCloses() throws Exception {
        signedInUser();
        Intent exit = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isExitApplication", true);
        // Only create runs before the looper is idled; the activity must be finishing and no
        // dialog may have been shown at all.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, exit).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A resident opened from settings: onCreate and the profile answer both ask for the notice, one shows and its close button closes it. */
    @Test
    public void residentNoticeShowsOnceAndCloses() throws Exception {
        int user = signedInUser();
        // The role is changed on the server and in the local row alike so the two agree when the
        // profile answer arrives.
        api.store().user(user).roles = 4;
        SNSUtil.updateUserRoleOfUserInfo(RuntimeEnvironment.getApplication(), user, 4);
        Intent fromSetting = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("FromSetting", true);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, fromSetting).setup().get();
        waitUntil("the profile answer", () -> {
            try {
                // field returns an Object, so the cast unboxes it; the lambda cannot throw the
                // checked reflection exception, so it is rethrown as an AssertionError to fail the
                // test.
                return (int) field(m, "popUpDispStatus") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<Dialog> notices = new ArrayList<>();
        // Of all dialogs ever shown, only those still showing and holding the close button count;
        // exactly one must be left, so the second request added no second notice.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.btn_over) != null) notices.add(d);
        assertEquals(1, notices.size());
        notices.get(0).findViewById(R.id.btn_over).performClick();
        assertFalse(notices.get(0).isShowing());
    }

    private MainActivity openMain(int tab) {
        // The tab index is stored before setup so MainActivity opens on that page; setup runs the
        // activity through to resumed.
        LSSharedPreferences.setMainTabIndex(tab);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** The timeline comes back to the front: the child's result first, then restart (as Android orders them). */
    private void backFrom(Activity child) {
        main.pause().stop();
        shadowOf(main.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        main.restart().resume();
    }

    private PostListPageFragment page(MainActivity m, int pos) {
        // FragmentPagerAdapter tags its fragments with "android:switcher:", the pager's id and the
        // position; the lookup is null while that page has not been created.
        return (PostListPageFragment) m.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpPager + ":" + pos);
    }

    private ListView list(MainActivity m, int pos) {
        return page(m, pos).view.findViewById(android.R.id.list);
    }

    /** A row as the list draws it (0 is the refresh header). */
    private View row(MainActivity m, int pos, int i) {
        ListView list = list(m, pos);
        return list.getAdapter().getView(i, null, list);
    }

    /** The post ids the page lists ([] when it shows its empty text), or null while it loads. */
    private List<Integer> ids(MainActivity m, int pos) {
        PostListPageFragment page = page(m, pos);
        // A page that is missing, has no view yet or is not added counts as still loading.
        if (page == null || page.view == null || !page.isAdded()) return null;
        if (page.view.findViewById(R.id.txvEmpty).getVisibility() == View.VISIBLE) return new ArrayList<>();
        ListView list = page.view.findViewById(android.R.id.list);
        // Fewer than two items means only the refresh header is there, so rows are still loading;
        // postIds reads from position 1 to skip the header.
        return list.getCount() < 2 ? null : postIds(list, 1);
    }

    private void expectRows(MainActivity m, int pos, Integer... expected) {
        List<Integer> want = Arrays.asList(expected);
        // The looper is idled once so posted work runs first; on timeout the error message gets
        // the ids the page actually listed.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            waitUntil("page " + pos + " listing " + want, () -> want.equals(ids(m, pos)));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " but was " + ids(m, pos));
        }
    }

    private boolean bookmarked(int user, int post) {
        // Scans every bookmark on the server for this user and post, returning false when none
        // matches.
        for (Store.Bookmark b : api.store().bookmarks()) if (b.userId == user && b.postId == post) return true;
        return false;
    }
}
