/*
 * Unchecked exception for database-layer failures: extending RuntimeException lets it propagate
 * without throws clauses, and two of its constructors wrap an underlying cause.
 */
package com.quatefen.sdk_db;

/**
 * Quatefen SDK 例外
 */
public class QuatefenDbException extends RuntimeException {

	/** シリアル番号 */
	private static final long serialVersionUID = -4524997604731468320L;

	public QuatefenDbException() {
	}

	public QuatefenDbException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public QuatefenDbException(Throwable throwable) {
		super(throwable);
	}

}
