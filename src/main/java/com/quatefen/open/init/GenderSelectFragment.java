/*
 * Runs one step of an initial setup flow where the user picks male, female or both for
 * recommendations. A gender button stores the choice as an int under "recommend_gender" in
 * GeneralSettings and tells the host activity to go on. Cancel returns without storing anything.
 * The host activity must implement OnInitSettingListener, or a button click throws
 * IllegalStateException.
 */
package com.quatefen.open.init;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.market.Gender;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

/**
 * 性別選択フラグメント
 */
public class GenderSelectFragment extends SettingFragment implements View.OnClickListener{

    public static GenderSelectFragment newInstance() {
        Bundle args = new Bundle();
        // The title argument holds the easy_setting string id.
        args.putInt("title", R.string.easy_setting);
        GenderSelectFragment fragment = new GenderSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private JButton maleButton;
    private JButton femaleButton;
    private JButton bothButton;
    private JButton cancelButton;

    public GenderSelectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gender_select, container, false);
        maleButton = (JButton) view.findViewById(R.id.male);
        femaleButton = (JButton) view.findViewById(R.id.female);
        // The "both" button is looked up by an id from another library's R class; the layout and
        // onClick must use that same id.
        bothButton = (JButton) view.findViewById(com.salesforce.androidsdk.R.id.none);
        cancelButton = (JButton) view.findViewById(R.id.cancel);

        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        bothButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1 and is ignored.
        switch (view == null ? -1 : view.getId()) {
        case R.id.cancel:
            if (getActivity() instanceof OnInitSettingListener) {
                ((OnInitSettingListener)getActivity()).onSettingCancel();
            } else {
                throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
            }
            break;
        case R.id.female:
        case R.id.male:
        case com.salesforce.androidsdk.R.id.none:
            Gender gender = null;
            // This inner switch covers exactly the three outer cases, so gender is never null at
            // the putInt below.
            switch (view.getId()) {
                case R.id.female:
                    gender = Gender.FEMALE;
                    break;
                case R.id.male:
                    gender = Gender.MALE;
                    break;
                case com.salesforce.androidsdk.R.id.none:
                    gender = Gender.BOTH;
                    break;
            }
            // Stores the chosen Gender's numeric value before the activity is told to move on.
            GeneralSettings.getInstance().putInt("recommend_gender", gender.value().intValue());

            if (getActivity() instanceof OnInitSettingListener) {
                ((OnInitSettingListener)getActivity()).onSettingNext();
            } else {
                throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
            }
        }
    }
}
