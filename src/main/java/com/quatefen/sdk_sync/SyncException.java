package com.quatefen.sdk_sync;

/**
 * Exception objects of the sync category.
 *
 */
public class SyncException extends RuntimeException {

  private static final long serialVersionUID = -916293593631004670L;

}
