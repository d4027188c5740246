/*
 * Stand-in for the NIFCLOUD mobile backend SDK's DoneCallback (com.nifcloud.mbaas.core), which no package
 * registry serves: called when a save has finished.
 */
package com.nifcloud.mbaas.core;

public interface DoneCallback {
    /** @param e null on success, otherwise the error */
    void done(NCMBException e);
}
