// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a DQL select into SQL for H2: {@code T(deleted)} reads as {@code T}; {@code folder('/a/b')}
 * and {@code folder(id('<id>'))} test the folder links of the row's object or, for a lightweight
 * object that is not materialized, of its sharing parent; every quoted literal becomes a parameter.
 */
final class Dql {
    /** Marks a literal in the template: MARK index MARK. */
    private static final char MARK = '\u0000';
    private static final Pattern LITERAL = Pattern.compile(MARK + "(\\d+)" + MARK);
    private static final Pattern DELETED = Pattern.compile("(?i)\\b(\\w+)\\s*\\(\\s*(?:deleted|all)\\s*\\)");
    private static final Pattern FOLDER_ID = Pattern.compile(
            "(?i)\\bfolder\\s*\\(\\s*id\\s*\\(\\s*" + MARK + "(\\d+)" + MARK + "\\s*\\)\\s*\\)");
    private static final Pattern FOLDER_PATH = Pattern.compile(
            "(?i)\\bfolder\\s*\\(\\s*" + MARK + "(\\d+)" + MARK + "\\s*\\)");
    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\s+(\\w+)(?:\\s+(?:as\\s+)?(\\w+))?");
    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("where", "order", "group", "having",
            "union", "join", "inner", "left", "right", "full", "cross", "natural", "on", "limit", "enable"));

    private Dql() {
    }

    /** SQL text with ? for every parameter, and the parameters. */
    static final class Sql {
        final String m_text;
        final List<Object> m_params;

        Sql(String text, List<Object> params) {
            m_text = text;
            m_params = params;
        }
    }

    static Sql translate(String dql) throws DfException {
        List<String> literals = new ArrayList<String>();
        StringBuilder template = new StringBuilder();
        int n = dql.length();
        for (int i = 0; i < n; i++) {
            char ch = dql.charAt(i);
            if (ch != '\'') {
                template.append(ch);
                continue;
            }
            StringBuilder literal = new StringBuilder();
            for (i++; ; i++) {
                if (i >= n) {
                    throw new DfException("Unterminated string literal in DQL: " + dql);
                }
                if (dql.charAt(i) == '\'') {
                    if (i + 1 < n && dql.charAt(i + 1) == '\'') {
                        literal.append('\'');
                        i++;
                        continue;
                    }
                    break;
                }
                literal.append(dql.charAt(i));
            }
            template.append(MARK).append(literals.size()).append(MARK);
            literals.add(literal.toString());
        }

        String text = DELETED.matcher(template).replaceAll("$1");
        String outer = outerName(text);
        text = replaceFolder(text, FOLDER_ID, outer, literals, false);
        text = replaceFolder(text, FOLDER_PATH, outer, literals, true);

        List<Object> params = new ArrayList<Object>();
        Matcher m = LITERAL.matcher(text);
        StringBuilder sql = new StringBuilder();
        while (m.find()) {
            params.add(literals.get(Integer.parseInt(m.group(1))));
            m.appendReplacement(sql, "?");
        }
        m.appendTail(sql);
        return new Sql(sql.toString(), params);
    }

    /** The alias (or name) of the first table of the from clause, to which folder() refers. */
    private static String outerName(String text) {
        Matcher m = FROM.matcher(text);
        if (!m.find()) {
            return null;
        }
        String alias = m.group(2);
        return alias != null && !KEYWORDS.contains(alias.toLowerCase(Locale.ROOT)) ? alias : m.group(1);
    }

    private static String replaceFolder(String text, Pattern pattern, String outer, List<String> literals,
            boolean byPath) throws DfException {
        Matcher m = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        int count = 0;
        while (m.find()) {
            if (outer == null) {
                throw new DfException("folder() needs a from clause");
            }
            int literal = Integer.parseInt(m.group(1));
            if (byPath) {
                literals.set(literal, DfSession.normalize(literals.get(literal)));
            }
            String linkName = mark(literals, "i_folder_id");
            String r = "fr_" + count + "_";
            String f = "ff_" + count + "_";
            count++;
            String owner = "case when " + outer + ".i_sharing_parent is not null and not coalesce(" + outer
                    + ".i_is_materialized, false) then " + outer + ".i_sharing_parent else " + outer + ".r_object_id end";
            String value = MARK + String.valueOf(literal) + MARK;
            String folder = byPath
                    ? " in (select " + f + ".r_object_id from dm_sysobject " + f + " where " + f + ".r_folder_path = "
                            + value + ")"
                    : " = " + value;
            String test = "exists (select 1 from dm_sysobject_r " + r + " where " + r + ".attr_name = " + linkName
                    + " and " + r + ".r_object_id = " + owner + " and " + r + ".attr_value" + folder + ")";
            m.appendReplacement(out, Matcher.quoteReplacement(test));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Adds a literal and returns its mark. */
    private static String mark(List<String> literals, String value) {
        literals.add(value);
        return MARK + String.valueOf(literals.size() - 1) + MARK;
    }
}
