/*
 * Shows the terms of use with buttons to agree, cancel or open the licenses screen. newInstance
 * stores a title resource and a startup flag. onCreateView loads the terms text, restores the flag
 * from saved state or the arguments, and hides the footer when not at startup. Agree and cancel
 * each set a different result code on the host activity and then finish it, and onKey swallows the
 * back key only in startup mode. The header title is the title string followed by the version name
 * from getAppVersion.
 */
package com.quatefen.open;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JFooterBorder;
import com.quatefen.sdk_ui.widget.JFooterLayout;
import com.pasonatquila.pasonamypage.R;

public class TermsFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener {
    private JButton agreementButton;
    private JButton cancelButton;
    private JButton licensesButton;
    private TextView contentView;
    private JFooterLayout footerLayout;
    private JFooterBorder footerBorder;

    private boolean startup = false;

    public static TermsFragment newInstance(boolean startup) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.app_about);
        args.putBoolean("arg_startup", startup);
        TermsFragment fragment = new TermsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public TermsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_terms_of_use, container, false);

        agreementButton = (JButton) view.findViewById(R.id.agreement);
        cancelButton = (JButton) view.findViewById(R.id.cancel);
        licensesButton = (JButton) view.findViewById(R.id.about_licenses);
        contentView = (TextView) view.findViewById(R.id.content);
        footerLayout = (JFooterLayout) view.findViewById(R.id.footer);
        footerBorder = (JFooterBorder) view.findViewById(R.id.hr_footer);

        this.agreementButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.licensesButton.setOnClickListener(this);

        // The terms text is read from the raw resource only on a fresh creation, not when
        // restoring from saved state.
        if(savedInstanceState == null && this.contentView != null) {
            CharSequence text = ActivityUtils.readRawText(getActivity(), R.raw.terms_of_use);
            this.contentView.setText(text);
        }

        final Bundle args = getArguments();

        // Saved state is preferred; an absent key means false, and when neither bundle exists
        // startup stays false.
        if (savedInstanceState != null) {
            this.startup = savedInstanceState.containsKey("arg_startup") && savedInstanceState.getBoolean("arg_startup");
        } else if (args != null) {
            this.startup = args.containsKey("arg_startup") && args.getBoolean("arg_startup");
        }
        // Outside startup, the footer and its border are hidden.
        if (!startup) {
            footerLayout.setVisibility(View.GONE);
            footerBorder.setVisibility(View.GONE);
        }


        try {
            // The title string and the version name are joined with no separator; if the arguments
            // are null or lack title, the exception is swallowed and the header keeps its existing
            // text.
            final Object title = getResources().getString((int) args.get("title")) + "" + getAppVersion(getActivity());
            // Posted to run later on the main thread; only the CharSequence branch can match,
            // because the title is always a String.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    View parent = view.findViewById(R.id.header_title);
                    if (parent instanceof TextView) {
                        if (title instanceof CharSequence) {
                            ((TextView) parent).setText((CharSequence) title);
                        } else if (title instanceof Integer) {
                            ((TextView) parent).setText((Integer) title);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Do nothing.
        }
        return view;
    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String version = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Web URLs and email addresses in the terms become clickable each time the fragment
        // starts.
        if(this.contentView != null) Linkify.addLinks(this.contentView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key as the argument, so onCreateView can read it from either
        // bundle.
        outState.putBoolean("arg_startup", this.startup);
    }

    @Override
    public void onClick(View v) {
        switch(v == null ? -1 : v.getId()) {
            case R.id.agreement:
                // Agree sets result 2 and cancel sets result 3 before finishing, so the caller can
                // tell them apart.
                getActivity().setResult(2);
                getActivity().finish();
                break;
            case R.id.cancel:
                getActivity().setResult(3);
                getActivity().finish();
                break;
            case R.id.about_licenses:
                this.startActivity(new Intent(getActivity(), LicensesActivity.class));
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // 起動時は戻るキーを無効にする
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // A back key press is consumed during startup and passed on otherwise; other keys and
            // key releases are never consumed.
            return startup;
        }
        return false;
    }
}
