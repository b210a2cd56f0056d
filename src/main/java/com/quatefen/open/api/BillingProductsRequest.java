/*
 * Reads the billing product list page by page through GET_BILLING_PRODUCTS, using a BillingApi
 * instance for request builders and transport. The filter fields are read each time a page request
 * is built, so they must be set before iteration starts. Its page reader takes the items from
 * "billingProductList" and the continuation tokens from "nextPageToken" and "nextSyncToken".
 */
package com.quatefen.open.api;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.http.data.BaseResource;
import com.quatefen.sdk_common.http.data.model.PagedResponse;
import com.quatefen.sdk_common.http.iterator.JsonPageReader;

import java.io.IOException;
import java.io.Reader;

/**
 * 一覧系リクエスト
 *
 */
class BillingProductsRequest extends BillingApi.PagedRequest<BaseResource> {
    /**
     * When true, each page request carries availableOnly=1.
     */
    boolean availableOnly;
    /**
     * Sent only when not empty.
     */
    String serviceId;
    /**
     * Sent only when not empty.
     */
    String productId;
    /**
     * Source of builders and transport for every page.
     */
    BillingApi billingApi;

    protected BillingProductsRequest(BillingApi billingApi) {
        // The qualified super call binds this inner-class parent to the given BillingApi. It
        // passes a null element type and no starting page token.
        billingApi.super(null, null);
        this.billingApi = billingApi;
    }

    @Override
    protected HttpRequest buildRequest(String nextToken, String pageToken) throws IOException {
        BillingApi.RequestBuilder builder = billingApi.createRequest(BillingApi.Endpoint.GET_BILLING_PRODUCTS);
        if (availableOnly) {
            builder.setAvailableOnly();
        }
        if (!TextUtils.isEmpty(serviceId)) {
            builder.setServiceId(serviceId);
        }
        if (!TextUtils.isEmpty(productId)) {
            builder.setProductId(productId);
        }
        // The first page sends the fetch limit; later pages send only the continuation token.
        if (TextUtils.isEmpty(nextToken)) {
            // 先頭ページリクエスト
            builder.setLimit(AppBuildConfig.cloudServiceDefaultFetchLimit);
        } else {
            // 先頭ページ以降リクエスト
            builder.setPageToken(nextToken);
        }
        // 取得リクエスト
        GenericUrl genericUrl = builder.build();
        HttpRequest request = billingApi.getTransport().createRequestFactory().buildGetRequest(genericUrl);
        return request;
    }

    @Override
    protected JsonPageReader<BaseResource> newPageReader(Reader reader, Class<BaseResource> elementType) throws IOException {
        return new JsonPageReader<BaseResource>(reader, elementType) {
            @Override
            public PagedResponse parse(final ObjectMapper mapper, Reader reader) throws IOException {
                // The whole body is read as a tree before any fields are taken from it.
                JsonNode root = mapper.readValue(reader, JsonNode.class);
                // If root is null or a JSON null, there is no list. billingProductList is used
                // when it is a non-null array; otherwise the items are an empty array.
                JsonNode billingProductList = (root == null || root.isNull())? null: root.get("billingProductList");
                // Anything other than a non-null array falls back to an empty array;
                // {"billingProductList": {}} yields no items.
                final ArrayNode billingProducts = (billingProductList != null && !billingProductList.isNull() && billingProductList.isArray())? (ArrayNode)billingProductList: mapper.createArrayNode();
                final String pageToken = JsonUtils.getStringField(root, "nextPageToken");
                final String syncToken = JsonUtils.getStringField(root, "nextSyncToken");

                // The values are captured once, so each getter returns the same result on every
                // call.
                return new PagedResponse() {
                    @Override
                    public String getPageToken() {
                        return pageToken;
                    }

                    @Override
                    public String getSyncToken() {
                        return syncToken;
                    }

                    @Override
                    public ArrayNode getItems() {
                        return billingProducts;
                    }
                };
            }
        };
    }
}
