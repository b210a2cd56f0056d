/*
 * Holds the billing settings for each carrier. The endpoint URLs are built from the build-time
 * billing API scheme, host and path prefix when each constant is created. BillingHelper reads
 * OAuth settings and endpoints from a constant. The cancel activity reaches a constant by
 * BillingProvider name, and serviceIdOf finds one by service id.
 */
package com.quatefen.open.billing.quatefen;

import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.quatefen.open.oauth2.OAuth2Params;
import com.quatefen.sdk_common.AppBuildConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One constant per carrier: OAuth settings, billing and cancellation endpoints, their app-scheme
 * redirect URIs, and the RedirectUrlParser class that QuatefenBillingCancelActivity instantiates by
 * name.
 */
public enum BillingService {
    /**
     * Each constant's service id is the matching BillingProvider prefix, so serviceIdOf and
     * BillingProvider.valueOfSelf accept the same ids, the former only with exact case.
     */
    AU(BillingProvider.AU.value(), OAuth2Params.AU,
            buildUrl(AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/auone/billing"),
            "jopen-au://cb-billing",
            buildUrl(AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/auone/cancellation"),
            "jopen-au://cb-cancel",
            BillingHelper.class.getName()),
    DOCOMO(BillingProvider.DOCOMO.value(), OAuth2Params.DOCOMO,
            buildUrl(AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/docomo/billing"),
            "jopen-dcm://cb-billing",
            buildUrl(AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/docomo/cancellation"),
            "jopen-dcm://cb-cancel",
            BillingHelper.class.getName()),
    SOFTBANK(BillingProvider.SOFTBANK.value(), OAuth2Params.SOFTBANK,
            buildUrl(AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/softbank/billing"),
            "jopen-sb://cb-billing",
            buildUrl(AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/softbank/cancellation"),
            "jopen-sb://cb-cancel",
            BillingHelper.class.getName());

    private static String buildUrl(String scheme, String host, String basePath, String path) {
        GenericUrl builder = new GenericUrl();
        builder.setScheme(scheme);
        builder.setHost(host);
        builder.appendRawPath(basePath);
        builder.appendRawPath(path);
        return builder.build();
    }

    private String serviceId;
    /**
     * Derived in the constructor rather than passed in.
     */
    private String serviceDomain;
    private OAuth2Params oauth2Params;
    private String billingUrl;
    private String billingRedirectUri;
    private String cancelUrl;
    private String cancelRedirectUri;
    private String helperClassName;

    BillingService(String serviceId, OAuth2Params oauth2Params, String billingUrl, String billingRedirectUri, String cancelUrl, String cancelRedirectUri, String helperClassName) {
        this.serviceId = serviceId;
        this.oauth2Params = oauth2Params;
        this.billingUrl = billingUrl;
        this.billingRedirectUri = billingRedirectUri;
        this.cancelUrl = cancelUrl;
        this.cancelRedirectUri = cancelRedirectUri;
        this.helperClassName = helperClassName;

        // Reverses the dot-separated labels, so "com.kddi.au" becomes "au.kddi.com". The list from
        // Arrays.asList is backed by the split array, which Collections.reverse reorders in place.
        List<String> domains = Arrays.asList(serviceId.split("\\."));
        Collections.reverse(domains);
        this.serviceDomain = TextUtils.join(".", domains);
        Log.d("BillingParams", "service domain: " + serviceDomain);
    }

    /**
     * サービスを一意に識別します
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * サービス所有元ドメインです. FQDNを逆順に表現した形です
     */
    public String getServiceDomain() {
        return serviceDomain;
    }

    public OAuth2Params getOauth2Params() {
        return oauth2Params;
    }

    public String getBillingUrl() {
        return billingUrl;
    }

    public String getBillingRedirectUri() {
        return billingRedirectUri;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    public String getCancelRedirectUri() {
        return cancelRedirectUri;
    }

    public String getHelperClassName() {
        return helperClassName;
    }

    /**
     * Exact, case-sensitive match on the service id; null or an unknown id returns null.
     */
    public static BillingService serviceIdOf(String serviceId) {
        for (BillingService s : BillingService.values()) {
            if (s.getServiceId().equals(serviceId)) {
                return s;
            }
        }
        return null;
    }
}
