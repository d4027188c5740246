/*
 * Serializable record of one entry's fields, all kept as String, plus the Result it inherits from
 * Common.
 */
package jp.zalvano.kumatoku.qna.json;

import java.io.Serializable;

public class QNAInfo extends Common implements Serializable{
	public String date;
	public String nickname;
	public String category;
	public String level;
	public String text;
	public String urgent;
	public String image_user;
	public String comment_cnt;
}
