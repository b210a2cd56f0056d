/*
 * Shows a version-up notice screen. The header shows the app name string, then " version ", then
 * the installed version name. The body holds text read from the raw update resource. Tapping the
 * OK button closes the host activity with RESULT_OK.
 */
package com.quatefen.open.versionup;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

public class VersionInfoFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "a";

    /**
     * The arguments bundle is empty, so the fragment receives no values from its caller.
     */
    public static VersionInfoFragment newInstance() {
        Bundle bundle = new Bundle();
        VersionInfoFragment fragment = new VersionInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private JTextView titleView;
    private JTextView messageView;
    private JButton okButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_versionup_info, container, false);
        getArguments();

        titleView = (JTextView)view.findViewById(R.id.header_title);
        // The version name is read through the application context, and the second argument is
        // passed as null.
        String version = ActivityUtils.getVersionName(getActivity().getApplicationContext(), null);
        titleView.setText(getResources().getString(com.salesforce.androidsdk.R.string.app_name) + " version " + version);

        okButton = (JButton)view.findViewById(R.id.ok);
        okButton.setOnClickListener(this);

        messageView = (JTextView)view.findViewById(R.id.message);
        // Only e-mail addresses, phone numbers and map addresses in the message become links,
        // because web URLs are left out of the mask.
        messageView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        String message = ActivityUtils.readRawText(getActivity().getBaseContext(), R.raw.update);
        messageView.setText(message);
        return view;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so such a click does nothing.
        switch(v == null ? -1 : v.getId()) {
            case R.id.ok:
                Activity activity = getActivity();
                // The result is set before finish so that an activity that started this screen for
                // a result receives RESULT_OK.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
        }
    }
}
