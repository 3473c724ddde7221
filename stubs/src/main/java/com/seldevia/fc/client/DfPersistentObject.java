// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.client.TypeDef.AttrDef;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An object of any repository type. The session that makes or reads it binds it to its type and
 * id. Single values are kept by attribute name, repeating values as lists; save writes them to the
 * type's table and to dm_sysobject_r.
 */
public class DfPersistentObject implements IDfPersistentObject {
    DfSession m_session;
    TypeDef m_type;
    String m_id;
    /** Not saved yet. */
    boolean m_new;
    final Map<String, Object> m_values = new HashMap<String, Object>();
    final Map<String, List<Object>> m_repeating = new HashMap<String, List<Object>>();

    public DfPersistentObject() {
    }

    final void bindObject(DfSession session, TypeDef type, String id, boolean isNew) {
        m_session = session;
        m_type = type;
        m_id = id;
        m_new = isNew;
    }

    @Override
    public IDfId getObjectId() {
        return new DfId(m_id);
    }

    @Override
    public IDfSession getSession() {
        return m_session;
    }

    static String key(String attrName) {
        return attrName == null ? "" : attrName.trim().toLowerCase(Locale.ROOT);
    }

    final AttrDef attr(String attrName) throws DfException {
        AttrDef attr = m_type.findAttr(key(attrName));
        if (attr == null) {
            throw new DfException("Attribute " + attrName + " does not exist in type " + m_type);
        }
        return attr;
    }

    /** The value of the attribute (the first of a repeating one), or null. */
    final Object value(String attrName) throws DfException {
        String name = key(attrName);
        if (name.equals("r_object_id")) {
            return m_id;
        }
        if (name.equals("r_object_type")) {
            return m_type.m_name;
        }
        AttrDef attr = attr(name);
        if (attr.m_repeating) {
            List<Object> values = values(attr);
            return values.isEmpty() ? null : values.get(0);
        }
        Object value = m_values.get(name);
        return value != null ? value : sharedValue(attr);
    }

    /** The values of a repeating attribute: its own, else the shared ones. */
    final List<Object> values(AttrDef attr) throws DfException {
        List<Object> own = m_repeating.get(attr.m_name);
        if (own != null && !own.isEmpty()) {
            return own;
        }
        List<Object> shared = sharedValues(attr);
        return shared != null ? shared : Collections.emptyList();
    }

    /** The object's own list of values of a repeating attribute, made when missing. */
    final List<Object> ownValues(AttrDef attr) {
        List<Object> own = m_repeating.get(attr.m_name);
        if (own == null) {
            own = new ArrayList<Object>();
            m_repeating.put(attr.m_name, own);
        }
        return own;
    }

    /** The value read from elsewhere when the object has none of its own (lightweight objects). */
    Object sharedValue(AttrDef attr) throws DfException {
        return null;
    }

    List<Object> sharedValues(AttrDef attr) throws DfException {
        return null;
    }

    final void set(String attrName, Object value) throws DfException {
        AttrDef attr = attr(attrName);
        if (attr.m_repeating) {
            setRepeating(attrName, 0, value);
        } else {
            m_values.put(attr.m_name, Values.convert(attr.m_type, value));
        }
    }

