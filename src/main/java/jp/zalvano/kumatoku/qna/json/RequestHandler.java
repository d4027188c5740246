/*
 * Declares only an empty public constructor and holds no state or behavior.
 */
package jp.zalvano.kumatoku.qna.json;

public class RequestHandler {

	public RequestHandler() {
		
	}
	
}
