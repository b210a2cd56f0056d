package com.quatefen.open.market;

import com.quatefen.open.base.BaseFragment;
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
		// The product, code and category arguments do not change the dialog. Every billing error
		// shows the same title, message and OK button.
		final JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder();
		builder
				.setTitleId(R.string.error)
				.setMessageId(R.string.billings__error_message_do_not_purchase)
				.setPositiveButton(R.string.ok);
		final JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, -1, builder);
		ActivityUtils.showDialog(o(), fragment);
	}

	/**
	 * 課金エラーを通知する。
	 */
	public void notifyBillingError(final String productId, final String name, final String description, final Integer errorCode, final Integer errorCategory, final Integer replyCode) {

		// エラーダイアログ表示
		showBillingError(productId, name, description, errorCode, errorCategory, replyCode);

	}

	/**
	 * 課金エラーを簡易に通知する。
     */
	public void showSimpleBillingError(final String productId, final String name, final Integer errorCode){
		// Description, error category and reply code are passed as null.
		showBillingError(productId, name, null, errorCode, null, null);
	}

}
