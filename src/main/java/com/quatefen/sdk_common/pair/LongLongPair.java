/*
 * Names a Pair of two Long values as its own type.
 */
package com.quatefen.sdk_common.pair;

import android.util.Pair;

public class LongLongPair extends Pair<Long, Long> {
    public LongLongPair(Long first, Long second) {
        super(first, second);
    }
}
