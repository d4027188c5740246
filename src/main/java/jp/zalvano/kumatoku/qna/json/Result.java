/*
 * Serializable pair of strings: a result code and an error text, held by Common.
 */
package jp.zalvano.kumatoku.qna.json;

import java.io.Serializable;

public class Result implements Serializable{
        public String resultCode;
        public String err;
}
