/*
 * Declares what the cancel activity calls on the helper it builds by reflection: building the
 * billing and cancel page URLs, and reading redirect parameters through has/get pairs.
 * BillingHelper implements the pairs with substring tests and Uri query parsing, and it also
 * carries TokenFetcher's methods.
 */
package com.quatefen.open.billing.quatefen;

import com.quatefen.open.oauth2.TokenFetcher;

public interface RedirectUrlParser extends TokenFetcher {

    public String buildBillingUrl(String tokenId);

    public String buildCancelUrl(String orderId);

    public boolean hasCode(String redirectUrl);

    public String getCode(String redirectUrl);

    public boolean hasError(String redirectUrl);

    public String getError(String redirectUrl);

    public boolean hasSessionToken(String redirectUrl);

    public String getSessionToken(String redirectUrl);

    public boolean hasResult(String redirectUrl);

    public String getResult(String redirectUrl);

    public boolean hasBillingToken(String redirectUrl);

    public String getBillingToken(String redirectUrl);

    public boolean hasErrorCode(String redirectUrl);

    public String getErrorCode(String redirectUrl);

    public boolean hasServiceErrorCode(String redirectUrl);

    public String getServiceErrorCode(String redirectUrl);

}
