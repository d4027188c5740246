/*
 * Binds each post in a shared list to a reused list row, and lets the user toggle a bookmark from
 * that row. Which text, rating and badge views are shown depends on the article type. getView
 * inflates the row layout only when no view is being reused, and caches the row's child views in a
 * PostHolder stored as the view's tag. A bookmark click sends the pre-click state to PostAPI,
 * updates the item's flag and count in place, and may start a mission request. It then calls
 * notifyDataSetChanged, so every visible row is rebound from the changed data.
 */
package jp.zalvano.kumatoku.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ArticleInfo;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.data.intent.MissionInfo;

public class MainPostAdapter extends ArrayAdapter<ArticleInfo> {
	private static final String TAG = SNSUtil.class.getSimpleName();
	
	private Context mContext;
	/**
	 * The same list object is handed to the ArrayAdapter superclass, so removing an item here also
	 * shrinks the count the adapter reports.
	 */
	private ArrayList<ArticleInfo> mItemList;
	private LayoutInflater mInflater;
	/**
	 * When true, the list shows bookmarked posts only, so un-bookmarking a post removes its row.
	 */
	private boolean mIsBookmark;
	/**
	 * Root of the enclosing screen; its list, loading, empty and network-error views are switched
	 * when the bookmark list runs empty.
	 */
	private View view;

	public MainPostAdapter(Context context, int tvr, ArrayList<ArticleInfo> dataArrayList, boolean isBookmark, View viewScreen) {
		super(context, tvr, dataArrayList);
		mContext = context;
		mItemList = dataArrayList;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIsBookmark = isBookmark;
		view = viewScreen;
	}

