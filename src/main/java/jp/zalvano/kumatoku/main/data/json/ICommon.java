/*
 * Key name constant for the result block, implicitly public static final.
 */
package jp.zalvano.kumatoku.main.data.json;

public interface ICommon {

    String RESULT = "result";               // 結果ブロック
}
