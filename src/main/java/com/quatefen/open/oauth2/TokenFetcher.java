package com.quatefen.open.oauth2;

import java.io.IOException;

/**
 * APIトークンを取得
 */
public interface TokenFetcher {
    /**
     * トークンを再取得
     */
    String fetchToken(String headers) throws IOException;

    /**
     * トークンを取得
     */
    String getToken();
}
