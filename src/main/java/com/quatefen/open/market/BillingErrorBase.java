/*
 * Base fragment for billing flows: startPurchase opens the billing activity for a result,
 * onActivityResult turns a failed result into an error report, and every error path ends in
 * showBillingError, which shows one alert dialog. notifyBillingError and showSimpleBillingError
 * are thin entry points that forward to that same dialog.
 */
package com.quatefen.open.market;

import android.app.Activity;
import android.content.Intent;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.billing.PurchaseChannel;
import com.quatefen.open.billing.quatefen.QuatefenBillingActivity;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.pasonatquila.pasonamypage.R;

/**
 * 課金エラー通知フラグメントの基底クラス
 */
public abstract class BillingErrorBase extends BaseFragment {

	/**
	 * 課金エラーのダイアログを表示する。
	 */
	public void showBillingError(final String productId, final String name, final String description, final Integer errorCode, final Integer errorCategory, final Integer replyCode){
		// The dialog is built from string resources for the title and message and has a single OK
		// button, and it is shown on the hosting activity through ActivityUtils.
		final JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder();
		builder
				.setTitleId(R.string.error)
				.setMessageId(R.string.billings__error_message_do_not_purchase)
				.setPositiveButton(R.string.ok);
		final JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, -1, builder);
		ActivityUtils.showDialog(getActivity(), fragment);
	}

	/**
	 * 課金エラーを通知する。
	 */
	public void notifyBillingError(final String productId, final String name, final String description, final Integer errorCode, final Integer errorCategory, final Integer replyCode) {

		// エラーダイアログ表示
		showBillingError(productId, name, description, errorCode, errorCategory, replyCode);

	}

	/** Request code of a purchase on the billing screen. */
	protected static final int REQUEST_PURCHASE = 0x0201;

	/**
	 * 購入を開始する。選択された決済サービスの課金画面で購入する。
	 */
	public void startPurchase(final String productId, final String serviceId, final String serviceProductId, final Integer sellingType, final Integer paymentType, final Integer pricePaymentType) {
		final Intent intent = new Intent(getActivity(), QuatefenBillingActivity.class);
		intent.putExtra("service_id", serviceId);
		intent.putExtra("product_id", productId);
		// When no selling type is supplied, the direct purchase channel's value is sent instead,
		// so the billing activity always receives a selling_type extra.
		intent.putExtra("selling_type", sellingType == null ? PurchaseChannel.DIRECT.value() : sellingType);
		// REQUEST_PURCHASE is what lets onActivityResult below recognise the result of this
		// billing screen among other results.
		startActivityForResult(intent, REQUEST_PURCHASE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A purchase that did not go through is reported; a cancel is not.
		if (requestCode == REQUEST_PURCHASE && resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
			// data can be null for a failed result, and in that case the error is reported with no
			// product id; the result code itself becomes the error code.
			final String productId = data == null ? null : data.getStringExtra("product_id");
			showSimpleBillingError(productId, null, resultCode);
		}
	}

	/**
	 * 課金エラーを簡易に通知する。
     */
	public void showSimpleBillingError(final String productId, final String name, final Integer errorCode){
		showBillingError(productId, name, null, errorCode, null, null);
	}

}
