/*
 * Checked exception for network failures; its three constructors pass a message, a cause, or both
 * straight to Exception.
 */
package jp.zalvano.kumatoku.common.error;

/**
 * ネットワークエラーの場合にスローされます。
 */
public class NetworkErrorException extends Exception {
	public NetworkErrorException(String message) {
		super(message);
	}
	public NetworkErrorException(String message, Throwable throwable) {
		super(message, throwable);
	}
	public NetworkErrorException(Throwable throwable) {
		super(throwable);
	}
}
