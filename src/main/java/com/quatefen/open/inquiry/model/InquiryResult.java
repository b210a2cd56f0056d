package com.quatefen.open.inquiry.model;

import com.fasterxml.jackson.a.n;
import com.fasterxml.jackson.a.r;
import com.quatefen.sdk_common.http.data.BaseResource;

/**
 * お問い合わせのレスポンス
 */
@n(b = true)
@Deprecated
public class InquiryResult extends BaseResource {
	/**
	 * The key name in the annotation differs from the field name.
	 */
	@r(a="inquiry_id")
	public String inquiryId;

	public String message;

	public String status;
}
