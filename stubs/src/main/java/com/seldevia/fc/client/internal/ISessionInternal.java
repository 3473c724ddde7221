// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client.internal;

public interface ISessionInternal {
    /** Whether the repository grants the licence of the given code. */
    boolean hasLicense(int licenseCode);
}
