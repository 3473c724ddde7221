// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

/**
 * An object of the repository. Attributes are read and written by name (any case); an unset value
 * reads as "", 0 or null (time).
 */
public interface IDfPersistentObject {
    /** The id, given when the object is made (before its first save). */
    IDfId getObjectId();

    IDfSession getSession();

    String getString(String attrName) throws DfException;

    int getInt(String attrName) throws DfException;

    IDfTime getTime(String attrName) throws DfException;

    void setString(String attrName, String value) throws DfException;

    void setInt(String attrName, int value) throws DfException;

    void setBoolean(String attrName, boolean value) throws DfException;

    void setDouble(String attrName, double value) throws DfException;

    void setTime(String attrName, IDfTime value) throws DfException;

    void setId(String attrName, IDfId value) throws DfException;

    /** Writes the object to the repository (a new one is inserted, a stored one updated). */
    void save() throws DfException;

    /** Removes the object from the repository. */
    void destroy() throws DfException;

    /** Drops the unsaved changes: the object reads again what the repository holds. */
    void revert() throws DfException;
}
