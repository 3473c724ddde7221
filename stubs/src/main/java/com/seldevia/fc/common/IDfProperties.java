// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

/**
 * Named values.
 */
public interface IDfProperties {
    /** The value, or null when absent. */
    Object get(String name);

    /** The value as text, or null when absent. */
    String getString(String name);

    /** The value as a boolean (a Boolean, or text "true"), false when absent. */
    boolean getBoolean(String name) throws DfException;

    /** Sets the value. */
    void put(String name, Object value);
}
