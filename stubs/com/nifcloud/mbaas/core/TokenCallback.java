/*
 * Stand-in for the NIFCLOUD mobile backend SDK's TokenCallback (com.nifcloud.mbaas.core), which no package
 * registry serves: called with the device token of the current installation.
 */
package com.nifcloud.mbaas.core;

public interface TokenCallback {
    /** @param token the device token (null on error); @param e null on success, otherwise the error */
    void done(String token, NCMBException e);
}
