/*
 * Holds two string constants; ERR equals the err field name of Result.
 */
package jp.zalvano.kumatoku.qna.json;

public interface IResult {
	public static final String RESULT_CODE = "result_code";
	public static final String ERR = "err";
}
