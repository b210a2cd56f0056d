/*
 * Tracks whether a subclass's view value has changed since a baseline was taken, by keeping its
 * full encoded bytes rather than a digest and comparing them with the current encoding; the
 * baseline survives recreation through the saved-instance bundle.
 */
package com.quatefen.open.base;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import java.security.MessageDigest;

public abstract class DataHashFragment extends BaseFragment {

    private byte[] dataHash = null;

    protected abstract AbstractViewValue getViewValue();

    protected boolean hasDataChanged() {
        // A missing baseline and a null view value both count as empty arrays, so with neither
        // present nothing has changed.
        byte[] source = dataHash == null ? new byte[0] : dataHash;
        AbstractViewValue viewValue = getViewValue();
        byte[] dest = viewValue == null ? new byte[0] : viewValue.toEncodedBytes();
        return !MessageDigest.isEqual(source, dest);
    }

    protected void captureDataHash() {
        AbstractViewValue viewValue = getViewValue();
        dataHash = viewValue == null ? new byte[0] : viewValue.toEncodedBytes();
        if(AppBuildConfig.debugEnabled) {
            Log.d(this.getClass().getSimpleName(), String.format("init data hash %s", Base64.encodeToString(dataHash, Base64.DEFAULT)));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A restored baseline wins; only when none was saved is it captured fresh, once the
        // activity exists.
        if(savedInstanceState != null) {
            dataHash = !savedInstanceState.containsKey("arg_data_hash") ? null : savedInstanceState.getByteArray("arg_data_hash");
        }
        if(dataHash == null) {
            captureDataHash();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.dataHash != null) {
            outState.putByteArray("arg_data_hash", this.dataHash);
        }
    }
}
