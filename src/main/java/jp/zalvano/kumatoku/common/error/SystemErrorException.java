/*
 * Checked exception for system failures; its three constructors pass a message, a cause, or both
 * straight to Exception.
 */
package jp.zalvano.kumatoku.common.error;

/**
 * システムエラーで発生します。
 */
public class SystemErrorException extends Exception {
	public SystemErrorException(String message) {
		super(message);
	}
	public SystemErrorException(String message, Throwable throwable) {
		super(message, throwable);
	}
	public SystemErrorException(Throwable throwable) {
		super(throwable);
	}
}
