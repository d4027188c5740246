/*
 * Holds one string constant, "result", which matches the field name in Common.
 */
package jp.zalvano.kumatoku.qna.json;

public interface ICommon {
	public static final String RESULT = "result";
}
