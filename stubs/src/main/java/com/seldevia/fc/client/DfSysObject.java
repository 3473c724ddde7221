// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.client.TypeDef.AttrDef;
import com.seldevia.fc.client.aspect.IDfAspects;
import com.seldevia.fc.client.internal.IPersistentObjectInternal;
import com.seldevia.fc.client.internal.ISysObjectInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A sysobject: name, folder links (i_folder_id), aspects, content pages and renditions (rows of
 * dmr_content, written when the object is saved). A lightweight object (i_sharing_parent set,
 * not materialized) reads the attributes it has no value for, and its folder links, from its
 * sharing parent.
 */
public class DfSysObject extends DfPersistentObject
        implements IDfSysObject, IDfLightObject, IPersistentObjectInternal, ISysObjectInternal, IDfAspects {
    /** Attributes that a lightweight object never takes from its sharing parent. */
    private static final Set<String> UNSHARED = new HashSet<String>(Arrays.asList("i_sharing_parent",
            "i_is_materialized", "a_content_type", "i_is_deleted", "r_frozen_flag", "r_aspect_name",
            "r_accessor_name", "r_accessor_permit"));
    private static final int RENDITION = 2;

    /** Content set since the last save. */
    private final List<Content> m_pendingContent = new ArrayList<Content>();

    public DfSysObject() {
    }

    /** Called by saveAsNew on the copy, which has its own id and the copied values, before it is saved. */
    protected void onSaveAsNew() throws DfException {
    }

    @Override
    public IDfSession getObjectSession() {
        return m_session;
    }

    // ---- lightweight objects

    private boolean isShared() {
        return m_values.get("i_sharing_parent") != null && !Values.toBoolean(m_values.get("i_is_materialized"));
    }

    private DfPersistentObject sharingParent() throws DfException {
        IDfPersistentObject parent = m_session.getObject(new DfId((String) m_values.get("i_sharing_parent")));
        if (parent == null) {
            throw new DfException("Sharing parent " + m_values.get("i_sharing_parent") + " of object " + m_id
                    + " does not exist");
        }
        return (DfPersistentObject) parent;
    }

    @Override
    Object sharedValue(AttrDef attr) throws DfException {
        if (!isShared() || UNSHARED.contains(attr.m_name)) {
            return null;
        }
        DfPersistentObject parent = sharingParent();
        AttrDef parentAttr = parent.m_type.findAttr(attr.m_name);
        return parentAttr == null || parentAttr.m_repeating ? null : parent.value(attr.m_name);
    }

    @Override
    List<Object> sharedValues(AttrDef attr) throws DfException {
        if (!isShared() || UNSHARED.contains(attr.m_name)) {
            return null;
        }
        DfPersistentObject parent = sharingParent();
        AttrDef parentAttr = parent.m_type.findAttr(attr.m_name);
        return parentAttr == null || !parentAttr.m_repeating ? null : parent.values(parentAttr);
    }

    @Override
    public boolean isMaterialized() {
        return !isShared();
    }

    @Override
    public void materialize() throws DfException {
        if (!isShared()) {
            return;
        }
        DfPersistentObject parent = sharingParent();
        for (AttrDef attr : m_type.allAttrs()) {
            AttrDef parentAttr = parent.m_type.findAttr(attr.m_name);
            if (UNSHARED.contains(attr.m_name) || parentAttr == null || parentAttr.m_repeating != attr.m_repeating) {
                continue;
            }
            if (attr.m_repeating) {
                List<Object> own = ownValues(attr);
                if (own.isEmpty()) {
                    for (Object value : parent.values(parentAttr)) {
                        own.add(Values.convert(attr.m_type, value));
                    }
                }
            } else if (m_values.get(attr.m_name) == null) {
                Object value = Values.convert(attr.m_type, parent.value(attr.m_name));
                if (value != null) {
                    m_values.put(attr.m_name, value);
                }
            }
        }
        m_values.put("i_is_materialized", Boolean.TRUE);
    }

    // ---- attributes

    @Override
    public void setRepeatingString(String attrName, int index, String value) throws DfException {
        setRepeating(attrName, index, value);
    }

    @Override
    public void setRepeatingInt(String attrName, int index, int value) throws DfException {
        setRepeating(attrName, index, Integer.valueOf(value));
    }

    @Override
    public void setRepeatingTime(String attrName, int index, IDfTime value) throws DfException {
        setRepeating(attrName, index, value == null ? null : value.getDate());
    }

    @Override
    public void setRepeatingBoolean(String attrName, int index, boolean value) throws DfException {
        setRepeating(attrName, index, Boolean.valueOf(value));
    }

    @Override
    public void setRepeatingDouble(String attrName, int index, double value) throws DfException {
        setRepeating(attrName, index, Double.valueOf(value));
    }

    @Override
    public void setObjectName(String name) throws DfException {
        setString("object_name", name);
    }

    @Override
    public String getObjectName() throws DfException {
        return getString("object_name");
    }

    @Override
    public void setACLName(String aclName) throws DfException {
        setString("acl_name", aclName);
    }

    @Override
    public void setACLDomain(String aclDomain) throws DfException {
        setString("acl_domain", aclDomain);
    }

    @Override
    public void setOwnerName(String ownerName) throws DfException {
        setString("owner_name", ownerName);
    }

    @Override
    public void setStorageType(String storeName) throws DfException {
        setString("a_storage_type", storeName);
    }

    /** The object's own permits (r_accessor_name, r_accessor_permit), saved with the object. */
    @Override
    public IDfACL getACL() {
        // The stub keeps grants on the object itself and ignores extendedPermit; the library's
        // grant also takes extended permits.
        return new IDfACL() {
            @Override
            public void grant(String accessorName, int permit, String extendedPermit) throws DfException {
                List<Object> names = ownValues(attr("r_accessor_name"));
                List<Object> permits = ownValues(attr("r_accessor_permit"));
                int index = names.indexOf(accessorName);
                if (index < 0) {
                    names.add(accessorName);
                    permits.add(Integer.valueOf(permit));
                } else {
                    permits.set(index, Integer.valueOf(permit));
                }
            }
        };
    }

    @Override
    public IDfPersistentObject attachAspect(String aspectName) throws DfException {
        List<Object> aspects = ownValues(attr("r_aspect_name"));
        if (!aspects.contains(aspectName)) {
            aspects.add(aspectName);
        }
        return this;
    }

    @Override
    public IDfList getAspects() throws DfException {
        IDfList aspects = new DfList();
        for (Object name : values(attr("r_aspect_name"))) {
            aspects.appendString((String) name);
        }
        return aspects;
    }

    @Override
    public void freeze(boolean freezeComponents) throws DfException {
        // The stub ignores freezeComponents and sets only r_frozen_flag. The library's freeze also
        // makes the object immutable, and when asked it freezes the components of a virtual
        // document too.
        setBoolean("r_frozen_flag", true);
    }

    // ---- folder links

    @Override
    public void link(String folderPath) throws DfException {
        String folderId = m_session.folderId(folderPath);
        materialize();
        List<Object> links = ownValues(attr("i_folder_id"));
        if (!links.contains(folderId)) {
            links.add(folderId);
        }
    }

    @Override
    public void unlink(String folderPath) throws DfException {
        String folderId = m_session.folderId(folderPath);
        materialize();
        if (!ownValues(attr("i_folder_id")).remove(folderId)) {
            throw new DfException("Object " + m_id + " is not linked to " + folderPath);
        }
    }

    @Override
    public int getFolderIdCount() throws DfException {
        return values(attr("i_folder_id")).size();
    }

    @Override
    public IDfId getFolderId(int index) throws DfException {
        return new DfId((String) values(attr("i_folder_id")).get(index));
    }

    @Override
    public IDfId appendPart(IDfId componentId, String versionLabel, boolean useNodeVerLabel, boolean followAssembly,
            int copyChild) throws DfException {
        // The stub uses only componentId. It ignores the version label, useNodeVerLabel,
        // followAssembly and copyChild, which the library uses to choose the component version and
        // how the part is copied. The new part's order_no is one past the highest order_no of this
        // object's parts, or 1 when the object has none.
        IDfCollection last = m_session.execute("select max(order_no) as order_no from dmr_containment"
                + " where parent_id = '" + m_id + "'");
        int orderNo = last.next() ? last.getInt("order_no") + 1 : 1;
        IDfPersistentObject part = m_session.newObject("dmr_containment");
        part.setId("parent_id", getObjectId());
        part.setId("component_id", componentId);
        part.setInt("order_no", orderNo);
        part.save();
        return part.getObjectId();
    }

    // ---- content

    /** A content row: a primary page (rendition 0) or a rendition of a page. */
    private static final class Content {
        final String m_id;
        final int m_page;
        final String m_format;
        final String m_pageModifier;
        final String m_setFile;
        final int m_rendition;
        final byte[] m_data;

        Content(String id, int page, String format, String pageModifier, String setFile, int rendition, byte[] data) {
            m_id = id;
            m_page = page;
            m_format = format;
            m_pageModifier = pageModifier == null ? "" : pageModifier;
            m_setFile = setFile == null ? "" : setFile;
            m_rendition = rendition;
            m_data = data;
        }

        /** Content that replaces the other when saved. */
        boolean replaces(Content other) {
            return m_page == other.m_page && (m_rendition == 0 ? other.m_rendition == 0
                    : other.m_rendition != 0 && Objects.equals(m_format, other.m_format)
                    && m_pageModifier.equals(other.m_pageModifier));
        }
    }

    private void addContent(int page, String format, String pageModifier, String setFile, int rendition, byte[] data)
            throws DfException {
        Content content = new Content(Repository.newId(m_session.connection(), m_session.repository().getType("dmr_content")),
                page, format, pageModifier, setFile, rendition, data);
        m_pendingContent.removeIf(pending -> content.replaces(pending));
        m_pendingContent.add(content);
        if (rendition == 0 && page == 0) {
            setString("a_content_type", format);
        }
    }

    private static byte[] readFile(String filePath) throws DfException {
        try {
            return Files.readAllBytes(Paths.get(filePath));
        } catch (IOException e) {
            throw new DfException("Cannot read file " + filePath + ": " + e, e);
        }
    }

    /** The stored content rows not replaced by pending content, then the pending content. */
    private List<Content> contents() throws DfException {
        List<Content> contents = new ArrayList<Content>();
        if (!m_new) {
            try (PreparedStatement ps = m_session.connection().prepareStatement("select r_object_id, page, full_format,"
                    + " page_modifier, set_file, rendition, content from dmr_content where parent_id = ?"
                    + " order by rendition, page, r_object_id")) {
                ps.setString(1, m_id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        contents.add(new Content(rs.getString(1), rs.getInt(2), rs.getString(3), rs.getString(4),
                                rs.getString(5), rs.getInt(6), rs.getBytes(7)));
                    }
                }
            } catch (SQLException e) {
                throw Repository.error("Cannot read the content of object " + m_id, e);
            }
        }
        for (Content pending : m_pendingContent) {
            contents.removeIf(stored -> pending.replaces(stored));
            contents.add(pending);
        }
        return contents;
    }

    /** The content of the page: primary or not, in the format and with the page modifier when given. */
    private Content findContent(int page, String format, String pageModifier, boolean primary) throws DfException {
        for (Content content : contents()) {
            if (content.m_page == page && (!primary || content.m_rendition == 0)
                    && (format == null || format.equals(content.m_format))
                    && (pageModifier == null || pageModifier.equals(content.m_pageModifier))) {
                return content;
            }
        }
        throw new DfException("Object " + m_id + " has no content of page " + page
                + (format == null ? "" : " in format " + format)
                + (pageModifier == null ? "" : " with page modifier '" + pageModifier + "'"));
    }

    private static String writeFile(Content content, String filePath) throws DfException {
        try {
            Files.write(Paths.get(filePath), content.m_data == null ? new byte[0] : content.m_data);
            return filePath;
        } catch (IOException e) {
            throw new DfException("Cannot write file " + filePath + ": " + e, e);
        }
    }

    @Override
    public void setContentType(String formatName) throws DfException {
        setString("a_content_type", formatName);
    }

    @Override
    public String getContentType() throws DfException {
        return getString("a_content_type");
    }

    @Override
    public boolean setContent(ByteArrayOutputStream content) throws DfException {
        addContent(0, getContentType(), null, null, 0, content.toByteArray());
        // The stub always returns true.
        return true;
    }

    @Override
    public void setStream(InputStream content, int size, String formatName) throws DfException {
        try {
            byte[] data = size >= 0 ? content.readNBytes(size) : content.readAllBytes();
            addContent(0, formatName, null, null, 0, data);
        } catch (IOException e) {
            throw new DfException("Cannot read the content stream: " + e, e);
        }
    }

    @Override
    public void setFileEx(String filePath, String formatName, int pageNumber, String otherFile) throws DfException {
        String format = formatName != null ? formatName : getContentType();
        addContent(pageNumber, format, null, filePath, 0, readFile(filePath));
    }

    @Override
    public void addRendition(String filePath, String formatName, int pageNumber, String pageModifier)
            throws DfException {
        addContent(pageNumber, formatName, pageModifier, filePath, RENDITION, readFile(filePath));
    }

    @Override
    public IDfId getContentsId() throws DfException {
        for (Content content : contents()) {
            if (content.m_page == 0 && content.m_rendition == 0) {
                return new DfId(content.m_id);
            }
        }
        return DfId.DF_NULLID;
    }

    @Override
    public String getFile(String filePath) throws DfException {
        return getFileEx(filePath, null, 0, false);
    }

    @Override
    public String getFileEx(String filePath, String formatName, int pageNumber, boolean other) throws DfException {
        return writeFile(findContent(pageNumber, formatName, null, true), filePath);
    }

    @Override
    public String getFileEx2(String filePath, String formatName, int pageNumber, String pageModifier, boolean other)
            throws DfException {
        return writeFile(findContent(pageNumber, formatName, pageModifier == null ? "" : pageModifier, false), filePath);
    }

    @Override
    public IDfCollection getRenditions(String attrNames) throws DfException {
        return m_session.execute("select " + attrNames + " from dmr_content where parent_id = '" + m_id + "'"
                + " order by rendition, page, r_object_id");
    }

    @Override
    void saveDetails(Connection c) throws SQLException, DfException {
        TypeDef contentType = m_session.repository().getType("dmr_content");
        for (Content content : m_pendingContent) {
            if (content.m_rendition == 0) {
                Repository.deleteObjects(c, contentType, "select r_object_id from dmr_content"
                        + " where parent_id = ? and page = ? and rendition = 0", List.of(m_id, content.m_page));
            } else {
                Repository.deleteObjects(c, contentType, "select r_object_id from dmr_content"
                        + " where parent_id = ? and page = ? and rendition <> 0 and full_format = ? and page_modifier = ?",
                        Arrays.asList(m_id, content.m_page, content.m_format, content.m_pageModifier));
            }
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("parent_id", m_id);
            values.put("page", content.m_page);
            values.put("full_format", content.m_format);
            values.put("page_modifier", content.m_pageModifier);
            values.put("set_file", content.m_setFile);
            values.put("rendition", content.m_rendition);
            values.put("content", content.m_data);
            Repository.insertRow(c, contentType, content.m_id, values);
        }
    }

    @Override
    void saved() {
        m_pendingContent.clear();
    }

    @Override
    void reverted() {
        m_pendingContent.clear();
    }

    @Override
    void destroyDetails(Connection c) throws SQLException, DfException {
        Repository.deleteObjects(c, m_session.repository().getType("dmr_content"),
                "select r_object_id from dmr_content where parent_id = ?", List.of(m_id));
        Repository.deleteObjects(c, m_session.repository().getType("dmr_containment"),
                "select r_object_id from dmr_containment where parent_id = ?", List.of(m_id));
    }

    /**
     * Saves a copy: a new object of the same class and type with its own id, the values, folder
     * links and content of this one. {@link #onSaveAsNew()} is called on the copy before it is saved.
     */
    @Override
    public IDfId saveAsNew(boolean shareContent) throws DfException {
        // The stub ignores shareContent. Every content row, whether stored or pending, is copied
        // into a new row with its own id, so the copy never shares content with this object as the
        // library does when shareContent is true.
        DfSysObject copy;
        try {
            copy = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DfException("Cannot make a copy of class " + getClass().getName(), e);
        }
        m_session.bindNew(copy, m_type);
        copy.m_values.putAll(m_values);
        for (Map.Entry<String, List<Object>> entry : m_repeating.entrySet()) {
            copy.m_repeating.put(entry.getKey(), new ArrayList<Object>(entry.getValue()));
        }
        TypeDef contentType = m_session.repository().getType("dmr_content");
        for (Content content : contents()) {
            copy.m_pendingContent.add(new Content(Repository.newId(m_session.connection(), contentType), content.m_page,
                    content.m_format, content.m_pageModifier, content.m_setFile, content.m_rendition, content.m_data));
        }
        copy.onSaveAsNew();
        copy.save();
        return copy.getObjectId();
    }
}
