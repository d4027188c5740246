/*
 * Turns an array of drawable resource IDs into pager pages, one per ID, each an inflated layout
 * whose ImageView shows the image as its background. A page is added to the container when it is
 * created and removed when it is destroyed. The layout itself serves as the page key, so
 * isViewFromObject compares references.
 */
package jp.zalvano.kumatoku.applicationDescription;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import jp.zalvano.kumatoku.R;

public class ApplicationDescriptionAdapter extends PagerAdapter{

	LayoutInflater _inflater = null;
	private Context mContext;
	private int[] mImageList;

	public ApplicationDescriptionAdapter(Context context,int[] imageArgs) {
		mContext = context;
		mImageList = imageArgs;
		// The inflater is fetched once here and reused for every page.
		_inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LinearLayout 	layout;
		ImageView 		imageView;

		// 新しいviewpager用の空LayoutとImageViewを生成
		layout = (LinearLayout)_inflater.inflate(R.layout.view_pager_item_image, null);

		imageView = (ImageView)layout.findViewById(R.id.imageViewPager);
		// position runs from 0 to getCount() - 1, so it always indexes within mImageList.
		imageView.setBackgroundResource(mImageList[position]);

		// コンテナに生成したviewpager用LayoutをAdd
		container.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public int getCount() {
		return mImageList.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A view matches only if it is the same instance that instantiateItem returned.
		return (view == (View)object);
	}
}
