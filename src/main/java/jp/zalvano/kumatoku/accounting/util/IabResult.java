package jp.zalvano.kumatoku.accounting.util;

/**
 * アプリ内課金の処理結果。
 * レスポンスコードとメッセージを持つ。メッセージは「メッセージ (response: コード:説明)」の形式
 * （例: "User canceled. (response: -1005:User cancelled)"）。
 */
public class IabResult {
	int mResponse;
	String mMessage;

	/**
	 * コンストラクタ
	 *
	 * @param response レスポンスコード
	 * @param message メッセージ（空ならレスポンスコードの説明のみ）
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	/** メッセージを返却 */
	public String getMessage() { return mMessage; }

	/** 成功（レスポンスコード 0）ならtrue */
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

	/** 失敗ならtrue */
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + getMessage(); }
}
