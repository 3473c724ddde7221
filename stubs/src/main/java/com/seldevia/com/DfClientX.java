// Stand-in for the repository client library and server (not the real library).
package com.seldevia.com;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.DfCopyOperation;
import com.seldevia.operations.DfImportOperation;
import com.seldevia.operations.IDfCopyOperation;
import com.seldevia.operations.IDfImportOperation;

public class DfClientX implements IDfClientX {
    public DfClientX() {
    }

    /** A new, empty list. */
    public IDfList getList() {
        return new DfList();
    }

    /** A new import operation. */
    public IDfImportOperation getImportOperation() {
        return new DfImportOperation();
    }

    /** A new copy operation. */
    public IDfCopyOperation getCopyOperation() {
        return new DfCopyOperation();
    }

    @Override
    public DfFormatRecognizer getFormatRecognizer(IDfSession session, String fileName, String formatHint)
            throws DfException {
        return new DfFormatRecognizer(session, fileName);
    }
}
