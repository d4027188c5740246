/*
 * Pager adapter that shows one image per page from a list of strings, loading each with Picasso
 * into a freshly inflated layout. The strings are read as URLs normally and as local file paths
 * when the adapter is built for the posting screen. Each page's root LinearLayout is both added to
 * the container and returned as the page key, which is why destroyItem removes the object directly
 * and isViewFromObject compares by identity.
 */
package jp.zalvano.kumatoku.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import jp.zalvano.kumatoku.R;

/**
 * ViewPagerに画像表示
 *
 */
public class ImageViewPagerAdapter extends PagerAdapter {

    // Context
    private Context mContext;
    /**
     * Created once in the constructor and reused for every page.
     */
    LayoutInflater  _inflater = null;
    // 画像リスト
    private List<String> mImageList;
    // 投稿画面か？
    private boolean mIsPosting;

    /**
     * 画像ViewPagerAdapterコンストラクタ<br>
     *
     * @param context   Activity
     */
    public ImageViewPagerAdapter(Context context, List<String> imageList, boolean isPosting) {
        super();
        mContext = context;
        mImageList = imageList;
        mIsPosting = isPosting;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * ViewPagerにオブジェクトの追加<br>
     *
     * @param container コンテナーのViewGroup
     * @param position  位置
     * @return オブジェクト
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        String imageUrl = mImageList.get(position);
        // Inflated without a parent and added to the container below, since instantiateItem has to
        // add the page view itself.
        LinearLayout imageListItemLayout = (LinearLayout) _inflater.inflate(R.layout.view_pager_item_image, null);

        ImageView imageListItemImage = (ImageView) imageListItemLayout.findViewById(R.id.imageViewPager);
        imageListItemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 投稿画面ではローカルファイル、それ以外はURLから画像を設定
        if (!mIsPosting) {
        // 画像の設定
        Picasso.with(mContext).load(imageUrl).fit().centerInside().into(imageListItemImage);
        } else {
            // fit() waits until the ImageView is measured, and centerInside keeps the whole image
            // visible within it.
            Picasso.with(mContext).load(new File(imageUrl)).fit().centerInside().into(imageListItemImage);
        }
        // 親となるLayoutにリストのレイアウトを当てはめる
        container.addView(imageListItemLayout);
        return imageListItemLayout;
    }

    /**
     * ViewPagerのオブジェクトを破棄<br>
     *
     * @param container コンテナーのViewGroup
     * @param position  位置
     * @param object    オブジェクト
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * ViewPagerの総数を返す<br>
     *
     * @return ViewPagerの総数
     */
    @Override
    public int getCount() {

        // The page count follows the list size; after the list changes, notifyDataSetChanged is
        // needed for the pager to pick it up.
        return mImageList.size();
    }

    /**
     * オブジェクトの取得<br>
     *
     * @param arg0 ViewPager
     * @param arg1 オブジェクト
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }
}
