/*
 * Turns server timestamps of the form "/Date(millis)/" into Japanese-style date text, and sorts a
 * birth date into a ten-year age band. Each public formatter hands its own SimpleDateFormat
 * pattern to convertedDateString, which does all the parsing. getAgeFromBirthday packs today and
 * the birth date into yyyyMMdd integers, takes whole years from their difference, and getAge maps
 * those years to a band from 0 to 9.
 */
package jp.zalvano.kumatoku.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SNSDateUtils {
    /**
     * 変換日時文字列
     * M月d日 HH:mm
     * @param baseDateStr
     * @return
     */
    public static String convertedStringDateMdHm(String baseDateStr) {
       return convertedDateString(baseDateStr, "M月d日 HH:mm");
    }
    
    /**
     * 変換日時文字列
     * M月d日
     * @param baseDateStr
     * @return
     */
    public static String convertedStringDateMd(String baseDateStr) {
    	return convertedDateString(baseDateStr, "M月d日");
    }
    
    /**
     * 変換日時文字列
     * yyyy年M月d日
     * @param baseDateStr
     * @return
     */
    public static String convertedStringDateYYYYMd(String baseDateStr) {
    	return convertedDateString(baseDateStr, "yyyy年M月d日");
    }
    
    /**
     * 変換日時文字列
     * yyyy年M月d日 HH:mm
     * @param baseDateStr
     * @return
     */
    public static String convertedStringDateyyyyMMddHHmm(String baseDateStr) {
    	return SNSDateUtils.convertedDateString(baseDateStr, "yyyy年M月d日 HH:mm");
    }
    

    /**
     * 変換日時文字列
     * yyyy/M/d HH:mm
     * @param baseDateStr
     * @return
     */
    public static String convertedStringDateyyyyMMddHHmmSlash(String baseDateStr) {
    	return SNSDateUtils.convertedDateString(baseDateStr, "yyyy/M/d HH:mm");
    }

    private static String convertedDateString(String baseDateStr, String pattern) {
        Calendar calendar = Calendar.getInstance();
        // Only the "/Date(" and ")/" wrappers are removed, and what is left must parse as a long.
        // For example, "/Date(0)/" becomes 0 (the epoch), shown in the device's default time zone.
        // Any other leftover text throws NumberFormatException, and a null input throws
        // NullPointerException.
        calendar.setTimeInMillis(Long.valueOf(baseDateStr
                .replace("/Date(", "")
                .replace(")/", "")));
        // The patterns contain literal 年, 月 and 日, so the output always reads in Japanese order
        // whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.JAPANESE);
        return sdf.format(calendar.getTime());
    }
    
    /**
     * 生年月日から年齢(0～9)を算出する
     * 
     * @param yyyy
     * @param mm
     * @param dd
     */
    public static int getAgeFromBirthday(int yyyy, int mm, int dd) {

    	// The value 10 lies outside the 0–9 range that getAge can return, so callers can tell this
    	// case apart from a real band.
    	if(yyyy == 9999) {
    		return 10;  // 年齢不明
    	}
    	
    	Calendar calendar = Calendar.getInstance();
    	// The month and day are zero-padded so that the integer orders like the date itself: year
    	// Y, month M and day D give Y*10000 + M*100 + D.
    	int intNowDate = Integer.parseInt( String.valueOf( calendar.get( Calendar.YEAR ) ) + String.format( "%02d", calendar.get( Calendar.MONTH ) + 1 ) + String.format( "%02d", calendar.get( Calendar.DATE ) ) );
    	int intBirthDate = Integer.parseInt( String.valueOf( yyyy) + String.format( "%02d", mm ) + String.format( "%02d", dd ) );
    	
    	// Integer division counts only completed years, because the MMdd digits borrow when the
    	// birthday is still to come this year. For example, a 30-year gap with today at 0301 and
    	// the birthday at 0302 gives 299999 / 10000 = 29.
    	int difference = ( intNowDate - intBirthDate ) / 10000;
    	return SNSDateUtils.getAge(difference);
    }
    
    /**
     * 現在の年齢を取得
     * @param difference ( ( 現在の日にち ) - ( 誕生日の日にち ) ) / 10000
     */
    private static int getAge(int difference) {
        // A negative difference (a birth date in the future) also falls here and gives 0.
        if (difference < 10) {
        	return 0;
        } else if (10 <= difference && difference < 20) {
        	return 1;
        } else if (20 <= difference && difference < 30) {
        	return 2;
        } else if (30 <= difference && difference < 40) {
            return 3;
        } else if (40 <= difference && difference < 50) {
            return 4;
        } else if (50 <= difference && difference < 60) {
            return 5;
        } else if (60 <= difference && difference < 70) {
            return 6;
        } else if (70 <= difference && difference < 80) {
            return 7;
        } else if (80 <= difference && difference < 90) {
            return 8;
        } else {
            return 9;
        }
    }
}
