/*
 * Jackson response body for an inquiry: inquiry_id maps to inquiryId, message and status map by
 * name, and unknown JSON properties are ignored.
 */
package com.quatefen.open.inquiry.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.quatefen.sdk_common.http.data.BaseResource;

/**
 * お問い合わせのレスポンス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Deprecated
public class InquiryResult extends BaseResource {
	@JsonProperty("inquiry_id")
	public String inquiryId;

	public String message;

	public String status;
}
