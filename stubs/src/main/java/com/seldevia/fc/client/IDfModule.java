// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

/**
 * A module of the client.
 */
public interface IDfModule {
}
