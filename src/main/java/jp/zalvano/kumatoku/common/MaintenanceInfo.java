/*
 * Holds a maintenance status code and message, as public fields that also have plain getters and
 * setters.
 */
package jp.zalvano.kumatoku.common;

// メンテナンス時情報を保持するクラス
public class MaintenanceInfo {
	public int mStatus;
	public String mMessage;
	public void setStatus(int status) {
		this.mStatus = status;
	}
	public int getStatus() {
		return this.mStatus;
	}
	public void setMessage(String message) {
		this.mMessage = message;
	}
	public String getMessage() {
		return this.mMessage;
	}
}
