/*
 * Serializable base that gives subclasses such as Bargain a shared result field.
 */
package jp.zalvano.kumatoku.main.data.json;

import java.io.Serializable;

public class Common implements Serializable {

    public Result result;
}
