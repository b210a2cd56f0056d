/*
 * Lets the user pick a time zone from a searchable list, or clear the current one, and reports the
 * choice to an OnTimezoneSelectListener. onCreateView restores the selection from saved state or
 * from the arguments and builds an ArrayAdapter over every id from TimeZoneManager. It then
 * scrolls to the selected id and connects the search box to the adapter's filter. Tapping a row
 * sends onTimezoneSelected2, and the delete button sends onTimezoneCleared2. Both look for the
 * listener on the target fragment before the activity and then dismiss.
 */
package com.quatefen.open.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * タイムゾーンを選択するダイアログ
 */
public class TimezoneSelectDialog extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * This id's radio button is checked. When no id was passed, it falls back to TimeZoneManager's
     * default zone id.
     */
    private String selectedTimezoneId;
    private JListView listView;
    private JEditText searchText;
    private ImageView searchIcon;
    private JButton cancelButton;
    private JButton deleteButton;
    /**
     * True only when an id came in through the arguments, or when true was saved. It controls
     * whether the delete button is visible.
     */
    private boolean timezoneSelected;

    /**
     * @param fm 依存するインスタンス
     * @param timezoneId 選択状態のタイムゾーンID
     */
    public static TimezoneSelectDialog newInstance(android.support.v4.app.Fragment fm, String timezoneId) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.timezone);
        // An empty id is left out of the bundle, and onCreateView reads that as no zone selected.
        if(!TextUtils.isEmpty(timezoneId)) {
            args.putString("timezone_id", timezoneId);
        }
        TimezoneSelectDialog fragment = new TimezoneSelectDialog();
        fragment.setTargetFragment(fm, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_timezone_select, container, false);
        Bundle args = getArguments();
        deleteButton = (JButton)v.findViewById(R.id.delete);
        cancelButton = (JButton)v.findViewById(R.id.cancel);
        searchIcon = (ImageView)v.findViewById(R.id.search_icon);
        searchText = (JEditText)v.findViewById(R.id.search_text);
        listView = (JListView)v.findViewById(R.id.list);

        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        if(savedInstanceState != null) {
            // Saved state takes priority. A missing key falls back to the default zone id for the
            // selection and to false for timezoneSelected.
            this.selectedTimezoneId = !savedInstanceState.containsKey("timezone_id") ? TimeZoneManager.getInstance().getDefaultZoneId() : savedInstanceState.getString("timezone_id");
            this.timezoneSelected = !savedInstanceState.containsKey("arg_timezone_selected") ? false : savedInstanceState.getBoolean("arg_timezone_selected");
        } else if(args != null) {
            this.selectedTimezoneId = !args.containsKey("timezone_id") ? TimeZoneManager.getInstance().getDefaultZoneId() : args.getString("timezone_id");
            // Whether the delete button shows depends only on whether a non-empty id was stored,
            // not on what that id is.
            this.timezoneSelected = args.containsKey("timezone_id");
        }

        List<TimezoneItem> items = new ArrayList<>();
        List<String> ids = TimeZoneManager.getInstance().getZoneIds();
        for(String id : ids) {
            items.add(new TimezoneItem(id));
        }
        // indexOf returns -1 when the selected id is not among the ids offered, and the list then
        // starts at position 0.
        final int selectedTimezoneIndex = ids.indexOf(this.selectedTimezoneId);
        TimezoneAdapter adapter = new TimezoneAdapter(getActivity(), items, selectedTimezoneId);
        listView.setAdapter(adapter);
        listView.setSelection(selectedTimezoneIndex < 0 ? 0 : selectedTimezoneIndex);
        listView.setTextFilterEnabled(true);

        // The watcher reaches the list through a WeakReference and does nothing once get returns
        // null.
        final WeakReference<ListView> listRef = new WeakReference<ListView>(listView);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ListView list = listRef.get();
                ListAdapter adapter = list == null ? null : list.getAdapter();
                // ArrayAdapter's filter matches against each item's toString, which is the display
                // name, not the two-line text from describe.
                if(adapter instanceof Filterable) {
                    ((Filterable) adapter).getFilter().filter(s == null ? "" : s.toString());
                }
            }
        });

        ThemeColors colors = ThemeManager.getInstance().getColorSetHolder();
        // OR-ing with 0xff000000 forces the alpha byte to full, so even a translucent title color
        // tints the icon fully opaque. SRC_IN limits the tint to the icon's own shape.
        searchIcon.setColorFilter(colors.getTitleColor() | 0xff000000, PorterDuff.Mode.SRC_IN);

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        deleteButton.setVisibility(timezoneSelected ? View.VISIBLE : View.INVISIBLE);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(!TextUtils.isEmpty(selectedTimezoneId)) {
            outState.putString("timezone_id", selectedTimezoneId);
        }
        // This flag is always saved, so a restore keeps its value instead of falling back to
        // false.
        outState.putBoolean("arg_timezone_selected", timezoneSelected);
    }

    @Override
    public void onClick(View v) {

        switch (v == null ? -1 : v.getId()) {
            case R.id.cancel:
                // Cancel closes the dialog without notifying any listener.
                onDismiss(getDialog());
                break;
            case R.id.delete: {
                FragmentActivity activity = getActivity();
                android.support.v4.app.Fragment parent = getTargetFragment();
                // If neither the fragment nor the activity implements the listener, the exception
                // is thrown before the dismiss, so the dialog stays open.
                if (parent instanceof OnTimezoneSelectListener) {
                    ((OnTimezoneSelectListener) parent).onTimezoneCleared2();
                } else if (activity instanceof OnTimezoneSelectListener) {
                    ((OnTimezoneSelectListener) activity).onTimezoneCleared2();
                } else {
                    throw new IllegalStateException("OnTimezoneSelectListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        if(adapter instanceof TimezoneAdapter) {
            // getItem counts positions in the filtered list, so after a search a tap maps to the
            // visible row, not to the full list.
            TimezoneItem item = (TimezoneItem)((TimezoneAdapter) adapter).getItem(position);
            this.selectedTimezoneId = item == null ? null : item.timezoneId;
            // A row with an empty id neither notifies nor closes the dialog, but it still
            // overwrites selectedTimezoneId.
            if(!TextUtils.isEmpty(selectedTimezoneId)) {
                FragmentActivity activity = getActivity();
                android.support.v4.app.Fragment parent2 = getTargetFragment();
                if (parent2 instanceof OnTimezoneSelectListener) {
                    ((OnTimezoneSelectListener) parent2).onTimezoneSelected2(selectedTimezoneId);
                } else if (activity instanceof OnTimezoneSelectListener) {
                    ((OnTimezoneSelectListener) activity).onTimezoneSelected2(selectedTimezoneId);
                } else {
                    throw new IllegalStateException("OnTimezoneSelectListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
            }
        }
    }

    private class TimezoneAdapter extends ArrayAdapter<TimezoneItem> {
        /**
         * This value is fixed when the adapter is built. getView checks the radio of any row whose
         * id equals it.
         */
        private final String selectedId;

        public TimezoneAdapter(Context context, List<TimezoneItem> objects, String selectedId) {
            // Passing R.id.name makes ArrayAdapter write toString into that view first, and
            // getView then replaces it with describe().
            super(context, R.layout.item_timezone_list, R.id.name, objects);
            this.selectedId = selectedId;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = super.getView(position, view, parent);
            TimezoneItem item = getItem(position);

            JRadioButton radio = (JRadioButton)v.findViewById(R.id.radio);
            if(radio != null) {
                // A null selectedId leaves every radio unchecked.
                radio.setChecked(selectedId != null && selectedId.equals(item.timezoneId));
            }

            JTextView text = (JTextView)v.findViewById(R.id.name);
            if(text != null) {
                text.setText(item.describe());
            }

            ToolbarBinder.bindDefault(v);

            return v;
        }
    }

    /**
     * Wraps a single zone id. toString gives the plain display name used by the filter, while
     * describe adds a second line with the UTC offset and the raw id in parentheses.
     */
    private class TimezoneItem {
        public String timezoneId;

        public TimezoneItem(String timezoneId) {
            this.timezoneId = timezoneId;
        }

        @Override
        public String toString() {
            return TimeZoneManager.getInstance().getDisplayName(timezoneId);
        }

        public String describe() {
            return TimeZoneManager.getInstance().getDisplayName(timezoneId) + "\n" + TimeZoneManager.getInstance().getUtcOffset(timezoneId) + " ("+ timezoneId + ")";
        }
    }

    public interface OnTimezoneSelectListener {
        void onTimezoneCleared2();
        void onTimezoneSelected2(String timezoneId);
    }
}
