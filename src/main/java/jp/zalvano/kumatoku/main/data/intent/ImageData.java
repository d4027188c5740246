/*
 * Serializable wrapper around one int, set in the constructor and read through getUri.
 */
package jp.zalvano.kumatoku.main.data.intent;

import java.io.Serializable;

public class ImageData implements Serializable {

    private int uri;

    public ImageData(int uri) {
        this.uri = uri;
    }

    public int getUri() {
        return uri;
    }

}
