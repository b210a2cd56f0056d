/*
 * Pins down how ValueUtils treats edge inputs: which null and empty texts count as equal, where
 * nulls sort, and how membership, list equality and token checks answer. These are plain JUnit
 * tests with no Android runtime.
 */
package com.quatefen.sdk_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ValueUtilsTest {

    @Test
    public void emptyAndNullTextCountAsEqual() {
        // null and the empty string count as equal, but either one against non-empty text is
        // unequal, whichever side it is on.
        assertTrue(ValueUtils.equalsIgnoringEmpty(null, ""));
        assertTrue(ValueUtils.equalsIgnoringEmpty("a", "a"));
        assertFalse(ValueUtils.equalsIgnoringEmpty("", "a"));
        assertFalse(ValueUtils.equalsIgnoringEmpty("a", null));
    }

    @Test
    public void compareNullableSortsNullFirstAndChecksMembership() {
        List<Long> values = new ArrayList<>(Arrays.asList(5L, null, 1L));
        // Used as a comparator, it sorts null before any value.
        Collections.sort(values, (a, b) -> ValueUtils.compareNullable(a, b));
        assertEquals(Arrays.asList(null, 1L, 5L), values);
        // With an array as the second argument, the same name answers membership instead; a null
        // probe is not found among non-null entries.
        assertTrue(ValueUtils.compareNullable("b", new String[]{"a", "b"}));
        assertFalse(ValueUtils.compareNullable(null, new String[]{"a"}));
        // A null probe with a null among the varargs answers true, so null matches null.
        assertTrue(ValueUtils.containsAny(null, "x", null));
        assertFalse(ValueUtils.containsAny("oem", new String[]{"std"}));
    }

    @Test
    public void listsAndTokens() {
        // A null list equals an empty list; the next line shows that element order matters
        // otherwise.
        assertTrue(ValueUtils.listsEqual(null, Collections.emptyList()));
        assertFalse(ValueUtils.listsEqual(Arrays.asList("a", "b"), Arrays.asList("b", "a")));
        assertTrue(ValueUtils.isAlphanumericToken("abc123"));
        assertFalse(ValueUtils.isAlphanumericToken("abc-123"));
        // Text with no characters is not a token.
        assertFalse(ValueUtils.isAlphanumericToken(""));
    }
}
