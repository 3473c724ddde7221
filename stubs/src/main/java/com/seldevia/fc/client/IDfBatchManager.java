// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * The batch of a session.
 */
public interface IDfBatchManager {
    void openBatch() throws DfException;

    void closeBatch() throws DfException;

    boolean isBatchActive() throws DfException;

    void abortBatch() throws DfException;
}
