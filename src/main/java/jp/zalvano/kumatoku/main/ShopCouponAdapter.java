/*
 * Binds a list of ShopCouponListInfo coupons to rows of the post_list_item layout for a ListView.
 * getView inflates a row only when none is offered for reuse, caches its child views in a
 * ShopCouponHolder stored as the row's tag, and then, on every call, copies the item at that
 * position into the cached views. Images load through Picasso. Each visibility is set in both
 * branches from the item's fields, so a recycled row does not keep state from the item it showed
 * before.
 */
package jp.zalvano.kumatoku.main;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.SNSDateUtils;

public class ShopCouponAdapter extends ArrayAdapter<ShopCouponListInfo> {
	
	private Context                      mContext;
	private LayoutInflater               mInflater;
	/**
	 * Same list object handed to the superclass; getView indexes it directly by position rather
	 * than going through getItem.
	 */
	private ArrayList<ShopCouponListInfo> mItemList;
	
	public ShopCouponAdapter(Context context, int textViewResourceId, ArrayList<ShopCouponListInfo> objects) {
		// textViewResourceId only reaches ArrayAdapter; because getView is overridden, rows always
		// come from post_list_item instead.
		super(context, textViewResourceId, objects);
		
		this.mContext  = context;
		this.mItemList = objects;
		
		// Fetched once here and reused for every row that getView has to create.
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ShopCouponHolder holder;
		// position comes from the ListView and must lie within mItemList, or get throws.
		ShopCouponListInfo  info = mItemList.get(position);
		
		
		/*----------------------------------------------------------------------------*
		 * リストの各セルに使用するViewが生成されていない場合
		 *----------------------------------------------------------------------------*/
		if(convertView == null) {
			// Runs only when the ListView has no row to recycle, so the child lookups below happen
			// once per row instead of on every bind.
			convertView = mInflater.inflate(R.layout.post_list_item, null);
			Log.d("Test", "ShopCouponAdapter.. post_list_item");
			
			holder = new ShopCouponHolder();
			holder.holderCouponImage         = (ImageView)      convertView.findViewById(R.id.imvPostBG);
			holder.holderShopName            = (TextView)       convertView.findViewById(R.id.txtNickName);
			holder.holderGoodsName           = (TextView)       convertView.findViewById(R.id.txtGoodsName);
			holder.holderRatingBar  = (RatingBar)convertView.findViewById(R.id.ratingBar);
			holder.holderRating     = (TextView) convertView.findViewById(R.id.txtRating);
			holder.holderBookmarkCount = (TextView)       convertView.findViewById(R.id.txvBottomBookmarkCount);
			holder.holderBookmarkCountIcon = (ImageView)       convertView.findViewById(R.id.imvBottomBookmarkIcon);
			holder.holderCommentCount = (TextView)       convertView.findViewById(R.id.txvBottomCommentCount);
			holder.holderPrice               = (TextView)       convertView.findViewById(R.id.txtPrice);
			holder.holderPostedEndDate       = (TextView)       convertView.findViewById(R.id.txtPostedEndDate);
			holder.holderPromotionFrame      = (ImageView)      convertView.findViewById(R.id.imvPRFrame);
			holder.holderPromotionIcon       = (ImageView)      convertView.findViewById(R.id.imvPRIcon);
			holder.holderBookmarkButton      = (ImageButton)    convertView.findViewById(R.id.btnBookmark);
			holder.holderImgPremiumIcon      = (ImageView)      convertView.findViewById(R.id.imgPremium);
			// The holder rides on the row as its tag, so the else branch can recover the same view
			// references without searching the view tree again.
			convertView.setTag(holder);
		} else {
			// A recycled row carries a ShopCouponHolder because rows for this adapter are only
			// created in the branch above.
			holder = (ShopCouponHolder) convertView.getTag();
		}
		
		
		/*----------------------------------------------------------------------------*
		 * クーポン添付画像
		 *----------------------------------------------------------------------------*/
		if(info.getCouponImage() != null && !info.getCouponImage().isEmpty()) {
			// Only the first URL of the image list is shown; calling into on the same ImageView
			// again replaces any request still pending for the row's previous item.
			Picasso.with(mContext)
					.load(info.getCouponImage().get(0))
					.fit()
					.centerInside()
					.into(holder.holderCouponImage);
		} else {
			// A null or empty image list falls back to the bundled loading drawable; routing it
			// through Picasso also replaces a URL load still pending on a recycled row.
			Picasso.with(mContext)
					.load(R.drawable.image_loading)
					.fit()
					.centerInside()
					.into(holder.holderCouponImage);
		}
		
		
		/*----------------------------------------------------------------------------*
		 * 商店名
		 *----------------------------------------------------------------------------*/
		holder.holderShopName.setText(info.getShopName());
		
		
		/*----------------------------------------------------------------------------*
		 * 商品名
		 *----------------------------------------------------------------------------*/
		holder.holderGoodsName.setText(info.getGoodsName());
		
		
		/*----------------------------------------------------------------------------*
		 * 平均評価
		 *----------------------------------------------------------------------------*/
		
		//RatingBarの値を設定
		if (info.getRatingCoupon() > 0) {
			// Only a rating above zero is shown: 3.5 sets the bar to three and a half and the
			// label to 3.5, while 0 hides both.
			holder.holderRatingBar.setRating(info.getRatingCoupon());
			
			//評価の数値表示
			holder.holderRating.setText(String.valueOf(info.getRatingCoupon()));
			
			//評価部分表示
			holder.holderRatingBar.setVisibility(View.VISIBLE);
			holder.holderRating.setVisibility(View.VISIBLE);
		} else {
			//評価部分非表示
			holder.holderRatingBar.setVisibility(View.GONE);
			// GONE rather than INVISIBLE, so a missing rating leaves no empty space in the row.
			holder.holderRating.setVisibility(View.GONE);
		}
		
		
		/*----------------------------------------------------------------------------*
		 * Bottomツールバー
		 *----------------------------------------------------------------------------*/
		holder.holderCommentCount.setText(info.getCountComment() + "件");
		
		
		/*----------------------------------------------------------------------------*
		 * 販売価格
		 *----------------------------------------------------------------------------*/
		String priceForDisplay = info.getRegularPrice() + info.getRegularPriceUnit() + " ⇒ " + info.getCouponPrice() + info.getCouponPriceUnit();
		// The four parts are joined as they are: regular 1000 with 円 and coupon 800 with 円 read
		// 1000円 ⇒ 800円, and a null part is printed as null.
		holder.holderPrice.setText(priceForDisplay);
		
		
		/*----------------------------------------------------------------------------*
		 * 掲載期間
		 *----------------------------------------------------------------------------*/
		holder.holderPostedEndDate.setVisibility(View.VISIBLE);
		
		// Visibility is forced on for every bind; the raw date string is reformatted by
		// SNSDateUtils and then wrapped in 掲載期間 … 迄.
		String couponLimit = SNSDateUtils.convertedStringDateYYYYMd(info.getPostedEndDate());
		holder.holderPostedEndDate.setText("掲載期間 " + couponLimit + "迄");
		
		
		/*----------------------------------------------------------------------------*
		 * 広告設定
		 *----------------------------------------------------------------------------*/
		if(info.getAdvertise() == 1) {
			// Only the exact value 1 shows the promotion frame and icon; 0 or any other value
			// hides both.
			holder.holderPromotionFrame.setVisibility(View.VISIBLE);
			holder.holderPromotionIcon.setVisibility(View.VISIBLE);
		} else {
			holder.holderPromotionFrame.setVisibility(View.GONE);
			holder.holderPromotionIcon.setVisibility(View.GONE);
		}
		
		
		/*----------------------------------------------------------------------------*
		 * プレミアム設定
		 *----------------------------------------------------------------------------*/
		if(info.getArticleType() == 1) {
			// Same test as the promotion flag: an article type of 1 shows the premium icon,
			// anything else hides it.
			holder.holderImgPremiumIcon.setVisibility(View.VISIBLE);
		} else {
			holder.holderImgPremiumIcon.setVisibility(View.GONE);
		}
		
		
		/*----------------------------------------------------------------------------*
		 * ブックマーク設定
		 *----------------------------------------------------------------------------*/
		//ブックマーク数・アイコン・ボタンは非表示
		holder.holderBookmarkCount.setVisibility(View.INVISIBLE);
		// The bookmark count and icon are hidden on every row whatever the item's bookmark fields
		// hold; INVISIBLE keeps their space, while the button below is GONE and takes none.
		holder.holderBookmarkCountIcon.setVisibility(View.INVISIBLE);
		holder.holderBookmarkButton.setVisibility(View.GONE);
		
		
		/*----------------------------------------------------------------------------*
		 * プレミアムアイコンのレイアウトを右寄せ
		 *----------------------------------------------------------------------------*/
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.holderImgPremiumIcon.getLayoutParams();
		// The cast requires the premium icon's parent in post_list_item to be a RelativeLayout;
		// addRule edits the icon's existing params in place.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		// Setting the params back makes the view request a new layout, so the right alignment
		// takes effect.
		holder.holderImgPremiumIcon.setLayoutParams(lp);
		
		return convertView;
	}
	
	
	
	
	/**
	 * リスト生成時に使用するデータの保持用Holderクラス
	 *
	 */
	static class ShopCouponHolder {
		/**
		 * One field per child view that getView fills; package-private so getView reads and writes
		 * them directly.
		 */
		ImageView      holderCouponImage;
		TextView       holderShopName;
		TextView       holderGoodsName;
		RatingBar      holderRatingBar;
		TextView       holderRating;
		TextView       holderBookmarkCount;
		ImageView      holderBookmarkCountIcon;
		TextView       holderCommentCount;
		TextView       holderPrice;
		TextView       holderPostedEndDate;
		ImageView      holderPromotionFrame;
		ImageView      holderPromotionIcon;
		ImageButton    holderBookmarkButton;
		ImageView      holderImgPremiumIcon;
	}
}
