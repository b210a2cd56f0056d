/*
 * Static helpers for string checks and Jackson JSON conversion. Each conversion has one overload
 * that builds a new ObjectMapper per call and one that takes the caller's mapper. Both kinds
 * return null instead of throwing when an argument is null or parsing or writing fails, and they
 * log the failure only when AppBuildConfig.debugEnabled is set. mergeJson overlays several JSON
 * objects onto one map, so later keys win. The remaining helpers are plain string utilities:
 * emptiness checks, integer parsing, character replacement and code-point substrings.
 */
package com.quatefen.sdk_common;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * JSONのユーティリティクラス
 *
 */
public class JsonUtils {
    private static final String tag = "t";

    @Deprecated
    private static char zeroChar = '0';
    @Deprecated
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    @Deprecated
    private static StringBuilder timeBuilder = new StringBuilder("00:00");
    @Deprecated
    private static StringBuilder twoDigitBuilder = new StringBuilder("00");
    @Deprecated
    static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    @Deprecated
    static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * Null and zero-length strings count as empty; a string of only spaces does not.
     */
    public static boolean isEmpty(String source) {
        return source == null || source.length() <= 0;
    }

    public static boolean isNotEmpty(String source) {
        return source != null && source.length() > 0;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty, non-numeric or out-of-range
     * text such as "2147483648", so each of these yields null.
     */
    public static Integer parseIntOrNull(String source) {
        try {
            return Integer.parseInt(source);
        } catch (NumberFormatException ignored) {}
        return null;
    }

    /**
     * Each pattern goes to replaceAll as a regex, and none of the three holds a metacharacter, so
     * they match literally; "a#b&c\n" becomes "a＃b＆c " with full-width signs and a trailing space.
     */
    public static String replaceSpecialChars(String source) {
        String[] regexes = new String[]{"\n", "#", "&"};
        String[] replacements = new String[]{" ", "＃", "＆"};
        for (int len = regexes.length, i = 0; len > i; i++) {
            source = source.replaceAll(regexes[i], replacements[i]);
        }
        return source;
    }

    /**
     * Null for a null source, a missing field or an explicit JSON null; any other node is rendered
     * by asText, so a number 5 gives "5".
     */
    public static String getStringField(JsonNode source, String fieldName) {
        JsonNode node = (source != null ? source.get(fieldName) : null);
        return (node == null || node.isNull() ? null : node.asText());
    }

    /**
     * canConvertToInt is false for non-numeric nodes and for numbers outside int range, so "abc"
     * or 3000000000 give null; a fractional 2.7 passes and asInt truncates it to 2.
     */
    public static Integer getIntegerField(JsonNode source, String fieldName) {
        JsonNode node = (source != null ? source.get(fieldName) : null);
        return (node == null || node.isNull() || !node.canConvertToInt() ? null : node.asInt());
    }

    public static JsonNode parseTree(String source) {
        return JsonUtils.parseTree(new ObjectMapper(), source);
    }

    /**
     * Parse errors are logged and swallowed, so a null result may mean null input or text that
     * could not be parsed.
     */
    public static JsonNode parseTree(ObjectMapper mapper, String source) {
        if (mapper == null || source == null) {
            return null;
        }
        JsonNode root = null;
        try {
            root = mapper.readTree(source);
        } catch (JsonProcessingException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to convert on tree node from string.", ex);
        } catch (IOException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to convert on tree node from string.", ex);
        }
        return root;
    }

    public static String toJson(Object source) {
        return JsonUtils.toJson(new ObjectMapper(), source);
    }

    /**
     * Null both for a null source and for an object the mapper cannot serialize.
     */
    public static String toJson(ObjectMapper mapper, Object source) {
        if (mapper == null || source == null) {
            return null;
        }
        try {
            return mapper.writeValueAsString(source);
        } catch (JsonProcessingException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to convert on string from object.", ex);
        }
        return null;
    }

    public static <T> T fromJson(String source, Class<T> clazz) {
        return fromJson(new ObjectMapper(), source, clazz);
    }

    /**
     * Syntax errors and values that cannot be mapped onto clazz both end in null, so the caller
     * cannot tell them apart from a null argument.
     */
    public static <T> T fromJson(ObjectMapper mapper, String source, Class<T> clazz) {
        if (mapper == null || source == null || clazz == null) {
            return null;
        }
        try {
            return mapper.readValue(source, clazz);
        } catch (JsonParseException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to convert on object from string.", ex);
        } catch (JsonMappingException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to convert on object from string.", ex);
        } catch (IOException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to convert on object from string.", ex);
        }
        return null;
    }

    public static <T> T fromJson(String source, TypeReference valueTypeRef) {
        return fromJson(new ObjectMapper(), source, valueTypeRef);
    }

    public static <T> T fromJson(ObjectMapper mapper, String source, TypeReference valueTypeRef) {
        if (mapper == null || source == null || valueTypeRef == null) {
            return null;
        }
        try {
            // The cast to T is unchecked at run time; a mismatch with the caller's type only
            // surfaces as ClassCastException where the result is used.
            return (T) mapper.readValue(source, valueTypeRef);
        } catch (JsonParseException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to convert on object from string.", ex);
        } catch (JsonMappingException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to convert on object from string.", ex);
        } catch (IOException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to convert on object from string.", ex);
        }
        return null;
    }

    public static String mergeJson(String... jsonStrings) {
        return mergeJson(new ObjectMapper(), jsonStrings);
    }

    /**
     * Returns null when there are no arguments, when every string is null or empty, or when the
     * merged map has no keys, e.g. only "{}" inputs.
     */
    public static String mergeJson(ObjectMapper mapper, String... jsonStrings) {
        if (mapper == null || jsonStrings == null || jsonStrings.length <= 0) {
            return null;
        }
        try {
            Map<String, Object> json = new HashMap<>();
            // With {"a":1,"b":2} then {"b":3}, readerForUpdating leaves {"a":1,"b":3}; key order
            // in the output follows HashMap iteration, not input order.
            for (String jsonString : jsonStrings) {
                if (TextUtils.isEmpty(jsonString)) {
                    continue;
                }
                // Overlay each JSON string onto the map built so far
                json = (Map<String, Object>) mapper.readerForUpdating(json).readValue(jsonString);
            }
            return !json.isEmpty() ? mapper.writeValueAsString(json) : null;

        } catch (JsonParseException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to merge json string.", ex);
        } catch (JsonMappingException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to merge json string.", ex);
        } catch (JsonProcessingException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to merge json string.", ex);
        } catch (IOException ex) {
            if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to merge json string.", ex);
        }
        return null;
    }

    /**
     * 指定された値は指定された長さ以内か？
     */
    public static boolean isWithinLength(String source, int length) {
        // Null and empty strings pass whatever the limit; otherwise UTF-16 units are counted, so
        // one supplementary character counts as 2.
        return !isNotEmpty(source) || source.length() <= length;
    }

    /**
     * The bounds check counts UTF-16 units, while the copy steps by code points. A negative length
     * copies from beginIndex to the end; otherwise up to length code points are copied, stopping
     * early at the end. E.g. "a", one supplementary character, then "b" has count 4; begin 0 with
     * length 2 passes the check and returns "a" plus the whole supplementary character, because
     * offsetByCodePoints steps over both of its halves.
     */
    public static String substringByCodePoints(String source, int beginIndex, int length) throws IndexOutOfBoundsException {
        int count = source.length();
        if (beginIndex < 0 || beginIndex + length > count) {
            throw new IndexOutOfBoundsException();
        }
        String string = "";
        if (length < 0) {
            for (int i=beginIndex; i<count; i=source.offsetByCodePoints(i, 1)) {
                string += String.valueOf(Character.toChars(source.codePointAt(i)));
            }
        } else {
            for (int i=0,index=beginIndex; i<length && index<count; i++,index=source.offsetByCodePoints(index,1)) {
                string += String.valueOf(Character.toChars(source.codePointAt(index)));
            }
        }
        return string;
    }

    private static final Pattern simpleCharsPattern = Pattern.compile("^[a-zA-Z0-9\\-.=+_]+$");
    private static final Pattern extendedCharsPattern = Pattern.compile("^[a-zA-Z0-9\\-\\^@\\[;:\\],./\\\\!\"#\\$%&'\\(\\)=~\\|`{+*}<>?_]+$");

}
