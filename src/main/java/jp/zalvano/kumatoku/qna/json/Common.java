/*
 * Serializable base type; subclasses such as QNAInfo inherit its Result field.
 */
package jp.zalvano.kumatoku.qna.json;

import java.io.Serializable;

public class Common implements Serializable{
	public Result result;
}
