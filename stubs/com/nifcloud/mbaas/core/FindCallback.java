/*
 * Stand-in for the NIFCLOUD mobile backend SDK's FindCallback (com.nifcloud.mbaas.core), which no package
 * registry serves: called with the objects a query found.
 */
package com.nifcloud.mbaas.core;

import java.util.List;

public interface FindCallback<T extends NCMBObject> {
    /** @param results the objects found (empty when none); @param e null on success, otherwise the error */
    void done(List<T> results, NCMBException e);
}
