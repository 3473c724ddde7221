// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client.internal;

import com.seldevia.fc.common.DfException;

import java.io.InputStream;

public interface ISysObjectInternal {
    /** Sets the primary content (page 0) from at most size bytes of the stream, in the given format. */
    void setStream(InputStream content, int size, String formatName) throws DfException;
}
