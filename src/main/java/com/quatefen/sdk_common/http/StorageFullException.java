/*
 * Signals HTTP 507 from the storage API, raised by FileApiClient.executeRequest.
 */
package com.quatefen.sdk_common.http;

import java.io.IOException;

/**
 * サーバー側のストレージ使用量超過
 */
public class StorageFullException extends IOException {

    private static final long serialVersionUID = 4596406143391699442L;
}
