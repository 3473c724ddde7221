// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations.contentpackage;

import com.seldevia.fc.client.IDfEnumeration;

/**
 * The object name and attribute values that a caller gives for an imported object.
 */
public interface IDfImportPackageItem {
    String getObjectName();

    /** The names (String) of the single-valued attributes. */
    IDfEnumeration getAttrNames();

    IDfDataValue getAttrValue(String attrName);

    /** The names (String) of the repeating attributes whose values are replaced. */
    IDfEnumeration getReplaceRepeatingAttrNames();

    /** The values (IDfDataValue) of a repeating attribute, in order. */
    IDfEnumeration getRepeatingAttrValues(String attrName);
}
