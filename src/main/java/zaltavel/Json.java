/*
 * Reads and writes strict JSON: objects become LinkedHashMap, arrays ArrayList, integers Long and
 * other numbers Double. parse refuses malformed text and text longer than its limit with
 * IllegalArgumentException. text gives "" for an absent key and number throws for one, so callers
 * that want a default for absent numbers supply it themselves.
 */
package zaltavel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A recursive-descent reader whose instances exist only inside parse, each holding the source text
 * and the current position.
 */
final class Json {
    /**
     * No leading plus or zeros, and a fraction needs digits: "-0.5e3" matches, while "01" matches
     * only "0", so "[01]" fails at the "1".
     */
    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
    private final String source;
    private int position;

    private Json(String source) {
        this.source = source;
    }

    static Object parse(String text) {
        // The default limit is 1 << 20, that is 1,048,576 characters, checked on the length before
        // any parsing.
        return parse(text, 1 << 20);
    }

    static Object parse(String text, int limit) {
        if (text.length() > limit) throw new IllegalArgumentException("JSON text exceeds " + limit + " characters");
        var reader = new Json(text);
        Object value = reader.value();
        reader.space();
        // Text after the value other than whitespace is refused, so "{} x" fails at the x.
        if (reader.position != text.length()) throw reader.error();
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) value;
    }

    static String text(Map<String, Object> object, String key) {
        Object value = object.get(key);
        // A key present with a null value falls through and throws, while an absent key gives "".
        if (value == null && !object.containsKey(key)) return "";
        if (!(value instanceof String string)) throw new IllegalArgumentException("string expected for " + key);
        return string;
    }

    static long number(Map<String, Object> object, String key) {
        // Only Long passes, so 1.0 or 1e3, which parse as Double, are refused, as is an absent
        // key.
        if (!(object.get(key) instanceof Long number)) throw new IllegalArgumentException("integer expected for " + key);
        return number;
    }

    static String write(Object value) {
        var out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        // Integer is accepted for writing although parse never produces it; a NaN or infinite
        // Double falls to the final branch and throws.
        if (value == null || value instanceof Boolean || value instanceof Long || value instanceof Integer) {
            out.append(value);
        } else if (value instanceof Double number && Double.isFinite(number)) {
            out.append(value);
        } else if (value instanceof String string) {
            out.append('"');
            for (char c : string.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            String separator = "";
            for (var entry : map.entrySet()) {
                out.append(separator);
                // Map keys are written as strings through String.valueOf.
                write(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof Collection<?> items) {
            out.append('[');
            String separator = "";
            for (Object item : items) {
                out.append(separator);
                write(item, out);
                separator = ",";
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("cannot write " + value.getClass().getName() + " as JSON");
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("malformed JSON at character " + position);
    }

    private void space() {
        while (position < source.length() && " \t\r\n".indexOf(source.charAt(position)) >= 0) position++;
    }

    private boolean take(char expected) {
        // Whitespace is skipped before the comparison, so callers need not skip it first.
        space();
        if (position < source.length() && source.charAt(position) == expected) {
            position++;
            return true;
        }
        return false;
    }

    private Object value() {
        space();
        if (position >= source.length()) throw error();
        char first = source.charAt(position);
        if (take('{')) {
            Map<String, Object> object = new LinkedHashMap<>();
            if (take('}')) return object;
            do {
                space();
                if (position >= source.length() || source.charAt(position) != '"') throw error();
                String key = string();
                if (!take(':')) throw error();
                // A duplicate key keeps the later value.
                object.put(key, value());
            } while (take(','));
            if (!take('}')) throw error();
            return object;
        }
        if (take('[')) {
            List<Object> array = new ArrayList<>();
            if (take(']')) return array;
            do array.add(value()); while (take(','));
            if (!take(']')) throw error();
            return array;
        }
        if (first == '"') return string();
        for (var literal : new Object[] {true, false, null}) {
            // Literals are matched as prefixes, so "trueX" reads true and then fails at the X in
            // parse.
            if (source.startsWith(String.valueOf(literal), position)) {
                position += String.valueOf(literal).length();
                return literal;
            }
        }
        var number = NUMBER.matcher(source).region(position, source.length());
        if (!number.lookingAt()) throw error();
        position = number.end();
        // An integer beyond the long range makes parseLong throw NumberFormatException, itself an
        // IllegalArgumentException.
        if (number.group(2) == null && number.group(3) == null) return Long.parseLong(number.group());
        return Double.parseDouble(number.group());
    }

    private String string() {
        var out = new StringBuilder();
        // Skips the opening quote; raw control characters, unknown escapes and a missing closing
        // quote all end in error.
        position++;
        while (position < source.length()) {
            char c = source.charAt(position++);
            if (c == '"') return out.toString();
            if (c < 0x20) break;
            if (c != '\\') {
                out.append(c);
            } else if (position < source.length() && "\"\\/bfnrt".indexOf(source.charAt(position)) >= 0) {
                out.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(source.charAt(position++))));
            } else if (source.startsWith("u", position) && source.substring(position + 1, Math.min(position + 5,
                    source.length())).matches("[0-9a-fA-F]{4}")) {
                out.append((char) Integer.parseInt(source.substring(position + 1, position + 5), 16));
                position += 5;
            } else {
                break;
            }
        }
        throw error();
    }
}
