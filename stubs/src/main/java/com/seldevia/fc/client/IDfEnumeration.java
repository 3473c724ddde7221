// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

public interface IDfEnumeration {
    boolean hasMoreElements();

    Object nextElement();
}
