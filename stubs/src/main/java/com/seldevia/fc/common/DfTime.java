// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

import java.util.Date;

/**
 * A point in time over a {@link Date}.
 */
public class DfTime implements IDfTime {
    private final Date m_date;

    public DfTime(Date date) {
        m_date = date == null ? null : new Date(date.getTime());
    }

    @Override
    public Date getDate() {
        return m_date == null ? null : new Date(m_date.getTime());
    }
}