    final void setRepeating(String attrName, int index, Object value) throws DfException {
        AttrDef attr = attr(attrName);
        if (!attr.m_repeating) {
            if (index != 0) {
                throw new DfException("Attribute " + attrName + " of type " + m_type + " is not repeating");
            }
            m_values.put(attr.m_name, Values.convert(attr.m_type, value));
            return;
        }
        if (index < 0) {
            throw new DfException("Bad index " + index + " of attribute " + attrName);
        }
        List<Object> values = ownValues(attr);
        while (values.size() < index) {
            values.add(null);
        }
        Object converted = Values.convert(attr.m_type, value);
        if (index < values.size()) {
            values.set(index, converted);
        } else {
            values.add(converted);
        }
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
    public IDfTime getTime(String attrName) throws DfException {
        // An attribute with no value gives null in this stub, unlike the client library, which
        // gives a time object that reports a null date.
        Date date = Values.toDate(value(attrName));
        return date == null ? null : new DfTime(date);
    }

    @Override
    public void setString(String attrName, String value) throws DfException {
        set(attrName, value);
    }

    @Override
    public void setInt(String attrName, int value) throws DfException {
        set(attrName, Integer.valueOf(value));
    }

    @Override
    public void setBoolean(String attrName, boolean value) throws DfException {
        set(attrName, Boolean.valueOf(value));
    }

    @Override
    public void setDouble(String attrName, double value) throws DfException {
        set(attrName, Double.valueOf(value));
    }

    @Override
    public void setTime(String attrName, IDfTime value) throws DfException {
        set(attrName, value == null ? null : value.getDate());
    }

    @Override
    public void setId(String attrName, IDfId value) throws DfException {
        set(attrName, value);
    }

    @Override
    public void save() throws DfException {
        beforeSave();
        final boolean isNew = m_new;
        m_session.atomically("Cannot save object " + m_id + " of type " + m_type, new DfSession.Work() {
            @Override
            public void run(Connection c) throws SQLException, DfException {
                if (isNew) {
                    Repository.insertRow(c, m_type, m_id, m_values);
                } else {
                    Repository.updateRow(c, m_type, m_id, m_values);
                }
                Repository.update(c, "delete from dm_sysobject_r where r_object_id = ?", List.of(m_id));
                try (PreparedStatement ps = c.prepareStatement("insert into dm_sysobject_r"
                        + " (r_object_id, attr_name, i_position, attr_value) values (?, ?, ?, ?)")) {
                    for (Map.Entry<String, List<Object>> entry : m_repeating.entrySet()) {
                        List<Object> values = entry.getValue();
                        for (int i = 0; i < values.size(); i++) {
                            ps.setString(1, m_id);
                            ps.setString(2, entry.getKey());
                            ps.setInt(3, i);
                            ps.setString(4, Values.toStored(values.get(i)));
                            ps.addBatch();
                        }
                    }
                    ps.executeBatch();
                }
                saveDetails(c);
            }
        });
        m_new = false;
        saved();
    }

    /** Reads the stored object. */
    final void load() throws DfException {
        m_values.clear();
        m_repeating.clear();
        StringBuilder sql = new StringBuilder("select r_object_id");
        List<AttrDef> single = new ArrayList<AttrDef>();
        for (AttrDef attr : m_type.allAttrs()) {
            if (!attr.m_repeating) {
                single.add(attr);
                sql.append(", ").append(attr.m_name);
            }
        }
        sql.append(" from ").append(m_type.root().m_name).append(" where r_object_id = ?");
        Connection c = m_session.connection();
        try {
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                ps.setString(1, m_id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new DfException("Object " + m_id + " of type " + m_type + " does not exist");
                    }
                    for (int i = 0; i < single.size(); i++) {
                        Object value = Repository.read(rs, i + 2);
                        if (value != null) {
                            m_values.put(single.get(i).m_name, value);
                        }
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement("select attr_name, attr_value from dm_sysobject_r"
                    + " where r_object_id = ? order by attr_name, i_position")) {
                ps.setString(1, m_id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        AttrDef attr = m_type.findAttr(rs.getString(1));
                        if (attr != null && attr.m_repeating) {
                            ownValues(attr).add(Values.fromStored(attr.m_type, rs.getString(2)));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw Repository.error("Cannot read object " + m_id, e);
        }
    }

    @Override
    public void destroy() throws DfException {
        if (!m_new) {
            m_session.atomically("Cannot destroy object " + m_id, new DfSession.Work() {
                @Override
                public void run(Connection c) throws SQLException, DfException {
                    destroyDetails(c);
                    Repository.deleteObjects(c, m_type, "?", List.of(m_id));
                }
            });
        }
        m_session.forget(m_id);
    }

    @Override
    public void revert() throws DfException {
        if (!m_new) {
            load();
            reverted();
        }
    }

    /** Called before the object's row is written. */
    void beforeSave() throws DfException {
    }

    /** Writes what else belongs to the object, in the save's transaction. */
    void saveDetails(Connection c) throws SQLException, DfException {
    }

    /** Called after a successful save. */
    void saved() {
    }

    /** Removes what else belongs to the object, in the destroy's transaction. */
    void destroyDetails(Connection c) throws SQLException, DfException {
    }

    /** Called after revert read the stored object again. */
    void reverted() {
    }
}
