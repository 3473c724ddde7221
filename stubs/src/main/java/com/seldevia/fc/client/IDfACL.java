// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * The access control list of an object.
 */
public interface IDfACL {
    /** Gives the accessor the permit. */
    void grant(String accessorName, int permit, String extendedPermit) throws DfException;
}
