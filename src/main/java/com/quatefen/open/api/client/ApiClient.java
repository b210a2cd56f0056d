package com.quatefen.open.api.client;

import com.google.a.a.a.a.c;
import com.google.a.a.a.a.g;
import com.google.a.a.c.e;
import com.google.a.a.c.i;
import com.google.a.a.c.t;
import com.google.a.a.d.d;

/**
 * {@link ApiRequest}を作成するクライアント。
 *
 */
public class ApiClient extends com.google.a.a.a.a.a_2 {
	/**
	 * Settings come entirely from the Builder; this class adds only request creation.
	 */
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
	public c a(String path) {
		// Every request is an ApiRequest built from this client's settings and the given path; the
		// value returned is that of the last chained call.
		com.google.a.a.a.a.c cv = new ApiRequest(b(), c(), new e(d()), path);
		return cv
		.a(e()).a(f())
		.a(g());
	}

	public static class Builder extends com.google.a.a.a.a.a_2.a_3 {
		/**
		 * コンストラクタ
		 */
		public Builder(g.a_2 transport, t h,
				d jsonFactory, e parser, i initializer, String baseUrl,
				String servicePath) {
			super(transport, h, jsonFactory, parser, initializer, baseUrl, servicePath);
		}

		/**
		 * Builds a new instance of {@link ApiClient}.
		 *
		 */
		@Override
		public com.google.a.a.a.a.a_2 a() {
			// Always produces an ApiClient, so requests created through it are ApiRequest
			// instances.
			return new ApiClient(this);
		}
	}

}
