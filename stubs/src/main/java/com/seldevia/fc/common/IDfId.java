// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

/**
 * An object id: 16 hexadecimal digits. toString() returns the same text as getId().
 */
public interface IDfId {
    String getId();

    /** True for the null id (all zeros or empty). */
    boolean isNull();

    /** True for 16 hexadecimal digits, not all zero. */
    boolean isObjectId();
}
