/*
 * Reads one page of a paged JSON list response eagerly: the constructor parses the whole body from
 * the Reader, keeps the next-page and sync tokens, converts every item to the element type, and
 * then serves elements from an in-memory list. Iteration never touches the Reader; close closes it
 * when it is not null.
 */
package com.quatefen.sdk_common.http.iterator;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.sdk_common.http.data.model.PagedListResponse;
import com.quatefen.sdk_common.http.data.model.PagedResponse;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * JSONデータを1ページ分ずつ読み込むためのPageReader
 */
public class JsonPageReader<E> implements com.quatefen.sdk_common.http.iterator.CloseableIterator<E> {
    /**
     * リーダ
     */
    private Reader reader;

    /**
     * 要素の型
     */
    private Class<E> elementType;

    /**
     * 次ページトークン
     */
    private String pageToken;

    /**
     * 次ページ同期トークン
     */
    private String syncToken;

    /**
     * 解析済み要素のイテレータ
     */
    private Iterator<E> iterator;

    /**
     * コンストラクタ
     * @param reader    リーダ
     * @param elementType   要素の型
     */
    public JsonPageReader(Reader reader, Class<E> elementType) throws IOException {
        this.reader = reader;
        this.elementType = elementType;
        // A fresh mapper with default settings for each page; element classes get no extra
        // configuration, so their own annotations decide how unknown properties are handled.
        JsonFactory factory = new JsonFactory();
        ObjectMapper m = new ObjectMapper(factory);

        // the response holds nextPageToken, nextSyncToken and items
        PagedResponse pagedResponse = parse(m, reader);
        this.pageToken = pagedResponse.getPageToken();
        this.syncToken = pagedResponse.getSyncToken();
        List<E> items = new ArrayList<E>();
        // parse guarantees a non-null items array, so a page without items yields an empty
        // iterator. Example: a body with nextPageToken "t" and two items gives pageToken "t", a
        // null syncToken and two converted elements.
        Iterator<JsonNode> nodes = pagedResponse.getItems().iterator();
        while (nodes.hasNext()) {
            JsonNode node = nodes.next();
            // A conversion failure surfaces as an IOException thrown from the constructor, so no
            // reader object is returned.
            E item = m.treeToValue(node, this.elementType);
            items.add(item);
        }
        iterator = items.iterator();
    }

    public PagedResponse parse(ObjectMapper m, Reader reader) throws IOException {
        PagedListResponse response = m.readValue(reader, PagedListResponse.class);
        // a page without results may omit items
        if (response.items == null) {
            response.items = m.createArrayNode();
        }
        return response;
    }

    /**
     * 次ページ取得用クエリ文字列を取得する
     * @return  次ページ取得用クエリ文字列, 無い場合はnull
     */
    public String getPageToken() {
        return pageToken;
    }

    /**
     * 差分同期用クエリ文字列を取得する
     * @return  差分同期用クエリ文字列, 無い場合はnull
     */
    public String getSyncToken() {
        return syncToken;
    }

    @Override
    public boolean hasNext() throws IOException {
        return iterator.hasNext();
    }

    @Override
    public E next() throws IOException, NoSuchElementException {
        // Past the end, the list iterator throws NoSuchElementException.
        return iterator.next();
    }

    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }
}
