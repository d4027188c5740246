/*
 * Serializable pair of result code and error text, both null until assigned.
 */
package jp.zalvano.kumatoku.main.data.json;

import java.io.Serializable;

public class Result implements Serializable {

    public String resultCode;
    public String err;
}
