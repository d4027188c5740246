/*
 * Reads this app's version code and name from PackageManager and formats dates with
 * SimpleDateFormat patterns, including the day before a given date string. Lookup failures fall
 * back to 0 or an empty string.
 */
package jp.zalvano.kumatoku.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SystemUtil {

    private static String TAG = SystemUtil.class.getSimpleName();

    public static int getVersionCode(final Context context) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(final Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getSystemDateString(final String style) {
        // A new formatter per call, using the default locale and time zone; an invalid pattern
        // makes the constructor throw IllegalArgumentException.
        SimpleDateFormat dateFormat = new SimpleDateFormat(style);
        Log.d(TAG, "dateFormat : " + dateFormat);
        return dateFormat.format(new Date());
    }

    public static String getSystemDateString(final String style, Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(style);
        return dateFormat.format(date);
    }

    public static String getSystemPreviousDateString(String style, String strDate) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(style);

        try {
            calendar.setTime(dateFormat.parse(strDate));
            // Calendar is lenient by default, so subtracting one from day 1 rolls back to the last
            // day of the previous month.
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return getSystemDateString(style, calendar.getTime());
    }
}
