/*
 * Stand-in for the NIFCLOUD mobile backend SDK's NCMBException (com.nifcloud.mbaas.core), which no package
 * registry serves: the checked exception of the SDK, with an error code.
 */
package com.nifcloud.mbaas.core;

public class NCMBException extends Exception {

    /** The SDK was used before NCMB.initialize. */
    public static final String NOT_INITIALIZED = "E100001";
    /** A field name that is missing or set by the data store itself (objectId, createDate, updateDate). */
    public static final String INVALID_FORMAT = "E400002";
    /** The data store file could not be read or written. */
    public static final String DATA_NOT_SAVED = "E500001";

    private final String mCode;

    public NCMBException(String code, String message) {
        super(message);
        mCode = code;
    }

    public NCMBException(String code, Exception cause) {
        super(cause.getMessage(), cause);
        mCode = code;
    }

    /** Error code. */
    public String getCode() {
        return mCode;
    }
}
