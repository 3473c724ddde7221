// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.internal.util;

/**
 * A dotted version such as 6.5.0.011, compared number by number (a missing number counts as 0; in
 * each part only its leading digits count).
 */
public class SoftwareVersion implements Comparable<SoftwareVersion> {
    private final long[] m_parts;

    public SoftwareVersion(String dottedVersion) {
        String[] parts = dottedVersion.trim().split("\\.");
        m_parts = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            m_parts[i] = leadingNumber(parts[i]);
        }
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    @Override
    public int compareTo(SoftwareVersion other) {
        int count = Math.max(m_parts.length, other.m_parts.length);
        for (int i = 0; i < count; i++) {
            long mine = i < m_parts.length ? m_parts[i] : 0;
            long theirs = i < other.m_parts.length ? other.m_parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }
}
