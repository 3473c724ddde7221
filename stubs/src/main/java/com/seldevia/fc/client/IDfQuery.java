// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A DQL statement. Every query type runs the statement the same way.
 */
public interface IDfQuery {
    int DF_QUERY = 0;
    int DF_READ_QUERY = 1;

    void setDQL(String dql);

    String getDQL();

    /** Runs the statement on the session's repository; never null. */
    IDfCollection execute(IDfSession session, int queryType) throws DfException;
}
