// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

/**
 * An error kept by an operation.
 */
public interface IDfOperationError {
    DfException getException();
}
