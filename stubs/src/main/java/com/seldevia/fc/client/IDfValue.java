// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A value of a collection column.
 */
public interface IDfValue {
    /** The value as text; "" for no value. */
    String asString() throws DfException;
}
