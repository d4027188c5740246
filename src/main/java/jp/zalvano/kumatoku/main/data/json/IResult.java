/*
 * Key strings for the result code and error, matching Result's two fields.
 */
package jp.zalvano.kumatoku.main.data.json;

public interface IResult {

    String RESULT_CODE = "result_code";     // 結果コード
    String ERR = "err";                     // エラーコード
}
