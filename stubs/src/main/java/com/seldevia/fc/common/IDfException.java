// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

/**
 * An exception of the repository client. Exceptions can be chained: each link has its own message.
 */
public interface IDfException {
    String getMessage();

    /** The next exception of the chain, or null at its end. */
    IDfException getNextException();
}
