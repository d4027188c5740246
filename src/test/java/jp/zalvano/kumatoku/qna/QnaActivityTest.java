/*
 * Tests the question board: per-category paged question lists, the detail screen with its
 * comments, and the posting screen, all working against the test server. The static helpers find a
 * category page's fragment view and read its list, whose adapter puts one header row before the
 * questions, so row n is adapter item n + 1. Failures are produced by adding a malformed entry
 * directly to the server's stored lists while holding the store's lock, letting one request fail,
 * then removing the entry and scrolling again. ActivityController pauses, stops and restarts the
 * board around a child screen the way a real return would.
 */
package jp.zalvano.kumatoku.qna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.qna.activity.QnaActivity;
import jp.zalvano.kumatoku.qna.activity.QnaDetailActivity;
import jp.zalvano.kumatoku.qna.activity.QnaPostingActivity;
import jp.zalvano.kumatoku.qna.fragment.QNAEatDrinkPageFragment;
import jp.zalvano.kumatoku.qna.fragment.QNAEtcPageFragment;
import jp.zalvano.kumatoku.qna.fragment.QNAHouseRealestatePageFragment;
import jp.zalvano.kumatoku.qna.fragment.QNANewPageFragment;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QnaActivityTest extends AppTestCase {

    /** The view of the page fragment of this class. */
    static View page(QnaActivity qna, Class<? extends Fragment> cls) {
        // Fragments of this class whose view has not been created yet are passed over.
        for (Fragment f : qna.getSupportFragmentManager().getFragments())
            if (f.getClass() == cls && f.getView() != null) return f.getView();
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    /** Its list (one header row). */
    static ListView list(QnaActivity qna, Class<? extends Fragment> cls) {
        return page(qna, cls).findViewById(android.R.id.list);
    }

    static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // One is subtracted for the header row, and a list without an adapter counts as 0.
        return a == null ? 0 : a.getCount() - 1;
    }

    static QnaInfo row(ListView list, int n) {
        return (QnaInfo) list.getAdapter().getItem(n + 1);
    }

    /** Board: the 食べる page lists category 2 only; a question's detail shows its comments (24-hour time); a comment is stored, shown and counted on the list. */
    @Test
    public void browseQuestionAndComment() throws Exception {
        int userId = signedInUser();
        ActivityController<QnaActivity> c = Robolectric.buildActivity(QnaActivity.class).setup();
        QnaActivity qna = c.get();
        ((ListView) qna.findViewById(R.id.listTimeLineDrawer)).performItemClick(null, 1, 1);
        waitUntil("the 食べる page", () -> rows(list(qna, QNAEatDrinkPageFragment.class)) > 0);
        ListView eat = list(qna, QNAEatDrinkPageFragment.class);
        int seeded = -1;
        for (int i = 0; i < rows(eat); i++) {
            // Every row must be in category 2; the row holding question 1 is remembered.
            assertEquals(2, row(eat, i).getQnaCategory());
            if (row(eat, i).getQandAId() == 1) seeded = i;
        }
        // The list position is the row index plus one for the header.
        eat.performItemClick(null, seeded + 1, seeded + 1);
        // Robolectric does not move the board through its lifecycle when the detail opens, so it
        // is paused and stopped here and later restarted to mirror a real return.
        c.pause().stop();
        QnaDetailActivity detail = next();
        ListView comments = detail.findViewById(R.id.listView);
        waitUntil("the comments", () -> comments.getAdapter().getCount() > 1);
        // Item 1 is the first comment after the header; its view is built directly through the
        // adapter so its date can be read.
        View first = comments.getAdapter().getView(1, null, comments);
        // In 24-hour time, noon appears as 12:00.
        assertEquals("4月15日 12:00", ((TextView) first.findViewById(R.id.txvDate)).getText().toString());

        // A one-element array lets the observer record whether any change notice arrived off the
        // main thread.
        boolean[] offUiThread = {false};
        comments.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { offUiThread[0] |= Looper.myLooper() != Looper.getMainLooper(); }
        });
        // The count includes the header. With header plus N comments equal to shown, one new
        // comment makes the count shown + 1, and the comment total N + 1 equals shown, which the
        // count label and the board row must then show.
        int shown = comments.getAdapter().getCount(), before = api.store().comments().size();
        ((EditText) detail.findViewById(R.id.editText)).setText("鶴屋の地下もいいですよ");
        tap(detail, R.id.btnCancelOrCommit);
        waitUntil("the new comment shown", () -> comments.getAdapter().getCount() == shown + 1);
        // The store appends, so the new comment sits at the old size.
        Store.Comment comment = api.store().comments().get(before);
        assertEquals(userId, comment.userId);
        assertEquals("1", comment.funcId);
        assertEquals(1, comment.parentId);
        assertEquals("鶴屋の地下もいいですよ", comment.text);
        assertEquals("" + shown, ((TextView) detail.findViewById(R.id.txvCommentCount)).getText().toString());
        assertFalse("the list changed off the UI thread", offUiThread[0]);

        tap(detail, R.id.leftImageButton);
        assertTrue(detail.isFinishing());
        c.restart().resume();
        // After returning, the same row object is expected to report the new comment count.
        assertEquals(shown, row(eat, seeded).getCountComment());
    }

    /** New question from the 食べる page: the category spinner starts there, urgency picked; stored by api/regist/qa and listed on return. */
    @Test
    public void postQuestion() throws Exception {
        int userId = signedInUser();
        ActivityController<QnaActivity> c = Robolectric.buildActivity(QnaActivity.class).setup();
        QnaActivity qna = c.get();
        ((ListView) qna.findViewById(R.id.listTimeLineDrawer)).performItemClick(null, 1, 1);
        tap(qna, R.id.layoutPostingButton);
        c.pause().stop();
        QnaPostingActivity posting = next();
        // Opened from the 食べる page, the category spinner starts on position 1, which is stored as
        // category 2.
        assertEquals(1, ((Spinner) posting.findViewById(R.id.spinnerQnaCategory)).getSelectedItemPosition());
        ((Spinner) posting.findViewById(R.id.spinnerUrgency)).setSelection(1);
        ((EditText) posting.findViewById(R.id.editText)).setText("駐車場が広い定食屋はどこですか？");
        int before = api.store().questions().size();
        tap(posting, R.id.rightButton);
        // The done dialog appearing marks the end of the request.
        waitUntil("the done dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Store.Question q = api.store().questions().get(before);
        assertEquals(userId, q.userId);
        assertEquals(2, q.category);
        assertEquals(0, q.urgent);
        assertEquals("駐車場が広い定食屋はどこですか？", q.text);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(posting.isFinishing());

        c.restart().resume();
        ListView eat = list(qna, QNAEatDrinkPageFragment.class);
        // The new question is expected at the top of the list.
        waitUntil("the question listed", () -> rows(eat) > 0 && row(eat, 0).getQandAId() == q.qandaId);
    }

    /** The list offline shows the retry view, whose button loads once back online; a category without questions says so. */
    @Test
    public void listOfflineRetryAndEmpty() throws Exception {
        signedInUser();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored before retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        QnaActivity qna = launch(QnaActivity.class);
        View news = page(qna, QNANewPageFragment.class);
        assertEquals(View.VISIBLE, news.findViewById(R.id.layoutNetworkError).getVisibility());
        // The network is restored before the retry tap so the reload can succeed.
        shadowOf(cm).setActiveNetworkInfo(online);
        news.findViewById(R.id.btnErrorNetwork).performClick();
        waitUntil("the questions", () -> rows(list(qna, QNANewPageFragment.class)) >= 2);
        assertEquals(View.GONE, news.findViewById(R.id.layoutNetworkError).getVisibility());

        ((ListView) qna.findViewById(R.id.listTimeLineDrawer)).performItemClick(null, 2, 2);
        View house = page(qna, QNAHouseRealestatePageFragment.class);
        waitUntil("the empty note", () -> house.findViewById(R.id.txvEmpty).getVisibility() == View.VISIBLE);
    }

    /** A page of questions that fails (the server answers 500 here) is asked again on the next scroll to the end. */
    @Test
    public void failedPageIsAskedAgain() throws Exception {
        int userId = signedInUser();
        // Twenty-one questions in category 7 is one more than a page of 20, so a second page is
        // needed.
        for (int i = 0; i < 21; i++) post("api/regist/qa", "user_id", "" + userId, "area", "1", "category", "7", "level", "2", "text", "質問" + i);
        QnaActivity qna = launch(QnaActivity.class);
        ((ListView) qna.findViewById(R.id.listTimeLineDrawer)).performItemClick(null, 6, 6);
        ListView etc = list(qna, QNAEtcPageFragment.class);
        waitUntil("the first page", () -> rows(etc) == 20);
        QNAListPageFragment page = null;
        for (Fragment f : qna.getSupportFragmentManager().getFragments()) if (f instanceof QNAEtcPageFragment) page = (QNAListPageFragment) f;
        // This reads the store's private list so an entry can be added without going through the
        // API.
        List<Store.Question> stored = field(api.store(), "questions");
        Store.Question broken = new Store.Question();   // no date: the server's sort fails
        broken.category = 7;
        // The list is changed only while holding the store's lock.
        synchronized (api.store()) { stored.add(broken); }
        // The arguments (first 0, 21 visible, 21 total) put the end of the list in view, which
        // should request the next page.
        page.onScroll(etc, 0, 21, 21);
        press(dialog("サーバーとの通信に失敗しました。"), AlertDialog.BUTTON_POSITIVE);
        synchronized (api.store()) { stored.remove(broken); }
        // The same scroll must ask for the page that failed: only that page's single question
        // brings the list to 21 rows.
        page.onScroll(etc, 0, 21, 21);
        waitUntil("the second page", () -> rows(etc) == 21);
    }

    /** Leaving the board while its first pages load (held back here) ends quietly. */
    @Test
    public void leavingWhileTheListLoads() throws Exception {
        signedInUser();
        List<Throwable> failed = new ArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // An exception from a late callback on any thread without its own handler lands in failed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed.add(e));
        try {
            // Holding the store's lock while the board is built and torn down keeps its first
            // requests unanswered until after destroy.
            synchronized (api.store()) {
                Robolectric.buildActivity(QnaActivity.class).setup().pause().stop().destroy();
            }
            long end = System.currentTimeMillis() + 1000;
            // This leaves a second for the held requests to complete and for any late callback to
            // fail.
            waitUntil("a second", () -> System.currentTimeMillis() > end);
            assertEquals(new ArrayList<Throwable>(), failed);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    /** A comment page that fails (the server answers 500 here) is asked again on the next scroll, not the first page once more. */
    @Test
    public void failedCommentPageIsAskedAgain() throws Exception {
        int userId = signedInUser();
        // Twenty-one comments on question 2 is one more than a page.
        for (int i = 0; i < 21; i++) post("api/regist/comment", "user_id", "" + userId, "func_id", "1", "parent_id", "2", "text", "回答" + i);
        QnaDetailActivity detail = detail(2, 21);
        ListView comments = detail.findViewById(R.id.listView);
        // A count of 21 is the header plus 20 comments, one page.
        waitUntil("the first page", () -> comments.getAdapter().getCount() == 21);
        List<Store.Comment> stored = field(api.store(), "comments");
        Store.Comment broken = new Store.Comment();   // no target: the server's lookup fails
        synchronized (api.store()) { stored.add(broken); }
        // The scroll puts the end in view, but the next page is loaded only once scrolling goes
        // idle, so both calls are made.
        detail.onScroll(comments, 0, 20, 21);
        detail.onScrollStateChanged(comments, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        press(dialog("サーバーとの通信に失敗しました。"), AlertDialog.BUTTON_POSITIVE);
        synchronized (api.store()) { stored.remove(broken); }
        detail.onScroll(comments, 0, 20, 21);
        detail.onScrollStateChanged(comments, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil("the second page", () -> comments.getAdapter().getCount() > 21);
        // A count of 22 is the header plus 21 comments. A repeated first page would give 41
        // instead.
        assertEquals(22, comments.getAdapter().getCount());
    }

    /** A comment the server refuses (its question is gone) shows the refusal and is not counted. */
    @Test
    public void refusedCommentIsNotCounted() throws Exception {
        signedInUser();
        // Question 999 does not exist on the server, and its comment count starts at 0.
        QnaDetailActivity detail = detail(999, 0);
        ((EditText) detail.findViewById(R.id.editText)).setText("まだ募集していますか");
        tap(detail, R.id.btnCancelOrCommit);
        // After the refusal, the count must stay "0".
        press(dialog("投稿が見つかりません。"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", ((TextView) detail.findViewById(R.id.txvCommentCount)).getText().toString());
    }

    /** The detail screen of a question, as the list opens it. */
    private QnaDetailActivity detail(int qandaId, int comments) {
        QnaInfo q = new QnaInfo();
        q.setQandAId(qandaId);
        q.setQnaCategory(5);
        q.setNickName("くま");
        q.setContents("質問");
        q.setCountComment(comments);
        return launch(new Intent(RuntimeEnvironment.getApplication(), QnaDetailActivity.class).putExtra("QnaInfo", q));
    }

    /** Question checks: text first, then a category; an urgency left unchosen is sent as 2 (not shown). */
    @Test
    public void postingChecks() throws Exception {
        signedInUser();
        QnaPostingActivity posting = launch(QnaPostingActivity.class);
        // With both fields empty, the missing-text message comes first.
        tap(posting, R.id.rightButton);
        assertEquals("投稿内容を入力してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) posting.findViewById(R.id.editText)).setText("お祝いの花屋さんを教えてください");
        tap(posting, R.id.rightButton);
        assertEquals("カテゴリー未選択エラー", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((Spinner) posting.findViewById(R.id.spinnerQnaCategory)).setSelection(5);
        int before = api.store().questions().size();
        tap(posting, R.id.rightButton);
        waitUntil("the question", () -> api.store().questions().size() > before);
        assertEquals(6, api.store().questions().get(before).category);
        // The urgency was never chosen, so it is sent as 2.
        assertEquals(2, api.store().questions().get(before).urgent);
        dialog("投稿しました");
    }
}
