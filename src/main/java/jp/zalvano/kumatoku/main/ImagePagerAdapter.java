/*
 * Shows a swipeable page for each image URL in a list. instantiateItem inflates a page, adds it to
 * the container and hands its ImageView to an ImageGetTask, which downloads and decodes the bitmap
 * off the UI thread and sets it when done. The page layout itself is the key that isViewFromObject
 * matches.
 */
package jp.zalvano.kumatoku.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import jp.zalvano.kumatoku.R;

public class ImagePagerAdapter extends PagerAdapter {

    List<String> list;
    LayoutInflater mInflater = null;

    public ImagePagerAdapter(Context context, List<String> lists) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        list = lists;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.fragement_each_page, null);
        // mImageView is overwritten for each page, so each task keeps its own reference to the
        // view it fills.
        mImageView = (ImageView) layout.findViewById(R.id.img);

        new ImageGetTask(mImageView).execute(list.get(position));

        container.addView(layout);
        return layout;
    }

    private ImageView mImageView;


    class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView image;

        public ImageGetTask(ImageView image) {
            this.image = image;
        }

        // doInBackground は Background処理を行う。
        // execute()の引数が複数あっても、doInBackground()は String... srcsで
        //前の引数をまとめる。（Overloadingとかではないよ）
        @Override
        protected Bitmap doInBackground(String... srcs) {
            // preview
            for (int i = 0; i < srcs.length; i++) {
                System.out.println(srcs[i]);
            }
            try {
                // Only the first argument is fetched; an IOException while opening or reading
                // yields null.
                URL url = new URL(srcs[0]);
                InputStream is = url.openStream();
                Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();
                return bm;
            } catch (IOException e) {
                return null;
            }
        }

        // onPostExecute は、重い処理が終わった時に呼ばれるので、ここでUIスレッドの処理をする
        @Override
        protected void onPostExecute(Bitmap bm) {
            // Runs on the UI thread; a null bitmap from a failed download leaves the view with no
            // image.
            image.setImageBitmap(bm);
        }
    }

    /**
     * The cast requires the container to be a ViewPager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null or empty list gives zero pages.
        if (list == null || list.isEmpty())
            return 0;
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
