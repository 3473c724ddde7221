// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client.impl;

/**
 * The internal side of the client, found by reflection on {@link com.seldevia.fc.client.DfClient}.
 */
public interface IClientInternal {
}
