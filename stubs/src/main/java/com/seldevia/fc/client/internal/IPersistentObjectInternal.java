// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client.internal;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;

public interface IPersistentObjectInternal {
    /** Attaches the aspect and returns the object to use from now on. */
    IDfPersistentObject attachAspect(String aspectName) throws DfException;
}
