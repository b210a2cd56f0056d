/*
 * Token request created by ApiClient. It passes every constructor argument straight to
 * AuthorizationCodeTokenRequest and overrides client authentication only to delegate, so it
 * behaves like the library request.
 */
package com.quatefen.open.api.client;

import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

/**
 * {@link ApiClient}が作成するリクエスト。
 *
 */
public class ApiRequest extends AuthorizationCodeTokenRequest {
	public ApiRequest(HttpTransport h, JsonFactory jsonFactory,
			GenericUrl parser, String rpcPath) {
		super(h, jsonFactory, parser, rpcPath);
	}

	@Override
	public AuthorizationCodeTokenRequest setClientAuthentication(HttpExecuteInterceptor initializer) {
		return super.setClientAuthentication(initializer);
	}

}
