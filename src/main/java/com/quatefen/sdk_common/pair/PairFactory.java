package com.quatefen.sdk_common.pair;

/**
 * Pairインスタンスを生成するファクトリクラス。
 */
public class PairFactory {
    /**
     * Stringと単一Longのペアインスタンスを生成して返す
     * @param first 1つ目の値String
     * @param second 2つ目の値Long
     * @return ペアインスタンス
     */
    public static StringLongPair newStringLongPair(String first, Long second) {
        // Each factory method only calls the matching constructor, with no null checks or caching,
        // so every call returns a new instance.
        return new StringLongPair(first, second);
    }

    /**
     * Stringと単一Integerのペアインスタンスを生成して返す
     * @param first 1つ目の値String
     * @param second 2つ目の値Integer
     * @return ペアインスタンス
     */
    public static StringIntegerPair newStringIntegerPair(String first, Integer second) {
        return new StringIntegerPair(first, second);
    }

    /**
     * 単一Longと単一Longのペアインスタンスを生成して返す
     * @param first 1つ目の値Long
     * @param second 2つ目の値Long
     * @return ペアインスタンス
     */
    public static LongLongPair newLongLongPair(Long first, Long second) {
        return new LongLongPair(first, second);
    }
}
