/*
 * Reports a review through screens inherited from CouponScreens. The reviews of coupon 1 are
 * opened, the report action is tapped, a reason is entered, and the result is read back from the
 * store's report list. The second test enters invalid reasons and checks that the number of stored
 * reports does not change.
 */
package jp.zalvano.kumatoku.common;

import org.junit.Test;

import jp.zalvano.kumatoku.main.activity.CouponScreens;
import jp.zalvano.kumatoku.main.activity.GoodValueDetailCommentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J21: 通報 (PostAPI.reportProcessing): the action sheet, the reason (CheckInput.checkReport), api/send/notice. */
public class PostAPIReportTest extends CouponScreens {

    @Test
    public void reportACouponFromItsReviews() throws Exception {
        GoodValueDetailCommentActivity reviews = reviewsOf(1, "ランチらーめんセット");
        // Appending userId makes the reason unique, so the anyMatch below can only match the
        // report this test sent.
        String reason = "不適切なクチコミがあります " + userId;
        tapText(reviews, "通報");
        report(reason);
        alert("ご報告ありがとうございます");
        // The stored report must carry coupon 1's post id, funcId 1 and the exact reason.
        assertTrue(api.store().reports().stream().anyMatch(r -> r.postId.equals("1") && r.funcId.equals("1") && r.text.equals(reason)));
    }

    /** The reason is required and at most 500 characters; nothing is sent otherwise. */
    @Test
    public void reasonIsRequiredAndShort() throws Exception {
        GoodValueDetailCommentActivity reviews = reviewsOf(1, "ランチらーめんセット");
        int before = api.store().reports().size();
        tapText(reviews, "通報");
        report("");
        alert("通報内容を入力してください");
        tapText(reviews, "通報");
        // Builds 501 あ characters, one over the limit: new char[501] holds only '\0', and each one
        // is replaced.
        report(new String(new char[501]).replace('\0', 'あ'));
        alert("通報内容は500文字以下で入力してください");
        assertEquals(before, api.store().reports().size());
    }
}
