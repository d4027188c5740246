/*
 * Holds twelve snake_case string constants. Seven of them, such as date, text and comment_cnt,
 * equal field names of QNAInfo. Age, gender, qanda_id, user_id and birthday have no such field,
 * and QNAInfo's level has no constant here.
 */
package jp.zalvano.kumatoku.qna.json;

public interface IQNAInfo {
	public static final String COMMENT_CNT = "comment_cnt";
	public static final String DATE = "date";
	public static final String AGE = "age";
	public static final String GENDER = "gender";
	public static final String NICKNAME = "nickname";
	public static final String CATEGORY = "category";
	public static final String QANDA_ID = "qanda_id";
	public static final String USER_ID = "user_id";
	public static final String TEXT = "text";
	public static final String IMAGE_USER = "image_user";
	public static final String URGENT = "urgent";
	public static final String BIRTHDAY = "birthday";
}
