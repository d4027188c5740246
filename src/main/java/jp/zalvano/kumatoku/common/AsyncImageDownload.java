/*
 * Loads a bitmap from a URL on a background thread and shows it in the given ImageView.
 * doInBackground first looks up the static ImageCache by URL string, and only on a miss opens the
 * stream, decodes it and stores the result. onPostExecute then sets whatever came back, which is
 * null when the URL is malformed or reading fails.
 */
package jp.zalvano.kumatoku.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncImageDownload extends AsyncTask<String, Void, Bitmap>  {
    private Context mContext;
    private ImageView mImageVIew;

    public AsyncImageDownload(Context context, ImageView imageView) {
        mContext = context;
        mImageVIew = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        Bitmap image = null;
        // Tasks sharing one Context run this block one at a time, so a second task for the same
        // URL finds the image already cached.
        synchronized (mContext) {
            try {
                image = ImageCache.getImage(url[0]);
                if (image == null) {
                    InputStream in = new URL(url[0]).openStream();
                    image = BitmapFactory.decodeStream(in);
                    in.close();
                    ImageCache.setImage(url[0], image);
                }
            } catch (MalformedURLException e) {
                return null;
            } catch (IOException e) {
                return null;
            }
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        mImageVIew.setImageBitmap(result);
    }
}
