// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

/**
 * A point in time, the value of a time attribute.
 */
public interface IDfTime {
    java.util.Date getDate();
}
