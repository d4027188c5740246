/*
 * Returns an empty string for "", "null" or "0", else the input unchanged.
 */
package jp.zalvano.kumatoku.common.util;

public class TextUtil {

    public static String isNull(String str) {
        if (str.equals("") || str.equals("null") || str.equals("0")) {
            return "";
        } else {
            return str;
        }
    }
}
