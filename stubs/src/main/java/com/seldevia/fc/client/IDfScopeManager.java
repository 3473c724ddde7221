// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * The scopes of a session: beginScope starts one, endScope ends the current one.
 */
public interface IDfScopeManager {
    IDfScope beginScope(boolean flag) throws DfException;

    void endScope() throws DfException;

    /** The scope that beginScope returned last and that is not ended yet, or null. */
    IDfScope getCurrentScope() throws DfException;
}
