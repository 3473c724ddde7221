// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions of attribute values. Values are held as String (strings and ids), Integer, Boolean,
 * Double, Date or byte[]; null is no value.
 */
final class Values {
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private Values() {
    }

    static String toStringValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(TIME_PATTERN).format((Date) value);
        }
        if (value instanceof byte[]) {
            return "";
        }
        return String.valueOf(value);
    }

    static int toInt(Object value) throws DfException {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        String text = value.toString().trim();
        try {
            return text.length() == 0 ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new DfException("Not an integer: " + text);
        }
    }

    static double toDouble(Object value) throws DfException {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String text = value.toString().trim();
        try {
            return text.length() == 0 ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new DfException("Not a number: " + text);
        }
    }

    static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("t") || text.equals("1");
    }

    static Date toDate(Object value) throws DfException {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof IDfTime) {
            return ((IDfTime) value).getDate();
        }
        String text = value.toString().trim();
        if (text.length() == 0) {
            return null;
        }
        try {
            return new SimpleDateFormat(TIME_PATTERN).parse(text);
        } catch (java.text.ParseException e) {
            throw new DfException("Not a time: " + text);
        }
    }

    /** The value in the Java type of the attribute's data type. */
    static Object convert(int type, Object value) throws DfException {
        if (value == null) {
            return null;
        }
        switch (type) {
        case IDfType.DF_BOOLEAN:
            return Boolean.valueOf(toBoolean(value));
        case IDfType.DF_INTEGER:
            return Integer.valueOf(toInt(value));
        case IDfType.DF_DOUBLE:
            return Double.valueOf(toDouble(value));
        case IDfType.DF_TIME:
            return toDate(value);
        case IDfType.DF_ID:
            if (value instanceof IDfId) {
                return ((IDfId) value).isNull() ? null : ((IDfId) value).getId();
            }
            return value.toString();
        case TypeDef.DF_BINARY:
            return value;
        default:
            return toStringValue(value);
        }
    }

    /** A repeating value as stored in dm_sysobject_r. */
    static String toStored(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value);
    }

    /** A repeating value read from dm_sysobject_r. */
    static Object fromStored(int type, String stored) throws DfException {
        if (stored == null) {
            return null;
        }
        return type == IDfType.DF_TIME ? new Date(Long.parseLong(stored)) : convert(type, stored);
    }
}
