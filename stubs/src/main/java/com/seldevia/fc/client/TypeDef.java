// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A repository type: its supertype and its own attributes. A type without supertype has its own
 * table; its subtypes add their single-valued attributes as columns of that table and are views
 * of it. Repeating values live in dm_sysobject_r.
 */
final class TypeDef implements IDfType {
    /** Data type code of a content column (not a DQL type of the real server). */
    static final int DF_BINARY = 6;

    final String m_name;
    final TypeDef m_super;
    final Map<String, AttrDef> m_ownAttrs = new LinkedHashMap<String, AttrDef>();
    final List<TypeDef> m_subTypes = new ArrayList<TypeDef>();

    TypeDef(String name, TypeDef superType) {
        m_name = name;
        m_super = superType;
        if (superType != null) {
            superType.m_subTypes.add(this);
        }
    }

    /** The type that owns the table. */
    TypeDef root() {
        TypeDef t = this;
        while (t.m_super != null) {
            t = t.m_super;
        }
        return t;
    }

    /** The attribute of this type or of a supertype, or null. */
    AttrDef findAttr(String name) {
        for (TypeDef t = this; t != null; t = t.m_super) {
            AttrDef a = t.m_ownAttrs.get(name);
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    /** The attributes of the supertypes first, then this type's own. */
    List<AttrDef> allAttrs() {
        List<AttrDef> attrs = new ArrayList<AttrDef>();
        if (m_super != null) {
            attrs.addAll(m_super.allAttrs());
        }
        attrs.addAll(m_ownAttrs.values());
        return attrs;
    }

    /** This type and its subtypes, at every depth. */
    List<TypeDef> selfAndSubTypes() {
        List<TypeDef> types = new ArrayList<TypeDef>();
        types.add(this);
        for (TypeDef sub : m_subTypes) {
            types.addAll(sub.selfAndSubTypes());
        }
        return types;
    }

    /** True if this is the named type or one of its subtypes. */
    boolean isA(String typeName) {
        for (TypeDef t = this; t != null; t = t.m_super) {
            if (t.m_name.equals(typeName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSubTypeOf(String typeName) {
        return m_super != null && m_super.isA(typeName == null ? null : typeName.toLowerCase());
    }

    @Override
    public String toString() {
        return m_name;
    }

    /** An attribute: name, data type code (IDfType.DF_*), length of a string, repeating or not. */
    static final class AttrDef {
        final String m_name;
        final int m_type;
        final int m_length;
        final boolean m_repeating;

        AttrDef(String name, int type, int length, boolean repeating) {
            m_name = name;
            m_type = type;
            m_length = length;
            m_repeating = repeating;
        }

        /** The column type of a single-valued attribute. */
        String sqlType() {
            switch (m_type) {
            case DF_BOOLEAN:
                return "boolean";
            case DF_INTEGER:
                return "integer";
            case DF_ID:
                return "varchar(16)";
            case DF_TIME:
                return "timestamp";
            case DF_DOUBLE:
                return "double precision";
            case DF_BINARY:
                return "blob";
            default:
                return "varchar(" + m_length + ")";
            }
        }
    }
}
