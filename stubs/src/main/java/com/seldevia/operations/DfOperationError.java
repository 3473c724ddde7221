// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

class DfOperationError implements IDfOperationError {
    private final DfException m_exception;

    DfOperationError(DfException exception) {
        m_exception = exception;
    }

    @Override
    public DfException getException() {
        return m_exception;
    }
}
