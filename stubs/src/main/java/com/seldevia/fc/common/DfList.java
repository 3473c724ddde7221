// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

import java.util.ArrayList;
import java.util.List;

/**
 * An untyped list over a {@link java.util.List}.
 */
public class DfList implements IDfList {
    private final List<Object> m_values;

    /** An empty list. */
    public DfList() {
        m_values = new ArrayList<Object>();
    }

    /** A copy of the elements the source has now; later changes of either do not reach the other. */
    public DfList(IDfList source) {
        m_values = new ArrayList<Object>(source.getCount());
        for (int i = 0; i < source.getCount(); i++) {
            m_values.add(source.get(i));
        }
    }

    /** A view of the given list: changes through this list change it, and the other way round. */
    public DfList(List<Object> values) {
        m_values = values;
    }

    @Override
    public int getCount() {
        return m_values.size();
    }

    @Override
    public Object get(int index) {
        return m_values.get(index);
    }

    @Override
    public String getString(int index) {
        return (String) m_values.get(index);
    }

    @Override
    public void append(Object value) {
        m_values.add(value);
    }

    @Override
    public void appendString(String value) {
        m_values.add(value);
    }

    @Override
    public void remove(int index) {
        m_values.remove(index);
    }

    @Override
    public void removeAll() {
        m_values.clear();
    }

    @Override
    public int findStringIndex(String value) {
        return m_values.indexOf(value);
    }
}
