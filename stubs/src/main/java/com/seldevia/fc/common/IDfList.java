// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

/**
 * An untyped list.
 */
public interface IDfList {
    int getCount();

    Object get(int index);

    String getString(int index);

    void append(Object value);

    void appendString(String value);

    void remove(int index);

    void removeAll();

    /** The index of the first element equal to the string, or -1. */
    int findStringIndex(String value);
}
