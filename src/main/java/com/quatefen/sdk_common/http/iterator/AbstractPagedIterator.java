/*
 * Chains page sources into one element stream: subclasses implement nextSource to build the next
 * page from the previous one, and hasNext switches to it once the current page runs out. Each
 * exhausted page is closed before the next is requested.
 */
package com.quatefen.sdk_common.http.iterator;

import java.io.IOException;
import java.io.Reader;
import java.util.NoSuchElementException;

/**
 * Quatefen APIのページング結果をiterateするためのIterator
 */
public abstract class AbstractPagedIterator<I extends CloseableIterator<E>, E> implements CloseableIterator<E> {
    /**
     * 現在のソース
     */
    private I current;

    /**
     * 要素型
     */
    private final Class<E> elementType;

    public AbstractPagedIterator(Class<E> elementType) {
        this.elementType = elementType;
    }

    @Override
    public boolean hasNext() throws IOException {
        if (current != null) {
            if (current.hasNext()) {
                return true;
            }
            // close current parser
            current.close();
        }

        // 前のページの情報から次のページリーダを生成
        I source = nextSource(current);
        // nextSource receives the exhausted, already closed page, or null on the first call; a
        // null result ends the stream and leaves current pointing at that closed page.
        if (source == null) {
            return false;
        }

        current = source;
        // Only the newly opened page is checked, so an empty page makes this call return false.
        return current.hasNext();
    }

    @Override
    public E next() throws IOException, NoSuchElementException {
        // hasNext may fetch and open the next page, so next can do I/O.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        return current.next();
    }

    @Override
    public void close() throws IOException {
        if (current != null) {
            current.close();
        }
    }

    /**
     * 次のソースを生成して返却する
     *
     * @param current   現在のソースパーサ
     * @return  次のソースパーサ, nullの場合は終端
     */
    protected abstract I nextSource(I current) throws IOException;

    protected JsonPageReader<E> newPageReader(Reader reader, Class<E> elementType) throws IOException {
        return new JsonPageReader<>(reader, elementType);
    }

    protected JsonPageReader<E> openPageReader(Reader reader) throws IOException {
        return newPageReader(reader, elementType);
    }
}
