/*
 * Supplies the pages of a ViewPager, one page per PostInfo in the list passed to the constructor.
 * Each page is inflated fresh in instantiateItem and filled with the post's first image, shop
 * name, goods name, price line and rating. It is then added to the container and returned as its
 * own key, which isViewFromObject matches by identity and destroyItem removes. Tapping a page
 * opens GoodValueDetailActivity for that post.
 */
package jp.zalvano.kumatoku.couponSearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ui.AutoResizeTextView;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.activity.GoodValueDetailActivity;

public class MapSearchResultPagerAdapter extends PagerAdapter {
	// カレントコンテキスト
	private Context mContext;

	// Pager用リスト
	private ArrayList<PostInfo> mItemList;

	// 遷移先へ渡すキー
	public static final String REPERENCE_MAPDATASET = "MapDataSet";

	// Layout Inflater
	LayoutInflater _inflater = null;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param itemList
	 */
	public MapSearchResultPagerAdapter(Context context, ArrayList<PostInfo> itemList) {
		// The list is kept by reference, so getCount and every page read its current contents;
		// changes to it need the usual PagerAdapter notifyDataSetChanged call before the pager
		// shows them.
		mContext = context;
		mItemList = itemList;
		_inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see androidx.viewpager.widget.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
	 */
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		// Inflating with a null parent means layout params from the item XML's root are not
		// applied; the view is attached to the container only at the end.
		RelativeLayout layout = (RelativeLayout) _inflater.inflate(R.layout.map_search_result_item, null);

		ImageView imageView = (ImageView) layout.findViewById(R.id.imageViewPager);


		//画像はとりあえず一番最初のものだけ表示
		List<String> imageList = mItemList.get(position).getContentImageURLStringList();
		Log.d("imageList",""+imageList);
		Log.d("imageList","imageList.size() : " + (imageList != null ? imageList.size() : 0));

		// Only the first image URL is loaded; with a null or empty list the ImageView keeps
		// whatever the layout sets.
		if (imageList != null && imageList.size() > 0) {
			Picasso.with(mContext).load(imageList.get(0).toString()).fit().centerInside().into(imageView);
		}

		// ショップ名
		AutoResizeTextView txtShopName = (AutoResizeTextView) layout.findViewById(R.id.txtShopName);
		txtShopName.setText(mItemList.get(position).getNickName().toString());

		// 商品名
		TextView txtGoodsName = (TextView) layout.findViewById(R.id.txtGoodsName);
		txtGoodsName.setText(mItemList.get(position).getGoodsName().toString());

		// 価格
		TextView GoodsPrice = (TextView) layout.findViewById(R.id.GoodsPrice);
		String GoodsPriceInfo = null;

		//通常価格
		GoodsPriceInfo = mItemList.get(position).getRegularPrice() + " " + mItemList.get(position).getRegularPriceUnit();

		//クーポン価格
		GoodsPriceInfo += "  ▶ " + mItemList.get(position).getCouponPrice()+ " " + mItemList.get(position).getCouponPriceUnit();

		GoodsPrice.setText(GoodsPriceInfo);


		// 評価
		RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.ratingBar);
		TextView txtRatingCount = (TextView) layout.findViewById(R.id.txtRatingCount);

		// A rating of 0 hides both the stars and the count; any other value is shown in both.
		if (mItemList.get(position).getRatingCoupon() != 0) {
			ratingBar.setVisibility(RatingBar.VISIBLE);
			txtRatingCount.setVisibility(TextView.VISIBLE);
			ratingBar.setRating(mItemList.get(position).getRatingCoupon());
			txtRatingCount.setText(String.valueOf(mItemList.get(position).getRatingCoupon()));

		} else {
			ratingBar.setVisibility(RatingBar.GONE);
			txtRatingCount.setVisibility(TextView.GONE);
		}

		// タップ処理
		RelativeLayout mapItemLayout = (RelativeLayout) layout.findViewById(R.id.layoutMapSearchResultItem);
		mapItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, GoodValueDetailActivity.class);
				// mContext must be an Activity for the transition call below, and the PostInfo
				// must be Serializable for this cast; position is the page index captured when the
				// page was built.
				intent.putExtra("PostInfo", (Serializable) mItemList.get(position));
				intent.putExtra("From", "SearchResultLocationMap");
				intent.putExtra("DataIndex", position);
				mContext.startActivity(intent);
				((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.motionless);
			}
		});

		// Adding the view here and returning it lets isViewFromObject match the page by identity.
		container.addView(layout);
		return layout;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see androidx.viewpager.widget.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see androidx.viewpager.widget.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return mItemList.size();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see androidx.viewpager.widget.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
