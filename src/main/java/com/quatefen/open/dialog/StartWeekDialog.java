/*
 * A dialog that lists every StartDayOfWeek as a radio row and checks the value stored under
 * "start_day_of_week", or the locale's week start when none is stored. Tapping a row stores that
 * day's value, broadcasts a COLORSET_CHANGED intent and dismisses the dialog. Cancel only
 * dismisses. The adapter gets its display names by pairing the enum constants with a string array
 * by position.
 */
package com.quatefen.open.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.model.StartDayOfWeek;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.pasonatquila.pasonamypage.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 週の開始曜日選択ダイアログ
 *
 */
public class StartWeekDialog extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /** 選択リスト */
    private ListView listView;
    /** キャンセルボタン */
    private JButton cancelButton;

    /**
     * ダイアログインスタンスを生成する
     * @return ダイアログインスタンス
     */
    public static StartWeekDialog newInstance(Fragment fragmentManager) {
        // The title is passed as a string resource ID in the arguments.
        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.start_week);
        StartWeekDialog dialog = new StartWeekDialog();
        // The given fragment becomes the target, with request code 0.
        dialog.setTargetFragment(fragmentManager, 0);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 各ビューを生成
        View root = inflater.inflate(R.layout.fragment_start_week_list, container, false);

        // The locale's week start is used only when no value is stored yet.
        Integer startDayOfWeek = ThemePreferences.getInstance().getInt("start_day_of_week", LocaleHelper.getWeekStart(getActivity()).value().intValue());

        cancelButton = (JButton)root.findViewById(R.id.cancel);
        listView = (ListView)root.findViewById(R.id.list);

        // コールバックをセット
        cancelButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        listView.setAdapter(new DayOfWeekAdapter(getActivity(), startDayOfWeek));
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        switch (((v == null)? -1: v.getId())) {
            case R.id.cancel:
                onDismiss(getDialog());
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's enum constant is taken from the adapter by position.
        DayOfWeekAdapter adapter = (DayOfWeekAdapter)parent.getAdapter();
        StartDayOfWeek day = adapter.getItem(position);
        if (day != null) {
            // Stores the day's numeric value, which the adapter later compares with the stored
            // selection.
            ThemePreferences.getInstance().putInt("start_day_of_week", day.value());
            QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
            onDismiss(getDialog());
        }
    }

    /**
     * 各曜日をアイテムとするリストを構成
     */
    private class DayOfWeekAdapter extends ArrayAdapter<StartDayOfWeek> {
        private final Map<StartDayOfWeek, String> dayNames;
        private final Integer selectedDay;
        public DayOfWeekAdapter(Context context, Integer startDayOfWeek) {
            // Items are all StartDayOfWeek values in declaration order.
            super(context, R.layout.item_select_radio, com.salesforce.androidsdk.R.id.title, StartDayOfWeek.values());
            this.dayNames = new HashMap<StartDayOfWeek, String>();
            String[] dayNames = getContext().getResources().getStringArray(R.array.day_of_week_names);
            StartDayOfWeek[] startDays = StartDayOfWeek.values();
            // The i-th constant gets the i-th name. Constants beyond the end of the array get
            // null, which toDayName shows as "".
            for (int i=0; i<startDays.length; ++i) {
                if (i >= dayNames.length) {
                    this.dayNames.put(startDays[i], null);
                } else {
                    this.dayNames.put(startDays[i], dayNames[i]);
                }
            }
            // The value read from preferences, used to decide which radio button is checked.
            this.selectedDay = startDayOfWeek;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            StartDayOfWeek day = getItem(position);
            TextView title = (TextView)view.findViewById(com.salesforce.androidsdk.R.id.title);
            if (title != null) {
                if (day != null) {
                    title.setText(toDayName(day.value()));
                } else {
                    title.setText("");
                }
            }
            JRadioButton radioButton = (JRadioButton)view.findViewById(R.id.radio);
            if (radioButton != null) {
                if (day != null) {
                    // Integer.equals compares values, so only the row matching the stored day is
                    // checked.
                    radioButton.setChecked(day.value().equals(selectedDay));
                } else {
                    radioButton.setChecked(false);
                }
            }
            ToolbarBinder.bindDefault(view);
            return view;
        }

        /**
         * 曜日を表す文字列を取得する
         * @param day 曜日のカレンダー値
         * @return 曜日文字列
         */
        private String toDayName(Integer day) {
            // Maps the numeric value back to its constant to look up the name.
            StartDayOfWeek dow = StartDayOfWeek.valueOfSelf(day);
            String name = dayNames.get(dow);
            // A missing name is shown as an empty string.
            return (name != null)? name: "";
        }
    }
}
