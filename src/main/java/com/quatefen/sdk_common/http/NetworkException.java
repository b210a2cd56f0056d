package com.quatefen.sdk_common.http;

import java.io.IOException;

/**
 * ネットワーク障害例外
 */
public class NetworkException extends IOException {

}
