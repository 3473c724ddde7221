// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations.contentpackage;

import com.seldevia.fc.common.IDfTime;

/**
 * A typed attribute value of a package item. getDataType() is one of the IDfType.DF_* constants.
 */
public interface IDfDataValue {
    int getDataType();

    boolean asBoolean();

    IDfTime asDateTime();

    double asDouble();

    int asInteger();

    String asString();
}
