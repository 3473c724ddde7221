// Stand-in for the repository client library and server (not the real library).
package com.seldevia.com;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfCopyOperation;
import com.seldevia.operations.IDfImportOperation;

/**
 * Entry point to lists, operations and the format recognizer.
 */
public interface IDfClientX {
    /** A new, empty list. */
    IDfList getList();

    /** A new import operation. */
    IDfImportOperation getImportOperation();

    /** A new copy operation. */
    IDfCopyOperation getCopyOperation();

    /** Suggests the repository format of a file by its name (formatHint is not used). */
    DfFormatRecognizer getFormatRecognizer(IDfSession session, String fileName, String formatHint) throws DfException;
}
