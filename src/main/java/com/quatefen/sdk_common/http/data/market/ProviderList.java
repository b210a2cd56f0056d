/*
 * Jackson-bound response listing providers as ProviderValue items, which expose each provider
 * through the same product accessors as the product classes; unknown keys are ignored, and nulls
 * are skipped on write.
 */
package com.quatefen.sdk_common.http.data.market;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;
import com.quatefen.sdk_common.http.data.market.detail.ProviderValue;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ProviderList extends BaseResource implements Serializable {
    private static final long serialVersionUID = -8249461683129651234L;
    /** プロバイダ一覧 */
    public List<ProviderValue> providers;
}
