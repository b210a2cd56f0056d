package com.quatefen.open.api.client;

import com.google.a.a.a.a.o;
import com.google.a.a.c.e;
import com.google.a.a.c.i;
import com.google.a.a.c.t;
import com.google.a.a.d.d;

/**
 * {@link ApiClient}が作成するリクエスト。
 *
 */
public class ApiRequest extends com.google.a.a.a.a.c {
	/**
	 * b only forwards to a, and a only forwards to the superclass, so both overloads end in the
	 * same implementation.
	 */
	@Override
	public o b(i initializer) {
		return a(initializer);
	}
	public ApiRequest(t h, d jsonFactory,
			e parser, String rpcPath) {
		super(h, jsonFactory, parser, rpcPath);
	}

	@Override
	public com.google.a.a.a.a.c a(i initializer) {
		return super.a(initializer);
	}

}
