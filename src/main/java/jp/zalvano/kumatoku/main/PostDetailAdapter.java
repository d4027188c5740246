/*
 * Binds comment entries to rows that show the commenter's profile image, nickname, text and
 * formatted date. Row views are reused through a CommentHolder kept in each view's tag. Tapping
 * the profile image opens a user info screen filled from that comment's nickname, photo, age and
 * gender.
 */
package jp.zalvano.kumatoku.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ArticleInfo;
import jp.zalvano.kumatoku.common.SNSDateUtils;
import jp.zalvano.kumatoku.common.activity.UserInfoActivity;

public class PostDetailAdapter extends ArrayAdapter<ArticleInfo> {
	private Context mContext;
	private ArrayList<ArticleInfo> mItemList;
	private LayoutInflater mInflater;

	public PostDetailAdapter(Context context, int tvr,
			ArrayList<ArticleInfo> dataArrayList) {
		super(context, tvr, dataArrayList);
		mContext = context;
		// The same list object is given to the superclass, so positions here match what the
		// adapter counts.
		mItemList = dataArrayList;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private Drawable getDrawable(int id) {
		return mContext.getResources().getDrawable(id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ArticleInfo articleInfo = mItemList.get(position);
		CommentHolder holder;

		// Lookups happen only when a row is first inflated; reused rows take their views from the
		// tag.
		if (convertView == null) {
			holder = new CommentHolder();

			convertView = mInflater.inflate(R.layout.post_comment_item, null);
			holder.holderImageProfile = (RoundedImageView)convertView
					.findViewById(R.id.imvProfile);
			holder.holderNickName = (TextView) convertView
					.findViewById(R.id.txvNickName);
			holder.holderContents = (TextView) convertView
					.findViewById(R.id.txvContents);
			holder.holderCreatedDate = (TextView) convertView
					.findViewById(R.id.txvDate);
			convertView.setTag(holder);
		} else {
			holder = (CommentHolder) convertView.getTag();
		}

		// The image is loaded on every bind, so a reused row shows this comment's profile picture
		// rather than the previous one.
		Picasso.with(mContext)
		.load(articleInfo.getProfileImageURLString())
		.fit().centerInside()
				.into(holder.holderImageProfile);
		holder.holderNickName.setText(articleInfo.getNickName());
		holder.holderContents.setText(articleInfo.getContents());	

		// A null date clears the text, so a recycled row does not keep the previous comment's
		// date.
		if(articleInfo.getCreatedDateInMillisString() != null ){
			String strDate = SNSDateUtils.convertedStringDateyyyyMMddHHmm(articleInfo.getCreatedDateInMillisString());
			holder.holderCreatedDate.setText(strDate);
		} else {
			holder.holderCreatedDate.setText("");
		}
		
		// Each bind sets a fresh listener capturing this row's article, replacing the one from the
		// row's previous item.
		holder.holderImageProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				intent.putExtra("NickName", articleInfo.getNickName());
				intent.putExtra("Photo", articleInfo.getProfileImageURLString());
				intent.putExtra("Age", articleInfo.getAge());
				intent.putExtra("Gender", articleInfo.getGender());				
				// The context must be an Activity, because the next line casts it to set the
				// fade-in transition after starting the screen.
				mContext.startActivity(intent);
				((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.motionless);

			}

		});

		return convertView;
	}

	/**
	 * Cache of one comment row's views, filled at inflation.
	 */
	static class CommentHolder {
		RoundedImageView holderImageProfile;
		TextView holderNickName;
		TextView holderContents;
		TextView holderCreatedDate;
	}
}
