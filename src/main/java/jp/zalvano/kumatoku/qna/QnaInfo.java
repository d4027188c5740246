/*
 * Holds one Q&A post: its own ids, category, urgency and comment count, plus the shared article
 * fields (profile image, contents, nickname, creation time) kept in the ArticleInfo parent. It can
 * be built with defaults or rebuilt from a Bundle whose keys match those read in the second
 * constructor. Each override here only forwards to the parent.
 */
package jp.zalvano.kumatoku.qna;

import android.os.Bundle;

import jp.zalvano.kumatoku.common.ArticleInfo;

public class QnaInfo extends ArticleInfo{

	private int mQandAId;
	private int mUserId;	
	
	// for QnA
	private int mQnaCategory;
	private int mUrgencyStatus;
	private int mCountComment;
	
	/**
	 * Defaults are category 1, urgency 1 (drawn as not urgent by QnaUrgencyContainerView) and no
	 * comments, while both ids stay 0 and the parent's text fields are set to null.
	 */
	public QnaInfo(){
		super();
		this.mQnaCategory = 1;
		this.mUrgencyStatus = 1;
		this.mCountComment = 0;
		
		// 各項目をnullにする
		mProfileImageURLString = null;
		mContents = null;
		mNickName = null;
		mCreatedDateInMillisString = null;
	}
	
	/**
	 * Bundle.getInt returns 0 for a missing key and getString returns null, so a partial Bundle
	 * gives zeros and nulls rather than an error. A missing category therefore becomes 0, not the
	 * default 1 that the no-argument constructor sets.
	 */
	public QnaInfo(Bundle aBundle){
		
		// 親クラスの変数はこっちでセット
		this.mQandAId = aBundle.getInt("QandAId");
		
		this.mUserId = aBundle.getInt("UserId");
		this.mQnaCategory = aBundle.getInt("QNA_CATEGORY");
		this.mUrgencyStatus = aBundle.getInt("URGENCY_STATUS");
		this.mCountComment = aBundle.getInt("CountComment");
		mProfileImageURLString = aBundle.getString("ProfileImage");
		mContents = aBundle.getString("Contents");
		mNickName = aBundle.getString("NickName");
		mCreatedDateInMillisString = aBundle.getString("CreatedTime");
		
	}

	@Override
	public String getCreatedDateInMillisString() {
		return super.getCreatedDateInMillisString();
	}

	public void setQnaCategory(int aCategoryIndex){ this.mQnaCategory = aCategoryIndex; }
	public int getQnaCategory(){ return this.mQnaCategory; }
	public void setUrgencyStatus(int aUrgencyIndex){ this.mUrgencyStatus = aUrgencyIndex;}
	public int getUrgencyStatus(){ return this.mUrgencyStatus; }
	public void setCountComment(int aCountComment){ this.mCountComment = aCountComment; }
	public int getCountComment(){ return this.mCountComment; }
	
	@Override
	public void setProfileImageURLString(String aImageUriString){ super.setProfileImageURLString(aImageUriString);}
	@Override
	public String getProfileImageURLString(){ return super.getProfileImageURLString();}

	@Override
	public void setContents(String aContents){
		super.setContents(aContents);
	}
	@Override
	public String getContents(){ return super.getContents(); }
	
	@Override
	public void setNickName(String aNickName){
		super.setNickName(aNickName);
	}
	
	@Override
	public String getNickName(){ return super.getNickName(); }
	
	@Override
	public void setCreatedDateInMillisString(String aDateTimeString){
		super.setCreatedDateInMillisString(aDateTimeString);
	}
	
	public int getQandAId(){ return this.mQandAId; }
	public void setQandAId(int aId){ this.mQandAId = aId; }
	public int getUserId(){ return this.mUserId; }
	public void setUserId(int aId){ this.mUserId = aId; }
}
