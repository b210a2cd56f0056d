/*
 * Names a Pair of a String and an Integer as a type.
 */
package com.quatefen.sdk_common.pair;

import android.util.Pair;

public class StringIntegerPair extends Pair<String, Integer> {
    public StringIntegerPair(String first, Integer second) {
        super(first, second);
    }
}
