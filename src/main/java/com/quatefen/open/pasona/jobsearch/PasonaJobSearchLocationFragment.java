/*
 * Shows a single-choice region dialog over the job-search screen and reports the choice back to
 * it. newInstance stores the current region code in the arguments and builds a list of name and
 * code pairs from string resources. onCreateView turns each pair into a row whose view ID is the
 * region's code, and checks the row whose code matches the current one. Tapping a row calls
 * setLocation on the activity with that code and the row's displayed name and then dismisses;
 * cancel dismisses without a change.
 */
package com.quatefen.open.pasona.jobsearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;

/**
 * ジョブサーチ地域選択Fragment
 */
public class PasonaJobSearchLocationFragment extends BaseDialogFragment implements View.OnClickListener {
    private LinearLayout listLayout;
    private JButton cancelButton;

    /**
     * Each inner list holds the display name at index 0 and the numeric code as a string at index
     * 1, and the outer order sets the row order.
     */
    private ArrayList<ArrayList<String>> regions;

    /**
     * These fields are assigned in newInstance but are not in the arguments Bundle, so a fragment
     * created any other way starts with them null; onCreateView handles that case.
     */
    private PasonaJobSearchActivity activity;
    /**
     * This is the code passed in, against which each row's code is compared to set the check.
     */
    private int selectedLocation;

    public static PasonaJobSearchLocationFragment newInstance(PasonaJobSearchActivity activity, int locationCode){
        Bundle args = new Bundle();
        // Only the current code travels in the arguments.
        args.putInt(
                "pasona_jobsearch_location",
                locationCode);
        PasonaJobSearchLocationFragment locationFragment = new PasonaJobSearchLocationFragment();

        locationFragment.regions = new ArrayList<ArrayList<String>>();

        // 東京
        ArrayList<String> regionTokyo = new ArrayList<>();
        regionTokyo.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_tokyo));
        regionTokyo.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_tokyo_code));
        locationFragment.regions.add(regionTokyo);

        // 北海道
        ArrayList<String> regionHokkaido = new ArrayList<>();
        regionHokkaido.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_hokkaido));
        regionHokkaido.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_hokkaido_code));
        locationFragment.regions.add(regionHokkaido);

        // 関東北部
        ArrayList<String> regionNorthKanto = new ArrayList<>();
        regionNorthKanto.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_north_kanto));
        regionNorthKanto.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_north_kanto_code));
        locationFragment.regions.add(regionNorthKanto);

        // 北陸
        ArrayList<String> regionHokuriku = new ArrayList<>();
        regionHokuriku.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_hokuriku));
        regionHokuriku.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_hokuriku_code));
        locationFragment.regions.add(regionHokuriku);

        // 東海
        ArrayList<String> regionTokai = new ArrayList<>();
        regionTokai.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_tokai));
        regionTokai.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_tokai_code));
        locationFragment.regions.add(regionTokai);

        // 近畿
        ArrayList<String> regionKinki = new ArrayList<>();
        regionKinki.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_kinki));
        regionKinki.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_kinki_code));
        locationFragment.regions.add(regionKinki);

        // 中国
        ArrayList<String> regionChukoku = new ArrayList<>();
        regionChukoku.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_chukoku));
        regionChukoku.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_chukoku_code));
        locationFragment.regions.add(regionChukoku);

        // 四国
        ArrayList<String> regionShikoku = new ArrayList<>();
        regionShikoku.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_shikoku));
        regionShikoku.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_shikoku_code));
        locationFragment.regions.add(regionShikoku);

        // 九州
        ArrayList<String> regionKyushu = new ArrayList<>();
        regionKyushu.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_kyushu));
        regionKyushu.add(activity.getResources().getString(R.string.PASONA_jobsearch_loc_menu_kyushu_code));
        locationFragment.regions.add(regionKyushu);

        locationFragment.setArguments(args);
        // The activity reference is what the row clicks later call setLocation on.
        locationFragment.activity = activity;
        return locationFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pasona_jobsearch_location_fragment, container, false);

        listLayout = (LinearLayout)v.findViewById(R.id.list);
        cancelButton= (JButton)v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        // 選択肢のリストを作成
        Bundle args = getArguments();
        if(args != null){
            // Falls back to 0 when the key is absent.
            selectedLocation = args.getInt("pasona_jobsearch_location", 0);
        }
        if(activity == null){
            // When activity was not set by newInstance, the host activity is used and cast to
            // PasonaJobSearchActivity.
            activity = (PasonaJobSearchActivity)getActivity();
        }
        if(regions == null){
            // Here newInstance is called only for its list-building, and the extra fragment it
            // creates is discarded.
            regions = newInstance(activity, selectedLocation).regions;
        }
        for(ArrayList<String> region : regions) {


            View view = inflater.inflate(R.layout.item_list_single_choice, null, false);
            JTextView nameView = (JTextView)view.findViewById(R.id.name);
            nameView.setText(region.get(0));
            JRadioButton radioButton= (JRadioButton)view.findViewById(R.id.radio);
            radioButton.setVisibility(View.VISIBLE);
            // Each row's code is parsed from its string with parseIntOrNull and compared with the
            // current code, so exactly the matching rows end up checked.
            if( selectedLocation == (JsonUtils.parseIntOrNull(region.get(1))))
            {
                radioButton.setChecked(true);
            }
            else{
                radioButton.setChecked(false);
            }

            // 選択肢のIDをつける。
            view.setId(JsonUtils.parseIntOrNull(region.get(1)));
            // The row's ID is its region code, which onClick reads back with getId. A code equal
            // to -1 or to the cancel button's ID would be taken by those cases instead.
            view.setOnClickListener(this);

            listLayout.addView(view);

        }



        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1 and does nothing.
        switch(v == null ? -1 : v.getId()) {
            case -1:
                break;

            case R.id.cancel:
                onDismiss(getDialog());
                break;

            default:
                int selected = v.getId();
                // The code comes from the row's ID and the name from its name view, so the
                // activity receives the same pair that was shown.
                activity.setLocation(selected, ((JTextView)v.findViewById(R.id.name)).getText().toString());
                onDismiss(getDialog());
                break;
        }

    }
}
