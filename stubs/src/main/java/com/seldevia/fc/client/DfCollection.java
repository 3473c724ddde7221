// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import java.util.List;
import java.util.Locale;

/**
 * The rows of a query, read when the query ran.
 */
final class DfCollection implements IDfCollection {
    private final String[] m_columns;
    private final List<Object[]> m_rows;
    private int m_row = -1;
    private boolean m_closed;

    DfCollection(String[] columns, List<Object[]> rows) {
        m_columns = columns;
        m_rows = rows;
    }

    @Override
    public boolean next() throws DfException {
        if (m_closed) {
            throw new DfException("The collection is closed");
        }
        if (m_row < m_rows.size()) {
            m_row++;
        }
        return m_row < m_rows.size();
    }

    private Object value(String attrName) throws DfException {
        if (m_closed || m_row < 0 || m_row >= m_rows.size()) {
            throw new DfException("The collection has no current row");
        }
        String name = attrName.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < m_columns.length; i++) {
            if (m_columns[i].equals(name)) {
                return m_rows.get(m_row)[i];
            }
        }
        throw new DfException("The collection has no attribute " + attrName);
    }

    @Override
    public String getString(String attrName) throws DfException {
        return Values.toStringValue(value(attrName));
    }

    @Override
    public int getInt(String attrName) throws DfException {
        return Values.toInt(value(attrName));
    }

    @Override
    public boolean getBoolean(String attrName) throws DfException {
        return Values.toBoolean(value(attrName));
    }

    @Override
    public IDfId getId(String attrName) throws DfException {
        Object value = value(attrName);
        return value == null ? DfId.DF_NULLID : new DfId(Values.toStringValue(value));
    }

    @Override
    public IDfValue getValue(String attrName) throws DfException {
        final Object value = value(attrName);
        return new IDfValue() {
            @Override
            public String asString() {
                return Values.toStringValue(value);
            }
        };
    }

    /** The columns of a select hold one value each, so this is the value of the column. */
    @Override
    public String getAllRepeatingStrings(String attrName, String separator) throws DfException {
        // This stub does not use the separator; the client library joins every value of a
        // repeating attribute with it.
        return getString(attrName);
    }

    @Override
    public void close() {
        m_closed = true;
    }
}
