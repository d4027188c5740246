/*
 * Groups shared string constants; IKey holds the key "coupon".
 */
package jp.zalvano.kumatoku.common.constant;

public interface IIntent
{
	public interface IKey
	{
		String COUPON = "coupon";
	}
}
