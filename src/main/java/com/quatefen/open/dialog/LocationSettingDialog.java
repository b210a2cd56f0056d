/*
 * Creates a location-setting dialog whose only configuration is its title and the target fragment
 * passed in.
 */
package com.quatefen.open.dialog;

import android.os.Bundle;

import com.quatefen.open.base.BaseDialogFragment;
import com.pasonatquila.pasonamypage.R;

/**
 * 位置情報設定ダイアログ
 *
 */
public class LocationSettingDialog extends BaseDialogFragment {
    private static final String TAG = "m";

    /**
     * 位置情報設定ダイアログのオブジェクトを作成する。
     *
     * @param manager {@link android.support.v4.app.Fragment}
     * @return ダイアログのオブジェクト
     */
    public static LocationSettingDialog newInstance(android.support.v4.app.Fragment manager) {
        Bundle args = new Bundle();
        // The arguments carry only the title resource id under the "title" key.
        args.putInt("title", R.string.location_setting);

        LocationSettingDialog dialog = new LocationSettingDialog();
        dialog.setTargetFragment(manager, 0);
        dialog.setArguments(args);
        return dialog;
    }
}
