/*
 * Shows a swipeable list of images, starting at the page given by the "IndexPosition" extra, with
 * the URL list and the "isPosting" flag passed on to ImageViewPagerAdapter.
 */
package jp.zalvano.kumatoku.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ImageViewPagerAdapter;

public class PhotoViewPagerActivity extends BasePhotoViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view_pager);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int w = metrics.widthPixels;    // デバイスの横幅取得
        int h = metrics.heightPixels;   // デバイスの高さを取得

        LayoutInflater inflater =
                (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh copy of the layout is inflated so it can be set with explicit full-screen pixel
        // sizes; this replaces the content set just above.
        View view = inflater.inflate(R.layout.activity_photo_view_pager, null);

        setContentView(view, new RelativeLayout.LayoutParams(w, h));

        Intent intent = getIntent();

        //Extractする
        ViewPager pager = (ViewPager) findViewById(R.id.imgViewPagerPhoto);
        ArrayList<String> imageUrls = new ArrayList<>();
        // The empty list is replaced by the extra, which is null when the caller sent no
        // "ContentImage" list.
        imageUrls = intent.getStringArrayListExtra("ContentImage");
        boolean isPosting = intent.getBooleanExtra("isPosting", false);

        //ViewPagerAdapterに表示させたい画像をセットする
        pager.setAdapter(new ImageViewPagerAdapter(this, imageUrls, isPosting));

        //指定位置の画像を表示する(スクロールアニメーションなし)
        pager.setCurrentItem(intent.getIntExtra("IndexPosition", 0), false);
    }
}
