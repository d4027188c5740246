package jp.zalvano.kumatoku.accounting.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it an IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
	IabResult mResult;

	/**
	 * コンストラクタ
	 *
	 * @param r IAB結果
	 */
	public IabException(IabResult r) {
		// Every constructor ends in the (IabResult, Exception) one, so the exception message
		// always comes from the result.
		this(r, null);
	}

	/**
	 * コンストラクタ
	 *
	 * @param response レスポンスコード
	 * @param message メッセージ
	 */
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * コンストラクタ
	 *
	 * @param r IAB結果
	 * @param cause エラー
	 */
	public IabException(IabResult r, Exception cause) {
		// The result must not be null, because its message is read here.
		super(r.getMessage(), cause);
		mResult = r;
	}

	/**
	 * コンストラクタ
	 *
	 * @param response レスポンスコード
	 * @param message メッセージ
	 * @param cause エラー
	 */
	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** IAB レスポンスを返却 */
	public IabResult getResult() { return mResult; }
};
