// Stand-in for the repository client library and server (not the real library).
package com.seldevia.com;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

/**
 * Entry point to the format recognizer.
 */
public interface IDfClientX {
    /** Suggests the repository format of a file by its name (formatHint is not used). */
    DfFormatRecognizer getFormatRecognizer(IDfSession session, String fileName, String formatHint) throws DfException;
}
