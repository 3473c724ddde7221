// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

/**
 * A transaction of one session, begun by {@link IDfSession#beginTransEx()}.
 */
public interface IDfLocalTransaction {
}
