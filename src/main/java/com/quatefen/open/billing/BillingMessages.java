/*
 * Turns billing results into user-facing strings and answers entitlement questions about a
 * ProductOrder. getErrorMessage maps known process codes to specific resource strings and falls
 * back to generic ones. getStatusLabel maps a PurchaseStatus to a label. The three order checks
 * each parse order.status through PurchaseStatus.valueOfSelf, and isEntitled builds on
 * hasValidPurchase.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.text.TextUtils;

import com.quatefen.open.api.model.billing.ProductOrder;
import com.quatefen.open.billing.quatefen.PurchaseStatus;
import com.pasonatquila.pasonamypage.R;

/**
 * 課金関連メッセージ生成
 */
public class BillingMessages {

    /**
     * 購入処理エラーメッセージ取得
     *
     */
    public static String getErrorMessage(Context context, String processCode, String errCode) {
        // Builds the code text shown inside the message: processCode "BIL13101" with errCode "E1"
        // gives "BIL13101 : E1", errCode alone gives "E1", and neither gives an empty string.
        String errorText = "";
        if (!TextUtils.isEmpty(processCode)) {
            errorText = processCode;
        }
        if (!TextUtils.isEmpty(errCode)) {
            errorText += (TextUtils.isEmpty(errorText) ? "" : " : ") + errCode;
        }
        String message = null;
        if ("BIL13101".equals(processCode)) {
            //既に決済済みです。
            message = context.getString(R.string.billings__already_have, errorText);
        } else if ("BIL13102".equals(processCode)) {
            //既に決済処理中です。
            message = context.getString(R.string.billings__is_processed, errorText);
        } else if ("BIL14101".equals(processCode) || "BIL24101".equals(processCode)) {
            //決済処理をユーザーが中断しました。
            message = context.getString(R.string.billings__user_abort, errorText);
        } else if ("BIL23101".equals(processCode)) {
            //既に自動決済キャンセル済みです。
            message = context.getString(R.string.billings__already_cancel, errorText);
        }

        // Checked outside the chain above, so it applies only when process code BIL25401 comes
        // with error code 3003.
        if ("BIL25401".equals(processCode) && "3003".equals(errCode)) {
            //ソフトバンクの認証でエラー
            message = context.getString(R.string.billings__error_softbank_auth, errorText);
        }

        // An unmatched code still shows its code text; the plain generic message below is reached
        // only when both codes are empty, so every path ends with one of the resource strings.
        if (TextUtils.isEmpty(message) && !TextUtils.isEmpty(errorText)) {
            //具体的なメッセージが無い場合は、汎用系メッセージ
            message = context.getString(R.string.billings__system_error_and_code, errorText);
        }
        if (TextUtils.isEmpty(message)) {
            //具体的なメッセージが無い場合は、汎用系メッセージ
            message = context.getString(R.string.billings__system_error);
        }

        return message;
    }

    /**
     * 購入ステータスの表示文字列を取得
     */
    public static String getStatusLabel(Context context, PurchaseStatus status) {
        // A null status and any status without a case below both give an empty label.
        if (status == null) return "";

        switch (status) {
            case PURCHASED:
                return context.getString(R.string.billings__purchased);
            case PENDING:
                return context.getString(R.string.billings__pending);
            case ERROR:
                return context.getString(R.string.billings__failed);
            case CANCELING:
                return context.getString(R.string.billings__midst_cancel);
            case CANCELED:
                return context.getString(R.string.billings__canceled);
            case REFUNDED:
                return context.getString(R.string.billings__refunded);
            default:
                return "";
        }
    }

    /**
     * 現在有効な購入かどうか
     */
    public static boolean hasValidPurchase(ProductOrder order) {
        // order must be non-null because its status is read directly; if valueOfSelf yields null,
        // the equals calls on the constants are false and the method returns false.
        PurchaseStatus status = PurchaseStatus.valueOfSelf(order.status);
        if(PurchaseStatus.PURCHASED.equals(status) || PurchaseStatus.CANCELING.equals(status)) {
            //課金完了またはキャンセル処理中の場合は、現在有効とみなす
            return true;
        }
        // The expiry is compared in epoch milliseconds and is inclusive: a validUntilDatetime
        // equal to now still counts as valid, while a null expiry makes a canceled order invalid.
        if(PurchaseStatus.CANCELED.equals(status) && order.validUntilDatetime != null && order.validUntilDatetime >= System.currentTimeMillis()) {
            //キャンセル済みだが有効期限内の場合も有効とみなす
            return true;
        }
        return false;
    }

    /**
     * 有効な購入または決済待ちかどうか
     */
    public static boolean isEntitled(ProductOrder order) {
        if(hasValidPurchase(order)) {
            return true;
        }
        // Status is parsed again because hasValidPurchase returns only a boolean; PENDING adds the
        // unsettled case on top of the valid ones.
        PurchaseStatus status = PurchaseStatus.valueOfSelf(order.status);
        if(PurchaseStatus.PENDING.equals(status)) {
            //決済待ちの場合
            return true;
        }
        return false;
    }

    /**
     * 購入済み商品要否
     */
    public static boolean isPurchased(ProductOrder order) {
        // Stricter than hasValidPurchase: a CANCELING order, or a canceled order still within its
        // validity period, returns false here.
        PurchaseStatus status = PurchaseStatus.valueOfSelf(order.status);
        if(PurchaseStatus.PURCHASED.equals(status)) {
            //課金完了の場合
            return true;
        }
        return false;
    }
}
