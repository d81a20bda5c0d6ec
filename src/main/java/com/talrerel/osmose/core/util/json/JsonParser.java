/*
 * Parses JSON text into JsonNode trees by recursive scanning of the string, with no separate token
 * stream. Each call to parseTokens reads the siblings of one level. For each one it reads an
 * optional name up to a colon, then either a bracketed block, whose inner text goes through
 * another recursive call, or a scalar up to the next comma. Names and values pass through unquote,
 * and an unquoted null drops its entry.
 */
package com.talrerel.osmose.core.util.json;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.PartRenderer;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

/**
 * Convenience class that accepts json, and parses it into JsonNode trees and their k/v pairs
 */
public final class JsonParser {

    /**
     * Matches a double-quoted string with backslash escapes, a single-quoted string, or a single
     * non-whitespace character.
     */
    private static final PartRenderer tokenizer = new PartRenderer("\"(\\\\.|[^\"])*\"|'[^']*'|[\\S\"']");

    private static final class Token {
        private final String name;
        private final ValueType type;
        private final String value;
        /**
         * Index in the scanned text where the following sibling starts.
         */
        private final int next;

        private Token(final String name,
                      final ValueType type,
                      final String value,
                      final int next) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.next = next;
        }

    }

    private enum ValueType {
        ATTR,
        ARRAY,
        OBJECT;
    }

    public static JsonNode parse(final String json) {
        final StringBuilder noSpaceJson = new StringBuilder(json.length());
        tokenizer.render(json, noSpaceJson);
        final List<JsonNode> roots = parseTokens(noSpaceJson.toString());
        final JsonNode root;
        // A single top-level value is returned as is, and no content gives an attribute with an
        // empty name and value. Several top-level values, such as a:1,b:2 without braces, are
        // wrapped in an unnamed object.
        if (roots.size() == 1) {
            root = roots.get(0);
        } else if (roots.isEmpty()) {
            root = JsonNode.attribute("", "");
        } else {
            root = JsonNode.object(null, roots);
        }
        return root;
    }

    private static List<JsonNode> parseTokens(final String noSpaceJson) {
        final List<JsonNode> roots = Lists.newArrayList();
        int i = 0;
        while (true) {
            final Token token;
            if (i >= noSpaceJson.length()) {
                token = null;
            } else {
                // For a value without a name, such as an array element or the outer block,
                // readValue returns the same index and a null name. nameRead.first is therefore
                // where the value starts in both cases.
                final Pair<Integer, String> nameRead = readValue(noSpaceJson, i, ':', false);
                final int nameStart = nameRead.first;
                final ValueType type;
                final Pair<Integer, String> valueRead;
                switch (noSpaceJson.charAt(nameStart)) {
                    case '{':
                        type = ValueType.OBJECT;
                        valueRead = readBlock(noSpaceJson, nameStart, '{', '}');
                        break;
                    case '[':
                        type = ValueType.ARRAY;
                        valueRead = readBlock(noSpaceJson, nameStart, '[', ']');
                        break;
                    default:
                        type = ValueType.ATTR;
                        valueRead = readValue(noSpaceJson, nameStart, ',', true);
                        // An unquoted null yields no node: the scan resumes after it, so the key
                        // reads as absent later.
                        if (valueRead.second == null) {
                            i = valueRead.first;
                            continue;
                        }
                        break;
                }
                token = new Token(unquote(nameRead.second), type, unquote(valueRead.second), valueRead.first);
            }
            if (token == null) {
                break;
            }
            switch (token.type) {
                case OBJECT:
                    roots.add(JsonNode.object(token.name, parseTokens(token.value)));
                    break;
                case ARRAY:
                    roots.add(new JsonNode(JsonNode.Type.ARRAY, parseTokens(token.value), token.name, null));
                    break;
                case ATTR:
                    roots.add(JsonNode.attribute(token.name, token.value));
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported json type : " + token.type);
            }
            i = token.next;
        }
        return roots;
    }

    /**
     * Reads from nameStart up to valueEndSeparator and returns the index just past the separator
     * with the raw text. When nothing matches and valuesMandatory is false, it returns nameStart
     * with null. With valuesMandatory set, a value may run to the end of the text.
     */
    private static Pair<Integer, String> readValue(final String value,
                                                   final int nameStart,
                                                   final char valueEndSeparator,
                                                   boolean valuesMandatory) {
        final Pair<Integer, String> result;
        switch (value.charAt(nameStart)) {
            case '"':
                int i = nameStart + 1;
                boolean outsideTwoPoints = true;
                while (i < value.length() && outsideTwoPoints) {
                    if (value.charAt(i) == '"' && !isEscaped(value, i)) {
                        outsideTwoPoints = false;
                    }
                    i++;
                }
                // Without valuesMandatory, a quoted string counts as a name only if the separator
                // follows its closing quote. For "a":1 the result is index 4 with the text "a"
                // still quoted, while a quoted array element fails here and gets null.
                boolean failed = !valuesMandatory && (i >= value.length() || value.charAt(i) != valueEndSeparator);
                if (failed) {
                    result = new Pair<Integer, String>(nameStart, null);
                } else {
                    result = new Pair<Integer, String>(
                            i >= value.length() || value.charAt(i) != valueEndSeparator ? i : i + 1,
                            value.substring(nameStart, i));
                }
                break;
            case '[':
            case '{':
                result = new Pair<Integer, String>(nameStart, null);
                break;
            default:
                int j = nameStart;
                boolean outerValue = true;
                // Stops at the first separator that is neither escaped nor inside a double-quoted
                // run, so a comma inside quoted text does not end the value.
                while (j < value.length() && (isEscaped(value, j) || value.charAt(j) != valueEndSeparator || !outerValue)) {
                    if (!isEscaped(value, j) && value.charAt(j) == '"') {
                        outerValue = !outerValue;
                    }
                    j++;
                }
                if (j < value.length()) {
                    result = new Pair<Integer, String>(j + 1, value.substring(nameStart, j));
                } else if (valuesMandatory) {
                    result = new Pair<Integer, String>(value.length(), value.substring(nameStart, value.length()));
                } else {
                    result = new Pair<Integer, String>(nameStart, null);
                }
                // Only the bare word is affected; the quoted string "null" takes the other branch
                // and stays text.
                if ("null".equals(result.second)) {
                    result.second = null;
                }
                break;
        }
        return result;
    }

    /**
     * Returns the index just past the matching end character and the separator after it, together
     * with the text between the delimiters. For "{a:1},b:2" from 0, the result is "a:1" and index
     * 6. Delimiters inside double-quoted text are not counted.
     */
    private static Pair<Integer, String> readBlock(final String noSpaceJson,
                                                   final int i,
                                                   final char begin,
                                                   final char end) {
        if (noSpaceJson.charAt(i) != begin) {
            throw new IllegalArgumentException("Trying to read content but first character does not match ! ");
        }
        int opened = 1;
        int closed = 0;
        int j = i + 1;
        boolean outsideTwoPoints = true;
        while (j < noSpaceJson.length() && opened > closed) {
            if (!isEscaped(noSpaceJson, j)) {
                final char c = noSpaceJson.charAt(j);
                if (c == '"') {
                    outsideTwoPoints = !outsideTwoPoints;
                }
                if (outsideTwoPoints) {
                    if (c == begin) {
                        opened++;
                    } else if (c == end) {
                        closed++;
                    }
                }
            }
            j++;
        }
        if (opened > closed) {
            throw new IllegalArgumentException("Malformed json : did not find matching end character");
        }

        // Math.min keeps the next index at the text length when the block closes the text, which
        // ends the caller's loop.
        return i == j ?
                new Pair<Integer, String>(i, null) :
                new Pair<Integer, String>(Math.min(j + 1, noSpaceJson.length()), noSpaceJson.substring(i + 1, j - 1));
    }

    /**
     * A character counts as escaped when an odd number of backslashes come right before it. One
     * backslash before a quote escapes it; two do not, because they escape each other.
     */
    private static boolean isEscaped(final String noSpaceJson, int j) {
        int k = j - 1;
        while (k >= 0 && noSpaceJson.charAt(k) == '\\') {
            k--;
        }
        return (j - 1 - k) % 2 == 1;
    }

    /**
     * Strips the outer double quotes and drops each escaping backslash, keeping the next character
     * as it is, so \n becomes the letter n. If an unescaped quote appears inside, the text is not
     * one string and is returned unchanged. Single-quoted and bare text also come back unchanged.
     */
    private static String unquote(final String raw) {
        final String result;

        if (raw == null) {
            result = null;
        } else if (raw.startsWith("\"") && raw.length() > 1 && raw.endsWith("\"")) {
            final StringBuilder builder = new StringBuilder(raw.length());
            boolean okJsonString = true;
            boolean escapeMode = false;
            final int len = raw.length();
            for (int i = 1; i < len - 1; i++) {
                final char c = raw.charAt(i);
                if (escapeMode) {
                    escapeMode = false;
                } else if (c == '\\') {
                    escapeMode = true;
                } else if (c == '"') {
                    okJsonString = false;
                }
                if (!escapeMode) {
                    builder.append(c);
                }
            }

            if (okJsonString) {
                result = builder.toString();
            } else {
                result = raw;
            }
        } else {
            result = raw;
        }
        return result;
    }

}
