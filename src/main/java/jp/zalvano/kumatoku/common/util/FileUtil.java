/*
 * Checks whether a named SQLite database in the app's database directory opens and yields user
 * info, and copies an asset of the same name into that directory. Both methods resolve the path
 * with Context.getDatabasePath, so the same file name points both at the same file. Both report
 * failure as false instead of throwing.
 */
package jp.zalvano.kumatoku.common.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.zalvano.kumatoku.common.db.Dao;

public class FileUtil {

    /**
     * DBファイルが存在しているかどうか判定
     *
     * @param context  Contextクラス
     * @param fileName ファイル名
     * @return true:  DBが存在する | false: DBが存在しない
     */
    public static boolean isDB(Context context, String fileName) {
        String pathStr = context.getDatabasePath(fileName).getAbsolutePath();// DBのPathを取得
        boolean exsitDB = false;
        SQLiteDatabase db = null;

        Log.d("TAG_DB", "DB Path : " + pathStr);

        // A missing or unreadable file makes openDatabase throw SQLiteException, which is caught
        // below and leaves the result false; the Dao query runs only after the file opened.
        try {
            //DBを取得、存在チェック用なので読み取り専用で開く
            db = SQLiteDatabase.openDatabase(pathStr, null, SQLiteDatabase.OPEN_READONLY);

            Dao dao = new Dao(context, fileName);

            //ユーザ情報が取得できればDBがあると判定
            if(dao.selectUserInfo() != null){
                exsitDB = true;
            }
        } catch (SQLiteException e) {
            Log.e("TAG_DB", "SQLiteException : " + e.getMessage());
        } catch (Exception e) {
            Log.e("TAG_DB", "Exception : " + e.getMessage());
        } finally {
            // db stays null when openDatabase threw, so close is attempted only on a handle that
            // was obtained.
            if(db != null){
                db.close();
            }
        }
        Log.d("TAG_DB", "exsitDB : " + exsitDB);
        return exsitDB;
    }

    /**
     * assetsフォルダにあるDBファイルを
     * DBディレクトリにコピーする
     *
     * @param context  Contextクラス
     * @param fileName ファイル名
     * @return true: 取得成功 | false: 取得失敗
     */
    public static boolean copyAssetsDB(Context context, String fileName) {

        String pathStr = context.getDatabasePath(fileName).getAbsolutePath();
        boolean result = false;
        try {
            InputStream is = context.getAssets().open(fileName);
            OutputStream os = new FileOutputStream(pathStr);

            byte[] buf = new byte[1024];
            int size = -1;
            // read returns -1 at end of stream, ending the loop; each pass writes only the size
            // bytes actually read, so a short final chunk is copied exactly.
            while ((size = is.read(buf)) > 0) {
                os.write(buf, 0, size);
            }

            os.flush();
            os.close();
            is.close();

            result = true;
        } catch (IOException e) {
            return false;
        }
        return result;
    }
}