	private Drawable getDrawable(int id) {
		return mContext.getResources().getDrawable(id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every item must be a PostInfo at runtime; the list is typed by the base ArticleInfo, so
		// any other subtype would fail this cast.
		final PostInfo postInfo = (PostInfo) mItemList.get(position);

		PostHolder holder;

		// Inflation and the findViewById lookups happen once per row view; reused views get their
		// children back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.post_list_item, null);
			Log.d("sort", "MainPostAdapter.. post_list_item");
			holder = new PostHolder();
			holder.holderImagePost = (ImageView) convertView
					.findViewById(R.id.imvPostBG);
			holder.holderBookmarkCount = (TextView) convertView
					.findViewById(R.id.txvBottomBookmarkCount);
			holder.holderCommentCount = (TextView) convertView
					.findViewById(R.id.txvBottomCommentCount);
			holder.holderBookmarkButton = (ImageButton) convertView
					.findViewById(R.id.btnBookmark);

			holder.holderPromotionFrame = (ImageView) convertView
					.findViewById(R.id.imvPRFrame);
			holder.holderPromotionIcon = (ImageView) convertView
					.findViewById(R.id.imvPRIcon);

			holder.holderBookmarkIcon = (ImageView) convertView
					.findViewById(R.id.imvBottomBookmarkIcon);
			holder.holderCommentIcon = (ImageView) convertView
					.findViewById(R.id.imvBottomBubbleIcon);

			holder.holderBottomContainer = (LinearLayout) convertView.findViewById(R.id.bottomContainer);
			
			holder.holderImgPremiumIcon = (ImageView) convertView.findViewById(R.id.imgPremium);

			// クーポン
			holder.holderNickName = (TextView) convertView
					.findViewById(R.id.txtNickName);
			holder.holderGoodsName = (TextView) convertView
					.findViewById(R.id.txtGoodsName);
			holder.holderPrice = (TextView) convertView
					.findViewById(R.id.txtPrice);
			// 申し込み
			holder.holderCatchCopy = (TextView) convertView
					.findViewById(R.id.txtCatchCopy);
			// 終了クーポン
			holder.holderLayoutFinCoupon = (RelativeLayout) convertView
					.findViewById(R.id.layoutFinCoupon);
			holder.holderRatingBar = (RatingBar) convertView
					.findViewById(R.id.ratingBar);
			// ratingにテキストを設定
			holder.holderRating = (TextView) convertView
					.findViewById(R.id.txtRating);
			holder.holderTxtFinCoupon = (TextView) convertView
					.findViewById(R.id.txtFinCoupon);
			holder.holderTxtAreaName = (TextView) convertView.findViewById(R.id.txtAreaName);

			convertView.setTag(holder);
		} else {
			holder = (PostHolder) convertView.getTag();
		}

		// Counts get a 件 counter suffix, so 3 bookmarks show as "3件".
		holder.holderBookmarkCount.setText(postInfo.getCountBookmark() + "件");
		holder.holderCommentCount.setText(postInfo.getCountComment() + "件");

		int bookmarkDrawableId = R.drawable.btn_bookmark_off;
		if (postInfo.getIsBookmark() == 0) {
			bookmarkDrawableId = R.drawable.btn_bookmark_off;
		} else {
			bookmarkDrawableId = R.drawable.btn_bookmark_on;
		}
		holder.holderBookmarkButton.setBackgroundResource(bookmarkDrawableId);
		// A new listener is set on each bind, replacing the one from the row's previous item, and
		// it captures this item and this position.
		holder.holderBookmarkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The flag is read here, before the toggle below changes it, so the value sent is
				// the state from before the click.
				PostAPI.postBookmarkInfo(mContext, postInfo.getUserId(),
						postInfo.getPostId(), postInfo.getIsBookmark(),
						postInfo.getArticleType());

				int countBookmark = 0;
				// Turning a bookmark on sets the flag to 1 and raises the count by one, so 4
				// becomes 5.
				if (postInfo.getIsBookmark() == 0) {
					postInfo.setIsBookmark(1);

					countBookmark = postInfo.getCountBookmark() + 1;
					postInfo.setCountBookmark(countBookmark);
					
					// ミッション
					String mission_start_flag = PreferencesUtils.loadString(mContext, "MISSION_START_FLAG", "00000");
					// The mission step runs only when both stored flags hold exactly the values
					// checked here; a missing key defaults to "00000", which matches neither.
					if (mission_start_flag.equals("11000")) {
						String missionFlag = PreferencesUtils.loadString(mContext, "MISSION_FLAG", "00000");
						if (missionFlag.equals("10000")) {
							// The flag is saved before the request. A failed send puts it back to
							// "10000", so the next bookmark runs this branch again.
							PreferencesUtils.saveString(mContext, "MISSION_FLAG", "11000");
							
							SNSUtil.sendMission(mContext, new SNSUtil.MissionListener() {
								@Override
								public void onSuccess(MissionInfo info) {
									Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
									SNSUtil.showMissionClearDialog(mContext, 1);
								}
								
								@Override
								public void onFailure() {
									Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
									PreferencesUtils.saveString(mContext, "MISSION_FLAG", "10000");
									CustomAlertDialog.errorDialog(mContext, mContext.getString(R.string.err_title__common), mContext.getString(R.string.err_msg__api_connection_failed));
								}
							});
						}
					}
				} else {
					// Turning a bookmark off sets the flag back to 0 and lowers the count by one,
					// so 5 becomes 4.
					postInfo.setIsBookmark(0);

					countBookmark = postInfo.getCountBookmark() - 1;
					postInfo.setCountBookmark(countBookmark);

					if (mIsBookmark) {
						
						// Removes by the position captured at bind time; notifyDataSetChanged
						// below rebinds the remaining rows with their new positions.
						mItemList.remove(position);
						
						 // Once the last bookmark is gone, the list is hidden and the empty
						 // message is shown in its place.
						 if(mItemList.size() < 1) {
							 view.findViewById(R.id.listView).setVisibility(View.GONE);
							 view.findViewById(R.id.txvLoading).setVisibility(View.GONE);
							 view.findViewById(R.id.txvEmpty).setVisibility(View.VISIBLE);
							 view.findViewById(R.id.layoutNetworkError).setVisibility(View.GONE);
						 }
					}

				}

				// Rebinding refreshes the button drawable and the count text from the item's
				// updated values.
				notifyDataSetChanged();
			}

		});

		// An advertise value of 1 shows the promotion frame and icon; any other value hides both,
		// which also clears them on a reused row.
		if (postInfo.getAdvertise() == 1) {
			// PRの場合
			holder.holderPromotionFrame.setVisibility(View.VISIBLE);
			holder.holderPromotionIcon.setVisibility(View.VISIBLE);
		} else {
			holder.holderPromotionFrame.setVisibility(View.GONE);
			holder.holderPromotionIcon.setVisibility(View.GONE);
		}

		
		// Article type 1 is marked premium; it also falls into the coupon branch below.
		if (postInfo.getArticleType() == 1) {
			//有料の場合
			holder.holderImgPremiumIcon.setVisibility(View.VISIBLE);
		} else {
			holder.holderImgPremiumIcon.setVisibility(View.GONE);
		}
		
		// 初期化
		holder.holderLayoutFinCoupon.setVisibility(View.GONE);
		
		holder.holderTxtAreaName.setVisibility(View.VISIBLE);
		holder.holderTxtAreaName.setText(postInfo.getAreaName());
		
		// クーポンの場合
		if (postInfo.getArticleType() == 1 || postInfo.getArticleType() == 2) {

			// Types 1 and 2 use the coupon layout: nickname, goods name, price and rating are
			// shown, and the catch copy is hidden.
			holder.holderNickName.setText(postInfo.getNickName());
			holder.holderGoodsName.setText(postInfo.getGoodsName());
			// The price line joins the regular and coupon prices with their units, so 1000 and 円
			// with 800 and 円 give "1000円 ⇒ 800円".
			String priceString = postInfo.getRegularPrice()
					+ postInfo.getRegularPriceUnit() + " ⇒ "
					+ postInfo.getCouponPrice()
					+ postInfo.getCouponPriceUnit();
			holder.holderPrice.setText(priceString);
			holder.holderRatingBar.setRating(postInfo.getRatingCoupon());
			holder.holderRating.setText(String.valueOf(postInfo
					.getRatingCoupon()));

			holder.holderNickName.setVisibility(View.VISIBLE);
			holder.holderGoodsName.setVisibility(View.VISIBLE);
			holder.holderPrice.setVisibility(View.VISIBLE);
			holder.holderCatchCopy.setVisibility(View.GONE);
			holder.holderCommentIcon.setVisibility(View.VISIBLE);
			holder.holderCommentCount.setVisibility(View.VISIBLE);

			// A rating of 0 hides both the bar and its number instead of showing zero stars.
			if (postInfo.getRatingCoupon() != 0) {
				holder.holderRatingBar.setVisibility(View.VISIBLE);
				holder.holderRating.setVisibility(View.VISIBLE);
			} else {
				holder.holderRatingBar.setVisibility(View.GONE);
				holder.holderRating.setVisibility(View.GONE);
			}

			// Expiry is checked first, so an expired coupon with none remaining shows the expiry
			// message; the banner is hidden only when neither case holds.
			if (postInfo.getExpiration() == 1){
				holder.holderLayoutFinCoupon.setVisibility(View.VISIBLE);
				holder.holderTxtFinCoupon.setText("有効期限が切れました。");
			} else if (postInfo.getIsRemainingCoupon() == 0){
				holder.holderLayoutFinCoupon.setVisibility(View.VISIBLE);
				holder.holderTxtFinCoupon.setText("ご利用ありがとうございました。");
			} else {
				holder.holderLayoutFinCoupon.setVisibility(View.GONE);
			}

		} else if (postInfo.getArticleType() == 3 || postInfo.getArticleType() == 4) {
			// 申し込みの場合
			holder.holderNickName.setText(postInfo.getNickName());
			// Types 3 and 4 show the catch copy and hide the goods name, price, rating and comment
			// count.
			holder.holderCatchCopy.setText(postInfo.getApplicationCatchCopy());

			holder.holderNickName.setVisibility(View.VISIBLE);
			holder.holderGoodsName.setVisibility(View.GONE);
			holder.holderPrice.setVisibility(View.GONE);
			holder.holderCatchCopy.setVisibility(View.VISIBLE);
			holder.holderCommentIcon.setVisibility(View.GONE);
			holder.holderCommentCount.setVisibility(View.GONE);
			holder.holderRatingBar.setVisibility(View.GONE);
			holder.holderRating.setVisibility(View.GONE);
		}

		// Image
		List<String> imageURLList = postInfo.getContentImageURLStringList();
		// Only the first URL is loaded; an empty list loads the bundled placeholder instead, so a
		// reused row does not keep the previous item's picture.
		if (imageURLList.size() != 0) {
			Picasso.with(this.mContext)
					.load(imageURLList.get(0).toString())
					.fit().centerInside()
					.into(holder.holderImagePost);
		}else{
			//画像が未登録の場合
			Picasso.with(this.mContext)
			.load(R.drawable.image_loading)
			.fit().centerInside()
			.into(holder.holderImagePost);
		}

		// ---- 一覧した後に、下にあるバー
		holder.holderBottomContainer.setBackgroundColor(Color.argb(118, 0, 0, 0));
		// The bar colour set just above is black at alpha 118 of 255, about 46% opaque. These
		// lines reset the bar's icons and its white count text on every bind.
		holder.holderBookmarkIcon.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.icon_bookmark));
		holder.holderCommentIcon.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.icon_comment));
		holder.holderBookmarkCount.setTextColor(Color.argb(255, 255, 255, 255));
		holder.holderCommentCount.setTextColor(Color.argb(255, 255, 255, 255));

		return convertView;
	}

	/**
	 * Cache of one row's child views, filled once at inflation and reused through the view's tag.
	 */
	static class PostHolder {
		ImageButton holderBookmarkButton;
		ImageView holderImagePost;
		ImageView holderPromotionFrame;
		ImageView holderPromotionIcon;
		TextView holderBookmarkCount;
		TextView holderCommentCount;
		ImageView holderBookmarkIcon;
		ImageView holderCommentIcon;
		LinearLayout holderBottomContainer;
		
		TextView holderNickName;
		TextView holderGoodsName;
		TextView holderPrice;
		TextView holderCatchCopy;
		RatingBar holderRatingBar;
		TextView holderRating;
		
		TextView holderTxtFinCoupon;
		RelativeLayout holderLayoutFinCoupon;
		
		ImageView holderImgPremiumIcon;
		
		TextView holderTxtAreaName;
	}
}
