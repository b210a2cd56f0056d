package com.quatefen.open.api;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.k;
import com.fasterxml.jackson.databind.q;
import com.google.a.a.c.e;
import com.google.a.a.c.m;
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
class BillingApi$1 extends BillingApi.PagedRequest<BaseResource> {
    boolean availableOnly;
    String serviceId;
    String productId;
    BillingApi billingApi;

    /**
     * Both elementType and the starting page token are null here, so the first page is requested
     * without a page token.
     */
    protected BillingApi$1(BillingApi billingApi) {
        billingApi.super(null, null);
        this.billingApi = billingApi;
    }

    @Override
    protected m buildRequest(String nextToken, String pageToken) throws IOException {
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
        // Only the first page is sized by cloudServiceDefaultFetchLimit. Later pages send the
        // token in place of limit.
        if (TextUtils.isEmpty(nextToken)) {
            // 先頭ページリクエスト
            builder.setLimit(AppBuildConfig.cloudServiceDefaultFetchLimit);
        } else {
            // 先頭ページ以降リクエスト
            builder.setPageToken(nextToken);
        }
        // 取得リクエスト
        e genericUrl = builder.build();
        m request = billingApi.getTransport().createRequestFactory().b(genericUrl);
        return request;
    }

    @Override
    protected JsonPageReader<BaseResource> newPageReader(Reader reader, Class<BaseResource> elementType) throws IOException {
        return new JsonPageReader<BaseResource>(reader, elementType) {
            @Override
            public PagedResponse parse(final q mapper, Reader reader) throws IOException {
                k root = mapper.a(reader, k.class);
                // If root is null or e() is true, there is no list. billingProductList is used
                // only when both e() and a() hold on it; otherwise the items come from mapper.h().
                k billingProductList = (root == null || root.e())? null: root.a("billingProductList");
                final com.fasterxml.jackson.databind.g.a_2 billingProducts = (billingProductList != null && billingProductList.e() && billingProductList.a())? (com.fasterxml.jackson.databind.g.a_2)billingProductList: mapper.h();
                // Both tokens are read from the top-level object. A null page token is what
                // nextSource treats as the last page.
                final String pageToken = JsonUtils.getStringField(root, "nextPageToken");
                final String syncToken = JsonUtils.getStringField(root, "nextSyncToken");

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
                    public com.fasterxml.jackson.databind.g.a_2 getItems() {
                        return billingProducts;
                    }
                };
            }
        };
    }
}
