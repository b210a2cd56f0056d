/*
 * Pairs each ContentProviderOperation with the ContentProviderResult at the same position. Callers
 * can look a result up by index or by the operation object itself, and can read the URI that a
 * step produced.
 */
package com.quatefen.sdk_db.dao.base;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * このクラスは、ContentProviderにより処理が対応したコンテナクラスです。
 */
public class BatchResult {
    private Map<ContentProviderOperation, ContentProviderResult> resultMap;
    private List<ContentProviderOperation> operations;

    /**
     * コンストラクタ。
     * @param operations オペレーション。
     */
    public BatchResult(ArrayList<ContentProviderOperation> operations
            , ContentProviderResult[] results) {
        // 引数の操作を保持
        this.operations = new ArrayList<>(operations);
        // Insertion order keeps the map entries in operation order. Only the first min(operations,
        // results) pairs are stored, so with 3 operations and 2 results, getResult(2) returns
        // null. If one operation instance appears twice, the later result replaces the earlier
        // one.
        this.resultMap = new LinkedHashMap<>();
        for (int index
             = 0, length = Math.min(this.operations.size(), results.length); index < length; index++) {
            // 対応する結果を作成
            this.resultMap.put(this.operations.get(index), results[index]);
        }
    }

    public ContentProviderOperation getOperation(int index) {
        return operations.get(index);
    }

    public ContentProviderResult getResult(int index) {
        return getResult(getOperation(index));
    }

    public ContentProviderResult getResult(ContentProviderOperation operation) {
        return resultMap.get(operation);
    }

    /**
     * 登録したインデクスが示すURIを返す。
     * @param index 項目のインデクス。
     * @return URI。
     */
    public Uri getResultUri(int index) {
        // 結果から登録したデータのURIを抽出する
        return getResult(index).uri;
    }
}
