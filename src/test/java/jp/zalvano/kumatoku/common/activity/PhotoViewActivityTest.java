/*
 * Checks both photo viewers. PhotoViewActivity is launched directly with an image URL under the
 * api base URL and closes on its close button once the image has loaded. PhotoViewPagerActivity is
 * reached by clicking the first image in coupon 1's detail pager, and must hold both of the
 * coupon's images and open on the first.
 */
package jp.zalvano.kumatoku.common.activity;

import android.content.Intent;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.main.activity.CouponScreens;
import jp.zalvano.kumatoku.main.activity.GoodValueDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J24 (part): the photo viewers; PhotoViewActivity is started by nothing, PhotoViewPagerActivity by a detail's image. */
public class PhotoViewActivityTest extends CouponScreens {

    @Test
    public void photoViewersShowTheirImagesAndClose() throws Exception {
        String url = api.baseUrl() + "uploads/images/article_1a.png";
        PhotoViewActivity photo = launch(new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class).putExtra("ContentImage", url));
        // The drawable is only set after the image download, so the close tap waits until the
        // image is really shown.
        waitUntil("the image", () -> ((ImageView) photo.findViewById(R.id.imvPhoto)).getDrawable() != null);
        tapText(photo, "閉じる");
        assertTrue(photo.isFinishing());

        GoodValueDetailActivity detail = openFromTimeline(1);
        ViewPager images = detail.findViewById(R.id.imgViewPagerGoodValue);
        // The pager gets its child pages only after the coupon's images are loaded, so child 0
        // cannot be clicked before this.
        waitUntil("the coupon's images", () -> images.getChildCount() > 0);
        images.getChildAt(0).findViewById(R.id.imageViewPager).performClick();
        PhotoViewPagerActivity viewer = next();
        ViewPager pages = viewer.findViewById(R.id.imgViewPagerPhoto);
        assertEquals(2, pages.getAdapter().getCount());
        // The viewer opens at index 0 because the clicked image was the first page.
        assertEquals(0, pages.getCurrentItem());
        tapText(viewer, "閉じる");
        assertTrue(viewer.isFinishing());
    }
}
