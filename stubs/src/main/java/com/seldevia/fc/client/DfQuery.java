// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public class DfQuery implements IDfQuery {
    private String m_dql;

    public DfQuery() {
    }

    public DfQuery(String dql) {
        m_dql = dql;
    }

    @Override
    public void setDQL(String dql) {
        m_dql = dql;
    }

    @Override
    public String getDQL() {
        return m_dql;
    }

    /**
     * Ignores queryType, which the library uses to choose its query mode.
     */
    @Override
    public IDfCollection execute(IDfSession session, int queryType) throws DfException {
        if (m_dql == null) {
            throw new DfException("No DQL statement to execute");
        }
        return ((DfSession) session).execute(m_dql);
    }
}
