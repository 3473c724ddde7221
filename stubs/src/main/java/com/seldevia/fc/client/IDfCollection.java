// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * The rows of a query. Columns are named without regard to case.
 */
public interface IDfCollection {
    /** Moves to the next row; false when there is none. */
    boolean next() throws DfException;

    String getString(String attrName) throws DfException;

    int getInt(String attrName) throws DfException;

    boolean getBoolean(String attrName) throws DfException;

    IDfId getId(String attrName) throws DfException;

    IDfValue getValue(String attrName) throws DfException;

    /** All values of the attribute in the row, joined by the separator. */
    String getAllRepeatingStrings(String attrName, String separator) throws DfException;

    void close() throws DfException;
}
