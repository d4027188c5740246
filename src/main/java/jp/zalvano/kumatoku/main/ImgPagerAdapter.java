/*
 * Pages through a list of image paths, each page showing one image with a delete button.
 * mIsPosting picks how a path is loaded: as a local File while posting, or as a string Picasso
 * resolves otherwise, in which case the delete button is hidden. Tapping an image opens
 * PhotoViewPagerActivity with the whole list, the tapped index and the same flag.
 */
package jp.zalvano.kumatoku.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.activity.PhotoViewPagerActivity;

public class ImgPagerAdapter extends PagerAdapter {
    private Context mContext;

    LayoutInflater _inflater = null;

    private ArrayList<String> mImageList;

    /**
     * True while composing a post; it controls the delete button and the load form, and is passed
     * on to the photo viewer.
     */
    private boolean mIsPosting;


    public ImgPagerAdapter(Context context, ArrayList<String> imagePathList, boolean isPosting) {
        mContext = context;
        mImageList = imagePathList;
        mIsPosting = isPosting;

        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        RelativeLayout rlViewPager = (RelativeLayout) _inflater.inflate(R.layout.view_pager_item_image_delete_btn, null);
        ImageView imageViewPager = (ImageView) rlViewPager.findViewById(R.id.imageViewPager);
        String strPath = mImageList.get(position);
        // Picasso lets a later request into the same ImageView replace this one, so the branch
        // below decides what is finally shown.
        Picasso.with(mContext).load(new File(strPath)).fit().centerInside().into(imageViewPager);


        ImageButton imageButtonDelete = (ImageButton) rlViewPager.findViewById(R.id.imageButtonDelete);

        if (!mIsPosting) {
            imageButtonDelete.setVisibility(View.GONE);
            Picasso.with(mContext).load(strPath).fit().centerInside().into(imageViewPager);
        } else {
            Picasso.with(mContext).load(new File(strPath)).fit().centerInside().into(imageViewPager);
        }

        //拡大縮小
        imageViewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhotoViewPagerActivity.class);
                intent.putStringArrayListExtra("ContentImage", mImageList);
                // position is final so the listener keeps this page's index.
                intent.putExtra("IndexPosition", position);
                intent.putExtra("isPosting", mIsPosting);
                // mContext must be an Activity for the transition override cast that follows.
                mContext.startActivity(intent);
                ((Activity) mContext ).overridePendingTransition(R.anim.fade_in, R.anim.motionless);
            }
        });

        container.addView(rlViewPager);
        return rlViewPager;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mImageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity with the layout returned from instantiateItem.
        return view == object;
    }
}
