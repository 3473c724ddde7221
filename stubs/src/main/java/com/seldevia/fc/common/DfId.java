// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

/**
 * An object id. Equal ids have the same text.
 */
public class DfId implements IDfId {
    public static final IDfId DF_NULLID = new DfId("0000000000000000");

    private final String m_id;

    public DfId(String id) {
        m_id = id == null ? "0000000000000000" : id;
    }

    @Override
    public String getId() {
        return m_id;
    }

    @Override
    public boolean isNull() {
        return m_id.isEmpty() || m_id.matches("0+");
    }

    @Override
    public boolean isObjectId() {
        return isObjectId(m_id);
    }

    /** True if the text is 16 hexadecimal digits, not all zero. */
    public static boolean isObjectId(String s) {
        return s != null && s.matches("[0-9a-fA-F]{16}") && !s.matches("0+");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IDfId && m_id.equals(((IDfId) other).getId());
    }

    @Override
    public int hashCode() {
        return m_id.hashCode();
    }

    @Override
    public String toString() {
        return m_id;
    }
}
