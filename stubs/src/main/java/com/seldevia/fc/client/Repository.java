// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.client.TypeDef.AttrDef;
import com.seldevia.fc.common.DfException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server side of one repository: an H2 database (JDBC URL from the system property
 * repository.&lt;name&gt;.url, default in memory), its types, and the DQL statements it runs.
 * On first use of an empty database it makes the base types, then runs every classpath resource
 * META-INF/repository/types.dql.
 */
final class Repository {
    private static final String TYPES_RESOURCE = "META-INF/repository/types.dql";
    private static final String CLASSES_RESOURCE = "META-INF/repository/classes.properties";
    private static final String BASE_TYPES_RESOURCE = "base-types.dql";

    /** The formats the repository starts with: name, MIME type, DOS extension. */
    private static final String[][] FORMATS = {
        {"emcmf", "application/x-emcmf", "emcmf"},
        {"msg", "application/vnd.ms-outlook", "msg"},
        {"crtext", "text/plain", "txt"},
        {"pdf", "application/pdf", "pdf"},
        {"msw8", "application/msword", "doc"},
        {"binary", "application/octet-stream", "bin"},
        {"jpeg", "image/jpeg", "jpg"},
        {"gif", "image/gif", "gif"},
        {"html", "text/html", "htm"},
        {"xml", "text/xml", "xml"},
        {"zip", "application/zip", "zip"},
    };

    private static final String NAME = "[A-Za-z_][A-Za-z0-9_]*";
    private static final Pattern CREATE_TYPE = Pattern.compile(
            "(?is)create\\s+type\\s+(" + NAME + ")\\s*(?:\\((.*)\\))?\\s*with\\s+supertype\\s+(" + NAME
                    + ")(?:\\s+publish)?");
    private static final Pattern ATTR = Pattern.compile(
            "(?is)(" + NAME + ")\\s+(string|char|int|integer|boolean|double|float|time|date|id|binary)"
                    + "\\s*(?:\\(\\s*(\\d+)\\s*\\))?\\s*(repeating)?");
    private static final Pattern MAKE_INDEX = Pattern.compile("(?is)execute\\s+make_index\\s+with\\s+(.*)");
    private static final Pattern ARGUMENT = Pattern.compile("(?is)\\s*(" + NAME + ")\\s*=\\s*(?:'([^']*)'|(\\w+))\\s*");

    private static final Map<String, Repository> s_repositories = new HashMap<String, Repository>();

    final String m_name;
    private final String m_url;
    /** Kept open for the life of the process: it keeps an in-memory database and makes the types. */
    private Connection m_ddl;
    private final Map<String, TypeDef> m_types = new HashMap<String, TypeDef>();
    private final Map<String, String> m_classes = new HashMap<String, String>();

    private Repository(String name, String url) {
        m_name = name;
        m_url = url;
    }

