package com.quatefen.sdk_common.http.iterator;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * 要素群をIterateする
 */
public interface CloseableIterator<E> {

    /**
     * 次の要素を持っているか
     * @return  真の場合は次の要素あり
     */
    boolean hasNext() throws IOException;

    /**
     * 次の要素を返す
     * @return  次の要素
     */
    E next() throws IOException, NoSuchElementException;

    /**
     * Closeする
     */
    void close() throws IOException;
}
