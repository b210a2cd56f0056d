package com.quatefen.sdk_sync;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.sdk_common.content.ContentItems.QuatefenPhotoItem;
import com.quatefen.sdk_common.http.data.model.ContentItem;
import com.quatefen.sdk_db.QuatefenContract;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * コンテンツデータ
 */
class SyncEventContent extends QuatefenContract.EventContent {

    /**
     * true:削除対象 false:削除対象外
     */
    public boolean stale = false;

    /**
     * QUATEFEN httpSDKのコンテンツデータにセットする
     *
     * @param eoContent httpSDKコンテンツデータ
     * @param mapper ObjectMapper
     * @return httpSDKコンテンツデータ
     * @throws IOException
     */
    public ContentItem toHttpContent(ContentItem eoContent, ObjectMapper mapper) throws IOException {
        // The value is rebuilt from the stored JSON string; verifiable photos get an extra entry.
        eoContent.type = this.type;
        eoContent.id = this.contentId;
        eoContent.value = buildValue(mapper);
        return eoContent;
    }

    /**
     * httpSDKのコンテンツデータからコンテンツデータにセットする
     *
     * @param eoContent httpSDKのコンテンツデータ
     * @param mapper ObjectMapper
     * @return コンテンツデータ
     * @throws IOException
     */
    public SyncEventContent fromHttpContent(ContentItem eoContent, ObjectMapper mapper) throws IOException {
        // The stale flag is not touched here; the caller resets it.
        this.contentId = eoContent.id;
        this.type = eoContent.type;
        applyValue(eoContent.value, mapper);
        return this;
    }

    /**
     * コンテンツデータ値を構築する
     *
     * @param mapper ObjectMapper
     * @return コンテンツデータ値
     * @throws IOException
     */
    private JsonNode buildValue(ObjectMapper mapper) throws IOException {
        // this.value is expected to hold a JSON string; the stored value is parsed on every call.
        if (this.value == null) return null;
        JsonNode node = mapper.readTree(this.value);
        if (QuatefenPhotoItem.TYPE.equals(this.type)) {
            // Applies only to photo items that are verifiable and have a fallback URI. All other
            // contents are sent exactly as stored.
            if (this.localDirty != null && this.localDirty && !TextUtils.isEmpty(this.localValue)) {
                // 検証対象の写真には検証値を付与する
                Map<String, String> value = mapper.readValue(this.value, new HashMap<String, String>().getClass());
                // The outgoing key is filled from localVerifier, while applyValue fills the
                // verifier field.
                value.put("verifier", this.localVerifier);
                node = mapper.valueToTree(value);
            }
        }
        return node;
    }

    /**
     * コンテンツデータ値を適用する
     *
     * @param node コンテンツデータ値
     * @param mapper ObjectMapper
     * @throws IOException
     */
    private void applyValue(JsonNode node, ObjectMapper mapper) throws IOException {
        // A null node clears both value and verifier.
        if (node == null) {
            this.value = null;
            this.verifier = null;
        } else {
            // The full node is stored as a JSON string, so the round trip keeps every key.
            this.value = mapper.writeValueAsString(node);
            JsonNode verifier = node.get("verifier");
            this.verifier = verifier != null ? verifier.asText() : null;
        }
    }
}