    /** The repository of the name, made ready on first use. */
    static synchronized Repository get(String name) throws DfException {
        String url = System.getProperty("repository." + name + ".url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        String key = name + "\n" + url;
        Repository repository = s_repositories.get(key);
        if (repository == null) {
            repository = new Repository(name, url);
            repository.init();
            s_repositories.put(key, repository);
        }
        return repository;
    }

    Connection connect() throws DfException {
        try {
            return DriverManager.getConnection(m_url, "sa", "");
        } catch (SQLException e) {
            throw error("Cannot open repository " + m_name, e);
        }
    }

    private void init() throws DfException {
        m_ddl = connect();
        try {
            boolean exists;
            try (ResultSet rs = m_ddl.getMetaData().getTables(null, null, "DM_TYPE", null)) {
                exists = rs.next();
            }
            loadClasses();
            if (exists) {
                loadTypes();
                return;
            }
            try (Statement st = m_ddl.createStatement()) {
                st.execute("create table dm_type (i_position integer not null, name varchar(64) not null,"
                        + " super_name varchar(64), attr_name varchar(64), attr_type integer, attr_length integer,"
                        + " attr_repeating boolean)");
                st.execute("create table dmi_object_type (r_object_id varchar(16) primary key,"
                        + " r_object_type varchar(64) not null)");
                st.execute("create index dmi_object_type_type on dmi_object_type (r_object_type)");
                st.execute("create table dm_sysobject_r (r_object_id varchar(16) not null, attr_name varchar(64) not null,"
                        + " i_position integer not null, attr_value varchar(4000),"
                        + " primary key (r_object_id, attr_name, i_position))");
                st.execute("create index dm_sysobject_r_value on dm_sysobject_r (attr_name, attr_value)");
                st.execute("create sequence dmi_object_id_seq");
            }
            URL baseTypes = Repository.class.getResource(BASE_TYPES_RESOURCE);
            if (baseTypes == null) {
                throw new DfException("The base types " + BASE_TYPES_RESOURCE + " of the repository are not on the classpath");
            }
            runStatements(baseTypes);
            for (String[] format : FORMATS) {
                Map<String, Object> values = new HashMap<String, Object>();
                values.put("name", format[0]);
                values.put("mime_type", format[1]);
                values.put("dos_extension", format[2]);
                TypeDef type = getType("dm_format");
                insertRow(m_ddl, type, newId(m_ddl, type), values);
            }
            Enumeration<URL> resources = classLoader().getResources(TYPES_RESOURCE);
            while (resources.hasMoreElements()) {
                runStatements(resources.nextElement());
            }
        } catch (SQLException e) {
            throw error("Cannot create repository " + m_name, e);
        } catch (IOException e) {
            throw new DfException("Cannot read the type definitions of repository " + m_name, e);
        }
    }

    /** Runs the type statements of the resource: one a line; blank lines and comments skipped. */
    private void runStatements(URL resource) throws IOException, DfException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("--") || line.startsWith("//")) {
                    continue;
                }
                if (!runTypeStatement(line)) {
                    throw new DfException("Not a type statement in " + resource + ": " + line);
                }
            }
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : Repository.class.getClassLoader();
    }

    private void loadClasses() throws DfException {
        try {
            Enumeration<URL> resources = classLoader().getResources(CLASSES_RESOURCE);
            while (resources.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = resources.nextElement().openStream()) {
                    properties.load(in);
                }
                for (String type : properties.stringPropertyNames()) {
                    m_classes.put(type.trim().toLowerCase(Locale.ROOT), properties.getProperty(type).trim());
                }
            }
        } catch (IOException e) {
            throw new DfException("Cannot read " + CLASSES_RESOURCE, e);
        }
    }

    /** Reads the types of a repository made before. */
    private void loadTypes() throws SQLException {
        Map<String, String> supers = new LinkedHashMap<String, String>();
        Map<String, List<AttrDef>> attrs = new HashMap<String, List<AttrDef>>();
        try (Statement st = m_ddl.createStatement();
                ResultSet rs = st.executeQuery("select name, super_name, attr_name, attr_type, attr_length, attr_repeating"
                        + " from dm_type order by i_position")) {
            while (rs.next()) {
                String name = rs.getString(1);
                supers.put(name, rs.getString(2));
                List<AttrDef> list = attrs.get(name);
                if (list == null) {
                    list = new ArrayList<AttrDef>();
                    attrs.put(name, list);
                }
                if (rs.getString(3) != null) {
                    list.add(new AttrDef(rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getBoolean(6)));
                }
            }
        }
        for (String name : supers.keySet()) {
            loadType(name, supers, attrs);
        }
    }

    private TypeDef loadType(String name, Map<String, String> supers, Map<String, List<AttrDef>> attrs) {
        TypeDef type = m_types.get(name);
        if (type == null) {
            String superName = supers.get(name);
            type = new TypeDef(name, superName == null ? null : loadType(superName, supers, attrs));
            for (AttrDef a : attrs.get(name)) {
                type.m_ownAttrs.put(a.m_name, a);
            }
            m_types.put(name, type);
        }
        return type;
    }

    /** The type of the name (any case), or null. */
    synchronized TypeDef findType(String name) {
        return name == null ? null : m_types.get(name.trim().toLowerCase(Locale.ROOT));
    }

    TypeDef getType(String name) throws DfException {
        TypeDef type = findType(name);
        if (type == null) {
            throw new DfException("Type " + name + " does not exist in repository " + m_name);
        }
        return type;
    }

    /** Runs a create type or make_index statement; false when the text is neither. */
    synchronized boolean runTypeStatement(String dql) throws DfException {
        String text = dql.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        Matcher m = CREATE_TYPE.matcher(text);
        if (m.matches()) {
            List<AttrDef> attrs = new ArrayList<AttrDef>();
            if (m.group(2) != null && m.group(2).trim().length() > 0) {
                for (String def : m.group(2).split(",")) {
                    attrs.add(parseAttr(def));
                }
            }
            String superName = m.group(3).toLowerCase(Locale.ROOT);
            createType(m.group(1).toLowerCase(Locale.ROOT), superName.equals("null") ? null : superName, attrs);
            return true;
        }
        m = MAKE_INDEX.matcher(text);
        if (m.matches()) {
            Map<String, String> args = new HashMap<String, String>();
            for (String argument : m.group(1).split(",")) {
                Matcher a = ARGUMENT.matcher(argument);
                if (!a.matches()) {
                    throw new DfException("Bad make_index argument: " + argument);
                }
                args.put(a.group(1).toLowerCase(Locale.ROOT), a.group(2) != null ? a.group(2) : a.group(3));
            }
            makeIndex(args.get("type_name"), args.get("attribute"), "true".equalsIgnoreCase(args.get("unique")));
            return true;
        }
        // Only create type and make_index statements are understood here. Any other type
        // statement, such as alter type or drop type, which the real server runs, gives false, and
        // runStatements then throws.
        return false;
    }

    private static AttrDef parseAttr(String def) throws DfException {
        Matcher m = ATTR.matcher(def.trim());
        if (!m.matches()) {
            throw new DfException("Bad attribute definition: " + def.trim());
        }
        String kind = m.group(2).toLowerCase(Locale.ROOT);
        int type;
        if (kind.equals("string") || kind.equals("char")) {
            type = IDfType.DF_STRING;
        } else if (kind.startsWith("int")) {
            type = IDfType.DF_INTEGER;
        } else if (kind.equals("boolean")) {
            type = IDfType.DF_BOOLEAN;
        } else if (kind.equals("double") || kind.equals("float")) {
            type = IDfType.DF_DOUBLE;
        } else if (kind.equals("time") || kind.equals("date")) {
            type = IDfType.DF_TIME;
        } else if (kind.equals("id")) {
            type = IDfType.DF_ID;
        } else {
            type = TypeDef.DF_BINARY;
        }
        int length = m.group(3) != null ? Integer.parseInt(m.group(3)) : (type == IDfType.DF_ID ? 16 : 0);
        if (type == IDfType.DF_STRING && length <= 0) {
            throw new DfException("String attribute without length: " + def.trim());
        }
        return new AttrDef(m.group(1).toLowerCase(Locale.ROOT), type, length, m.group(4) != null);
    }

    private void createType(String name, String superName, List<AttrDef> attrs) throws DfException {
        if (m_types.containsKey(name)) {
            throw new DfException("Type " + name + " already exists");
        }
        TypeDef superType = superName == null ? null : getType(superName);
        try (Statement st = m_ddl.createStatement()) {
            if (superType == null) {
                StringBuilder sql = new StringBuilder("create table ").append(name)
                        .append(" (r_object_id varchar(16) primary key");
                for (AttrDef a : attrs) {
                    if (!a.m_repeating) {
                        sql.append(", ").append(a.m_name).append(' ').append(a.sqlType());
                    }
                }
                st.execute(sql.append(')').toString());
            } else {
                TypeDef root = superType.root();
                for (AttrDef a : attrs) {
                    if (superType.findAttr(a.m_name) != null) {
                        throw new DfException("Attribute " + a.m_name + " of type " + name + " is defined by a supertype");
                    }
                    if (a.m_repeating) {
                        continue;
                    }
                    AttrDef column = column(root, a.m_name);
                    if (column == null) {
                        st.execute("alter table " + root.m_name + " add column " + a.m_name + " " + a.sqlType());
                    } else if (column.m_type != a.m_type) {
                        throw new DfException("Attribute " + a.m_name + " of type " + name
                                + " clashes with an attribute of another type of table " + root.m_name);
                    } else if (a.m_type == IDfType.DF_STRING && a.m_length > column.m_length) {
                        st.execute("alter table " + root.m_name + " alter column " + a.m_name + " set data type "
                                + a.sqlType());
                    }
                }
            }
            TypeDef type = new TypeDef(name, superType);
            for (AttrDef a : attrs) {
                type.m_ownAttrs.put(a.m_name, a);
            }
            m_types.put(name, type);
            for (TypeDef t = type; t.m_super != null; t = t.m_super) {
                createView(st, t);
            }
            int position;
            try (ResultSet rs = st.executeQuery("select coalesce(max(i_position), 0) from dm_type")) {
                rs.next();
                position = rs.getInt(1);
            }
            try (PreparedStatement ps = m_ddl.prepareStatement("insert into dm_type (i_position, name, super_name,"
                    + " attr_name, attr_type, attr_length, attr_repeating) values (?, ?, ?, ?, ?, ?, ?)")) {
                List<AttrDef> rows = attrs.isEmpty() ? Collections.<AttrDef>singletonList(null) : attrs;
                for (AttrDef a : rows) {
                    ps.setInt(1, ++position);
                    ps.setString(2, name);
                    ps.setString(3, superName);
                    ps.setString(4, a == null ? null : a.m_name);
                    ps.setObject(5, a == null ? null : Integer.valueOf(a.m_type));
                    ps.setObject(6, a == null ? null : Integer.valueOf(a.m_length));
                    ps.setObject(7, a == null ? null : Boolean.valueOf(a.m_repeating));
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw error("Cannot create type " + name, e);
        }
    }

    /** The single-valued attribute of the name among the types of the table, or null. */
    private static AttrDef column(TypeDef root, String attrName) {
        AttrDef found = null;
        for (TypeDef t : root.selfAndSubTypes()) {
            AttrDef a = t.m_ownAttrs.get(attrName);
            if (a != null && !a.m_repeating && (found == null || a.m_length > found.m_length)) {
                found = a;
            }
        }
        return found;
    }

    /** The view of a subtype: the rows of the table that are objects of this type or its subtypes. */
    private static void createView(Statement st, TypeDef type) throws SQLException {
        StringBuilder sql = new StringBuilder("create or replace view ").append(type.m_name)
                .append(" as select r_object_id");
        for (AttrDef a : type.allAttrs()) {
            if (!a.m_repeating) {
                sql.append(", ").append(a.m_name);
            }
        }
        // a table with the attribute r_object_type (dm_sysobject) tells the type of each row itself
        boolean typed = type.root().m_ownAttrs.containsKey("r_object_type");
        sql.append(" from ").append(type.root().m_name).append(typed ? " where r_object_type in ("
                : " where r_object_id in (select r_object_id from dmi_object_type where r_object_type in (");
        String separator = "";
        for (TypeDef t : type.selfAndSubTypes()) {
            // type names are identifiers (checked by the type statement's pattern)
            sql.append(separator).append('\'').append(t.m_name).append('\'');
            separator = ", ";
        }
        st.execute(sql.append(typed ? ")" : "))").toString());
    }

    private void makeIndex(String typeName, String attrName, boolean unique) throws DfException {
        TypeDef type = getType(typeName);
        AttrDef attr = attrName == null ? null : type.findAttr(attrName.toLowerCase(Locale.ROOT));
        if (attr == null || attr.m_repeating) {
            throw new DfException("Type " + typeName + " has no single-valued attribute " + attrName);
        }
        try (Statement st = m_ddl.createStatement()) {
            st.execute("create " + (unique ? "unique " : "") + "index " + type.m_name + "_" + attr.m_name
                    + " on " + type.root().m_name + " (" + attr.m_name + ")");
        } catch (SQLException e) {
            throw error("Cannot make index on " + typeName + "." + attrName, e);
        }
    }

    /** A new instance of the class registered for the type or its nearest registered supertype. */
    DfPersistentObject instantiate(TypeDef type) throws DfException {
        for (TypeDef t = type; t != null; t = t.m_super) {
            String className = m_classes.get(t.m_name);
            if (className != null) {
                try {
                    return (DfPersistentObject) Class.forName(className, true, classLoader())
                            .getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new DfException("Cannot make an object of class " + className + " for type " + type, e);
                }
            }
        }
        if (type.isA("dm_folder")) {
            return new DfFolder();
        }
        if (type.isA("dm_sysobject")) {
            return new DfSysObject();
        }
        if (type.isA("dm_format")) {
            return new DfFormat();
        }
        return new DfPersistentObject();
    }

    /** A new object id: 16 hex digits, the first two telling the kind of object. */
    static String newId(Connection c, TypeDef type) throws DfException {
        // Ids here are the kind tag shifted into the top byte, combined by OR with a number from
        // the database sequence. The digits after the tag therefore hold no repository id, unlike
        // the real server's ids. Every type not listed gets the tag 00 rather than a tag of its
        // own.
        long tag = type.isA("dm_cabinet") ? 0x0c : type.isA("dm_folder") ? 0x0b : type.isA("dm_sysobject") ? 0x09
                : type.isA("dmr_content") ? 0x06 : type.isA("dmr_containment") ? 0x05 : type.isA("dm_relation") ? 0x37
                : type.isA("dm_format") ? 0x27 : 0x00;
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("select next value for dmi_object_id_seq")) {
            rs.next();
            return String.format("%016x", (tag << 56) | rs.getLong(1));
        } catch (SQLException e) {
            throw error("Cannot make an object id", e);
        }
    }

    /** Inserts the row of a new object (single-valued attributes) and its type entry. */
    static void insertRow(Connection c, TypeDef type, String id, Map<String, Object> values) throws SQLException {
        StringBuilder names = new StringBuilder("r_object_id");
        StringBuilder marks = new StringBuilder("?");
        List<Object> params = new ArrayList<Object>();
        params.add(id);
        for (AttrDef a : type.allAttrs()) {
            if (!a.m_repeating) {
                names.append(", ").append(a.m_name);
                marks.append(", ?");
                params.add(columnValue(type, a, values));
            }
        }
        update(c, "insert into " + type.root().m_name + " (" + names + ") values (" + marks + ")", params);
        update(c, "insert into dmi_object_type (r_object_id, r_object_type) values (?, ?)", List.of(id, type.m_name));
    }

    /** Writes the single-valued attributes of a stored object. */
    static void updateRow(Connection c, TypeDef type, String id, Map<String, Object> values) throws SQLException {
        StringBuilder sql = new StringBuilder("update ").append(type.root().m_name).append(" set ");
        List<Object> params = new ArrayList<Object>();
        for (AttrDef a : type.allAttrs()) {
            if (!a.m_repeating) {
                sql.append(params.isEmpty() ? "" : ", ").append(a.m_name).append(" = ?");
                params.add(columnValue(type, a, values));
            }
        }
        if (!params.isEmpty()) {
            sql.append(" where r_object_id = ?");
            params.add(id);
            update(c, sql.toString(), params);
        }
    }

    /** The value to store for the attribute; r_object_type (an attribute of dm_sysobject) is the type's name. */
    private static Object columnValue(TypeDef type, AttrDef a, Map<String, Object> values) {
        return a.m_name.equals("r_object_type") ? type.m_name : values.get(a.m_name);
    }

    /** Removes the rows of the objects that the statement selects the ids of. */
    static void deleteObjects(Connection c, TypeDef type, String idSelection, List<Object> params) throws SQLException {
        update(c, "delete from dm_sysobject_r where r_object_id in (" + idSelection + ")", params);
        update(c, "delete from dmi_object_type where r_object_id in (" + idSelection + ")", params);
        update(c, "delete from " + type.root().m_name + " where r_object_id in (" + idSelection + ")", params);
    }

    static int update(Connection c, String sql, List<?> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
                ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) value).getTime()));
            } else if (value instanceof byte[]) {
                ps.setBytes(i + 1, (byte[]) value);
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }

    /** A column value as a plain Java value: String, Integer, Boolean, Double, Date, byte[]. */
    static Object read(ResultSet rs, int column) throws SQLException {
        Object value = rs.getObject(column);
        if (value instanceof Timestamp) {
            return new java.util.Date(((Timestamp) value).getTime());
        }
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            return blob.getBytes(1, (int) blob.length());
        }
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        if (value instanceof Number && !(value instanceof Integer) && !(value instanceof Double)) {
            Number n = (Number) value;
            return value instanceof Float || value instanceof java.math.BigDecimal ? (Object) n.doubleValue()
                    : (Object) n.intValue();
        }
        return value;
    }

    /** Runs a DQL select and reads all its rows. */
    static DfCollection query(Connection c, String dql) throws DfException {
        Dql.Sql sql = Dql.translate(dql);
        try (PreparedStatement ps = c.prepareStatement(sql.m_text)) {
            bind(ps, sql.m_params);
            try (ResultSet rs = ps.executeQuery()) {
                int count = rs.getMetaData().getColumnCount();
                String[] columns = new String[count];
                for (int i = 0; i < count; i++) {
                    columns[i] = rs.getMetaData().getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                }
                List<Object[]> rows = new ArrayList<Object[]>();
                while (rs.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = read(rs, i + 1);
                    }
                    rows.add(row);
                }
                return new DfCollection(columns, rows);
            }
        } catch (SQLException e) {
            throw error("Query failed: " + dql, e);
        }
    }

    /** The DfException of a database error; a unique-key violation says so in the words callers look for. */
    static DfException error(String context, SQLException e) {
        if ("23505".equals(e.getSQLState())) {
            return new DfException("duplicate key value violates unique constraint " + e.getMessage(), e);
        }
        return new DfException(context + ": " + e.getMessage(), e);
    }
}
