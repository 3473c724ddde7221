// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client.aspect;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

/**
 * An object that can carry aspects.
 */
public interface IDfAspects {
    /** The names of the aspects attached to the object. */
    IDfList getAspects() throws DfException;
}
