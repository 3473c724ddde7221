// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

/**
 * A session scope, as begun by the session's scope manager.
 */
public interface IDfScope {
}
