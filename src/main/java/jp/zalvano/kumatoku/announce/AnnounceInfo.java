/*
 * Holds one notice's title, detail and date; AnnounceActivity fills it, and the adapter and click
 * handler read it.
 */
package jp.zalvano.kumatoku.announce;

/** お知らせ情報 */
public class AnnounceInfo {

	/** タイトル */
	public String mTitle;

	/** 詳細 */
	public String mDetail;

	/** 日付 */
	public String mDate;

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setDetail(String detail) {

		this.mDetail = detail;
	}

	public String getDetail() {
		return mDetail;
	}

	/**
	 * This holds a /Date(millis)/ string, or stays null when the notice had no date.
	 */
	public void setDate(String date) {
		this.mDate = date;
	}

	public String getDate() {
		return mDate;
	}
}
