// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

import java.io.ByteArrayOutputStream;

/**
 * An object with a name, folder links, content and renditions.
 */
public interface IDfSysObject extends IDfPersistentObject {
    IDfSession getObjectSession();

    void setRepeatingString(String attrName, int index, String value) throws DfException;

    void setRepeatingInt(String attrName, int index, int value) throws DfException;

    void setRepeatingTime(String attrName, int index, IDfTime value) throws DfException;

    void setRepeatingBoolean(String attrName, int index, boolean value) throws DfException;

    void setRepeatingDouble(String attrName, int index, double value) throws DfException;

    void setObjectName(String name) throws DfException;

    String getObjectName() throws DfException;

    void setACLName(String aclName) throws DfException;

    void setACLDomain(String aclDomain) throws DfException;

    void setOwnerName(String ownerName) throws DfException;

    void setStorageType(String storeName) throws DfException;

    IDfACL getACL() throws DfException;

    /** The format of the primary content (a_content_type). */
    void setContentType(String formatName) throws DfException;

    String getContentType() throws DfException;

    /** Sets the primary content (page 0) in the format of {@link #setContentType}. */
    boolean setContent(ByteArrayOutputStream content) throws DfException;

    /** Sets the content of the page from the file, in the given format. */
    void setFileEx(String filePath, String formatName, int pageNumber, String otherFile) throws DfException;

    /** The id of the primary content of page 0, or the null id when there is none. */
    IDfId getContentsId() throws DfException;

    /** Writes the primary content of page 0 to the file and returns its path. */
    String getFile(String filePath) throws DfException;

    /** Writes the primary content of the page (in the format, when not null) to the file; returns its path. */
    String getFileEx(String filePath, String formatName, int pageNumber, boolean other) throws DfException;

    /** Writes the content of the page with that format and page modifier to the file; returns its path. */
    String getFileEx2(String filePath, String formatName, int pageNumber, String pageModifier, boolean other)
            throws DfException;

    /** Adds the file as a rendition of the page, in the format, with the page modifier. */
    void addRendition(String filePath, String formatName, int pageNumber, String pageModifier) throws DfException;

    /**
     * The content rows of the object (the primary content and the renditions) with the named
     * columns of dmr_content (r_object_id, page, full_format, page_modifier, set_file, rendition).
     */
    IDfCollection getRenditions(String attrNames) throws DfException;

    /** Links the object into the folder. */
    void link(String folderPath) throws DfException;

    void unlink(String folderPath) throws DfException;

    /** The number of folders the object is linked into. */
    int getFolderIdCount() throws DfException;

    IDfId getFolderId(int index) throws DfException;

    void freeze(boolean freezeComponents) throws DfException;

    /** Adds the object as a component of this one (a dmr_containment row) and returns the row's id. */
    IDfId appendPart(IDfId componentId, String versionLabel, boolean useNodeVerLabel, boolean followAssembly,
            int copyChild) throws DfException;

    /** Saves a copy of this object as a new object and returns the copy's id. */
    IDfId saveAsNew(boolean shareContent) throws DfException;
}
