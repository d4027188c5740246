/*
 * Helpers for a picked profile photo: read its stored rotation from MediaStore, scale and rotate
 * the bitmap to fit the screen, write it as a JPEG to the app cache directory under a fixed name,
 * and delete that file again. saveTempProfileImage returns the cache directory path rather than
 * the file path. deleteTempProfileImage expects that same directory path and appends the fixed
 * name, so the two go together.
 */
package jp.zalvano.kumatoku.common;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 画像処理に関するUtilクラス
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * 引数の画像をスクリーンサイズにリサイズ
     * @param activity 画面サイズ取得に使うActivity
     * @param src 元画像
     * @param rotateAngle 回転角度(0なら回転しない)
     * @return リサイズ後の画像(srcがnullならnull)
     */
    public static Bitmap resizeBitmapToDisplaySize(Activity activity, Bitmap src, int rotateAngle) {
        if (src == null) {
            return null;
        }

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        Log.d(TAG, "srcWidth = " + String.valueOf(srcWidth) + " px, srcHeight = " + String.valueOf(srcHeight) + " px");

        // リサイズ（スケーリング）に必要なMatrixオブジェクトを生成
        Matrix mat = new Matrix();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float screenWidth = metrics.widthPixels;
        float screenHeight = metrics.heightPixels;
        Log.d(TAG, "screenWidth = " + String.valueOf(screenWidth) + " px, screenHeight = " + String.valueOf(screenHeight) + " px");

        // The smaller ratio is used so the whole image fits: a 1080x1920 screen and a 3000x4000
        // photo give 0.36 and 0.48, so 0.36 yields 1080x1440. Images smaller than the screen are
        // enlarged.
        float widthScaleRate = screenWidth / srcWidth;
        float heightScaleRate = screenHeight / srcHeight;
        Log.d(TAG, "widthScale = " + String.valueOf(widthScaleRate) + ", heightScale = " + String.valueOf(heightScaleRate));

        // リサイズ率をMatrixにセットする
        if(widthScaleRate > heightScaleRate) {
            mat.postScale(heightScaleRate, heightScaleRate);
        } else {
            mat.postScale(widthScaleRate, widthScaleRate);
        }

        // Rotation comes after scaling on the same matrix, so at 90 or 270 degrees the returned
        // width and height are swapped.
        if(rotateAngle != 0) {
            mat.postRotate(rotateAngle);
        }

        Bitmap dst = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, mat, true);

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();
        Log.d(TAG, "dstWidth = " + String.valueOf(dstWidth) + " px, dstHeight = " + String.valueOf(dstHeight) + " px");
        return dst;
    }

    /**
     * 指定したイメージの回転角度を取得
     * @param activity ContentResolver取得に使うActivity
     * @param uri 画像のURI
     * @return 回転角度
     */
    public static int getOrientation(Activity activity, Uri uri) {
        // Only the first row is read, without a check, so the uri must resolve to an image row
        // that has this column.
        Cursor cursor = MediaStore.Images.Media.query(activity.getContentResolver(), uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION });
        cursor.moveToFirst();
        int rotateAngle = cursor.getInt(0);
        cursor.close();
        return rotateAngle;
    }

    /**
     * 指定したBitmapをJPEGに変換して、一時的にキャッシュディレクトリに保存<br>
     * ファイル名は"kumatoku_profile_image.jpg"に決め打ち<br>
     * @param activity キャッシュディレクトリ取得に使うActivity
     * @param bitmap 保存する画像
     * @return 保存先ディレクトリのパス(失敗時はnull)
     */
    public static String saveTempProfileImage(Activity activity, Bitmap bitmap) {
        try {
            File cacheDir = activity.getCacheDir();
            String path = cacheDir.getPath();

            // A null bitmap returns null, the same as a write failure.
            if(bitmap == null) {
                return null;
            }
            // Bitmap保存
            FileOutputStream fos = new FileOutputStream(new File(cacheDir, "kumatoku_profile_image.jpg"));
            // Quality 100 is the highest JPEG setting; with the fixed name, each save overwrites
            // the previous file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            return path;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The result of delete is ignored, so a missing file is not reported.
     */
    public static void deleteTempProfileImage(String path) {
        File imgFile = new File(path + "/kumatoku_profile_image.jpg");
        imgFile.delete();
    }
}
