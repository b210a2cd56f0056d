/*
 * Customizes an OAuth 2.0 authorization-code flow so that its token requests are ApiRequest
 * instances. The nested Builder builds this class, so a flow obtained from Builder.build() sends
 * newTokenRequest through the override below.
 */
package com.quatefen.open.api.client;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

/**
 * {@link ApiRequest}を作成するクライアント。
 *
 */
public class ApiClient extends AuthorizationCodeFlow {
	public ApiClient(Builder builder) {
		super(builder);
	}
	/**
	 * リクエストを作成する
	 *
	 * @param path リクエストパス
	 * @return リクエスト
	 */
	@Override
	public AuthorizationCodeTokenRequest newTokenRequest(String path) {
		// The argument becomes the fourth ApiRequest constructor argument, which the library's
		// AuthorizationCodeTokenRequest treats as the authorization code. The token server URL,
		// transport and JSON factory come from the builder.
		AuthorizationCodeTokenRequest cv = new ApiRequest(getTransport(), getJsonFactory(), new GenericUrl(getTokenServerEncodedUrl()), path);
		return cv
		.setClientAuthentication(getClientAuthentication()).setRequestInitializer(getRequestInitializer())
		.setScopes(getScopes());
	}

	public static class Builder extends AuthorizationCodeFlow.Builder {
		/**
		 * コンストラクタ
		 */
		public Builder(Credential.AccessMethod transport, HttpTransport h,
				JsonFactory jsonFactory, GenericUrl parser, HttpExecuteInterceptor initializer, String baseUrl,
				String servicePath) {
			// Arguments reach the superclass unchanged and in its order: access method, transport,
			// JSON factory, token server URL, client authentication, client id, authorization
			// server URL.
			super(transport, h, jsonFactory, parser, initializer, baseUrl, servicePath);
		}

		/**
		 * Builds a new instance of {@link ApiClient}.
		 *
		 */
		@Override
		public AuthorizationCodeFlow build() {
			return new ApiClient(this);
		}
	}

}
