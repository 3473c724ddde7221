// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values in a map.
 */
public class DfProperties implements IDfProperties {
    private final Map<String, Object> m_values = new LinkedHashMap<String, Object>();

    public DfProperties() {
    }

    @Override
    public Object get(String name) {
        return m_values.get(name);
    }

    @Override
    public String getString(String name) {
        Object value = m_values.get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public boolean getBoolean(String name) throws DfException {
        Object value = m_values.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }

    @Override
    public void put(String name, Object value) {
        m_values.put(name, value);
    }
}
