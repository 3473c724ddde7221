// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A repository type, and the data type codes of attributes (as in dm_type.attr_type).
 */
public interface IDfType {
    int DF_BOOLEAN = 0;
    int DF_INTEGER = 1;
    int DF_STRING = 2;
    int DF_ID = 3;
    int DF_TIME = 4;
    int DF_DOUBLE = 5;

    /** True if this type is a subtype (direct or not) of the named type. */
    boolean isSubTypeOf(String typeName) throws DfException;
}
