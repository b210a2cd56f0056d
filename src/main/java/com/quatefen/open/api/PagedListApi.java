/*
 * A MarketClient whose request builders send the page position as a "nextPageParm" query
 * parameter. createRequest builds for the market scheme and host with the endpoint's path.
 * newRequest routes the base class's request creation through createRequest, and setNextPage is
 * redirected to setNextPageParm, so paging code in the base class uses this parameter name.
 */
package com.quatefen.open.api;

import android.text.TextUtils;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.MarketClient;

import java.io.IOException;

/**
 * ページが指定可能な一覧を扱うHTTPリクエストのためのインタフェース。
 *
 */
public class PagedListApi extends MarketClient {
	/**
	 * タグ
	 */
	private static final String TAG = "c";

	/**
	 * ApiEndpointからリクエストビルダを生成する。
	 *
	 * @param endpoint 実行するエンドポイント。
	 * @return Builderオブジェクト。
	 */
	public PagedListRequest createRequest(ApiEndpoint endpoint) {
		// Only the endpoint's path is used; scheme and host always come from market build config.
		return new PagedListRequest(AppBuildConfig.marketApiScheme, AppBuildConfig.marketApiHost, endpoint.pathPattern);
	}

	public class PagedListRequest extends MarketRequestBuilder {
		protected PagedListRequest(String scheme, String host, String pathPattern) {
			super(scheme, host, pathPattern);
		}

		public PagedListRequest setNextPageParm(String nextPageParm) {
			// A null or empty value leaves the parameter out, which requests the first page.
			if (!TextUtils.isEmpty(nextPageParm)) {
				this.putParam("nextPageParm", nextPageParm);
			}
			return this;
		}
		@Override
		public MarketRequestBuilder setNextPage(String pageParm){
			// Lets generic paging code call setNextPage and still send "nextPageParm".
			return setNextPageParm(pageParm);
		}
	}

	/** {@inheritDoc} */
	@Override
    public MarketRequestBuilder newRequest(ApiEndpoint endpoint) {
	    // Base-class callers get a PagedListRequest for every endpoint.
	    return this.createRequest(endpoint);
	}

    /**
     * アカウント無しでリクエストインスタンスを生成する
     *
     * @param context アプリケーションリソース
     * @throws IOException 入出力例外
     */
	public PagedListApi(AccountContext context) throws IOException {
		// Builds the client without an account.
		super(context);
	}

	/**
	 * リクエストインスタンスを生成する
	 *
	 * @param context アプリケーションリソース
	 * @param appUserId アカウントID
	 * @throws IOException 入出力例外
	 */
	public PagedListApi(AccountContext context, String appUserId) throws IOException {
		// Builds the client for the given account ID.
		super(context, appUserId);
	}
}
