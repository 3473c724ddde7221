// Stand-in for the repository client library and server (not the real library).
package com.seldevia.com;

import java.io.File;
import java.util.Locale;

import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;

/**
 * Suggests the format of a file: the dm_format whose dos_extension is the file name's extension
 * (lower case), else binary.
 */
public class DfFormatRecognizer {
    private final IDfSession m_session;
    private final String m_fileName;

    DfFormatRecognizer(IDfSession session, String fileName) {
        m_session = session;
        m_fileName = fileName;
    }

    public String getDefaultSuggestedFileFormat() throws DfException {
        String name = m_fileName == null ? "" : new File(m_fileName).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot < name.length() - 1) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            IDfFormat format = (IDfFormat) m_session.getObjectByQualification(
                    "dm_format where dos_extension = '" + DfUtil.escapeQuotedString(extension) + "'");
            if (format != null) {
                return format.getName();
            }
        }
        return "binary";
    }
}
