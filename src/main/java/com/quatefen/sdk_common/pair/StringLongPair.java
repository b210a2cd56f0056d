/*
 * Names a Pair of a String and a Long as a type.
 */
package com.quatefen.sdk_common.pair;

import android.util.Pair;

public class StringLongPair extends Pair<String, Long> {
    public StringLongPair(String first, Long second) {
        super(first, second);
    }
}
