// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A lightweight object: it shares the attributes and folder links that it has no value for with
 * its sharing parent until it is materialized.
 */
public interface IDfLightObject {
    boolean isMaterialized() throws DfException;

    /** Copies the shared values and links of the parent into the object. */
    void materialize() throws DfException;
}
