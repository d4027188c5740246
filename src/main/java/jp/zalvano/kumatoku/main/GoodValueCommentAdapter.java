/*
 * Binds a list of PostInfo comments to list rows showing profile picture, nickname, text, date,
 * age, gender and a coupon rating. getView inflates a row once, caches its child views in a
 * CommentHolder kept as the view's tag, and on every bind rewrites each field so recycled rows
 * carry nothing over from earlier items. A missing profile URL falls back to a gender drawable
 * through setGenderImage, and tapping the picture opens UserInfoActivity with the poster's
 * details.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.SNSDateUtils;
import jp.zalvano.kumatoku.common.activity.UserInfoActivity;

public class GoodValueCommentAdapter extends ArrayAdapter<PostInfo> {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The same list object handed to ArrayAdapter; getView reads each row from it by position.
     */
    private ArrayList<PostInfo> mItemList;

    private final int TYPE_LEFT = 0;
    private final int TYPE_RIGHT = 1;

    public GoodValueCommentAdapter(Context context, int resource, ArrayList<PostInfo> list) {
        super(context, resource, list);
        mContext = context;
        mItemList = list;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private Drawable getDrawable(int resId) {
        return mContext.getResources().getDrawable(resId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHolder holder;
        PostInfo articleInfo = mItemList.get(position);

        // A new row is inflated by view type and its children are looked up once; a recycled row
        // reuses the holder from its tag.
        if (convertView == null) {
            int type = getItemViewType(position);
            if (convertView == null) {
                switch (type) {
                    case TYPE_LEFT:
                        convertView = mInflater.inflate(R.layout.chara_left_comment_item, null);
                        break;
                    case TYPE_RIGHT:
                        convertView = mInflater.inflate(R.layout.coupon_comment_item, null);
                        break;
                }
            }
            holder = new CommentHolder();
            holder.holderImageProfile = (RoundedImageView) convertView.findViewById(R.id.imvProfile);
            holder.holderNickName = (TextView) convertView.findViewById(R.id.txvNickName);
            holder.holderContents = (TextView) convertView.findViewById(R.id.txvContents);
            holder.holderCreatedDate = (TextView) convertView.findViewById(R.id.txvDate);
            holder.holderGender = (TextView) convertView.findViewById(R.id.txtGender);
            holder.holderAge = (TextView) convertView.findViewById(R.id.txtAge);
            holder.holderRatingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
            // Storing the holder as the tag lets later binds of this recycled view skip
            // findViewById.
            convertView.setTag(holder);
        } else {
            holder = (CommentHolder) convertView.getTag();
        }

        // Profile image
        if (!articleInfo.getProfileImageURLString().isEmpty()) {
            // Picasso fits and centres the remote image inside the view; an empty URL uses the
            // gender drawable instead.
            Picasso.with(mContext)
                    .load(articleInfo.getProfileImageURLString())
                    .fit()
                    .centerInside()
                    .into(holder.holderImageProfile);
        } else {
            setGenderImage(holder, articleInfo.getGender());
        }

        // Nick name
        String nickName = articleInfo.getNickName().toString();
        // The view is set back to VISIBLE when there is text, since a recycled row may still be
        // GONE from a previous item.
        if (nickName != null && !nickName.equals("")) {
            holder.holderNickName.setText(articleInfo.getNickName());
            holder.holderNickName.setVisibility(View.VISIBLE);
        } else {
            holder.holderNickName.setVisibility(View.GONE);
        }

        // Contents
        String contents = articleInfo.getContents().toString();
        // Same show-or-hide rule as the nickname.
        if (contents != null && !contents.isEmpty()) {
            holder.holderContents.setText(articleInfo.getContents());
            holder.holderContents.setVisibility(View.VISIBLE);
        } else {
            holder.holderContents.setVisibility(View.GONE);
        }


        // Date
        if (articleInfo.getDate() != null) {
            // Formatted by SNSDateUtils.convertedStringDateMdHm; a null date clears the text so a
            // recycled row does not keep an old date.
            String createdDateText = SNSDateUtils.convertedStringDateMdHm(articleInfo.getDate());
            holder.holderCreatedDate.setText(createdDateText);
        } else {
            holder.holderCreatedDate.setText("");
        }

        // アイコンをクリック
        holder.holderImageProfile.setOnClickListener(new View.OnClickListener() {
            // A new listener is set on every bind so it captures this row's articleInfo, not the
            // item the view was first built for.
            @Override
            public void onClick(View v) {
                // Passes nickname, photo URL, age code and gender code under the keys NickName,
                // Photo, Age and Gender; the receiving screen must read the same keys.
                Intent intent = new Intent(mContext, UserInfoActivity.class);
                intent.putExtra("NickName", articleInfo.getNickName());
                intent.putExtra("Photo", articleInfo.getProfileImageURLString());
                intent.putExtra("Age", articleInfo.getAge());
                intent.putExtra("Gender", articleInfo.getGender());
                // The transition override that follows casts mContext, so the adapter needs an
                // Activity as its context.
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.motionless);
            }
        });

        //Show Age
        int age = articleInfo.getAge();
        // The stored value is used directly as an array index, so it must lie within the resource
        // array's bounds.
        String strAge = mContext.getResources().getStringArray(R.array.spnAgeCreateAccount)[age];
        // 表示処理
        holder.holderAge.setText(strAge);
        //Show Gender
        int gender = articleInfo.getGender();
        // The same index rule applies here.
        String strGender = mContext.getResources().getStringArray(R.array.spnGender)[gender];
        // 表示処理
        holder.holderGender.setText(strGender);
        //rating bar value
        holder.holderRatingBar.setRating(articleInfo.getRatingCoupon());
        return convertView;
    }

    /**
     * Maps gender code 0 to profile_m, 1 to profile_f and 2 to user_icon_default; any other code
     * loads nothing, so the view keeps whatever image it held.
     */
    private void setGenderImage(CommentHolder holder, int gender) {
        switch (gender) {
            case 0:
                Picasso.with(mContext)
                        .load(R.drawable.profile_m)
                        .fit()
                        .centerInside()
                        .into(holder.holderImageProfile);
                break;
            case 1:
                Picasso.with(mContext)
                        .load(R.drawable.profile_f)
                        .fit()
                        .centerInside()
                        .into(holder.holderImageProfile);
                break;
            case 2:
                Picasso.with(mContext)
                        .load(R.drawable.user_icon_default)
                        .fit()
                        .centerInside()
                        .into(holder.holderImageProfile);
                break;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching TYPE_LEFT and TYPE_RIGHT; ListView keeps a separate recycle pool for
        // each type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The same type for all positions, so every row, new or recycled, uses the
        // coupon_comment_item layout.
        return TYPE_RIGHT;
    }

    /**
     * Caches one row's child views; its fields are filled only in getView.
     */
    static class CommentHolder {
        RoundedImageView holderImageProfile;
        TextView holderNickName;
        TextView holderContents;
        TextView holderGender;
        TextView holderAge;
        TextView holderCreatedDate;
        RatingBar holderRatingBar;
    }

}
