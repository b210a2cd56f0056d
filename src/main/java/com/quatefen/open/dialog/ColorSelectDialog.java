/*
 * Shows a list of title colors with a radio mark on the current one and reports the tapped color
 * to a listener. The factories store the request code and starting color id in the arguments, and
 * onCreateView reads them back, preferring saved state, before building the adapter. A row tap is
 * sent to the first listener found on the target fragment or the host activity, either as a color
 * id or as its index in colorIds, and the dialog then closes. Cancel closes it without a callback.
 */
package com.quatefen.open.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.pasonatquila.pasonamypage.R;

/**
 * 色選択ダイアログ
 */
public class ColorSelectDialog extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Color ids in the iteration order of EventAppearanceCache.titleColorKeys; a color's index
     * here is also the index of its label in colorTitleResIds and the value handed to index
     * listeners.
     */
    private static final String[] colorIds = EventAppearanceCache.titleColorKeys.toArray(new String[EventAppearanceCache.titleColorKeys.size()]);
    /**
     * Labels paired with colorIds by position, so getColorTitle shows the string at the same index
     * as the matching id.
     */
    private static final int[] colorTitleResIds = {
            R.string.schedule_title_color,
            R.string.schedule_title_color_01,
            R.string.schedule_title_color_02,
            R.string.schedule_title_color_03,
            R.string.schedule_title_color_04,
            R.string.schedule_title_color_05,
            R.string.schedule_title_color_06,
            R.string.schedule_title_color_07,
            R.string.schedule_title_color_08,
            R.string.schedule_title_color_09,
            R.string.schedule_title_color_10,
    };

    private JButton cancelButton;
    private ListView colorList;
    private String colorId;
    /**
     * Stays -1 when neither saved state nor arguments carry a request code, and is passed back
     * unchanged in every callback.
     */
    private int requestCode = -1;

    public static ColorSelectDialog newInstance(Fragment fragment, int requestCode, String colorId) {
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putInt("title", R.string.color_select);
        // A null color id is simply not stored, so onCreateView reads null and the adapter then
        // checks no row.
        if (colorId != null) {
            args.putString("arg_color_id", colorId);
        }
        ColorSelectDialog dialog = new ColorSelectDialog();
        dialog.setTargetFragment(fragment, 0);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Maps an index to its color id, falling back to the first id when the index is null or out of
     * range; for example -1 or colorIds.length both give colorIds[0].
     */
    public static ColorSelectDialog newInstance(Fragment fragment, int requestCode, Integer colorIndex) {
        return newInstance(fragment, requestCode, colorIndex != null && colorIndex >= 0 && colorIndex < colorIds.length ? colorIds[colorIndex] : colorIds[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_color_list, container, false);
        Bundle args = getArguments();

        // Saved state wins over the arguments, so the request code and color survive recreation
        // without reapplying the original factory values.
        if (savedInstanceState != null) {
            colorId = savedInstanceState.containsKey("arg_color_id") ? savedInstanceState.getString("arg_color_id") : null;
            requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
        } else if (args != null) {
            colorId = args.containsKey("arg_color_id") ? args.getString("arg_color_id") : null;
            requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
        }

        cancelButton = (JButton)v.findViewById(R.id.cancel);
        colorList = (ListView)v.findViewById(R.id.list);

        cancelButton.setOnClickListener(this);
        colorList.setOnItemClickListener(this);

        colorList.setAdapter(new ColorListAdapter(getActivity(), colorId));

        return v;
    }

    @Override
    public void onClick(View view) {
        int viewId = view == null ? -1 : view.getId();
        switch (viewId) {
        case R.id.cancel: {
            // Closes through onDismiss directly, so no listener is told about a cancel.
            onDismiss(getDialog());
            break;
        }
        default: {
            break;
        }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("request_code", requestCode);
        // Only written when set, matching the containsKey check on restore that turns an absent
        // key back into null.
        if (colorId != null) outState.putString("arg_color_id", colorId);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Adapter adapter = adapterView.getAdapter();
        // The item is the color id string at that row, since the adapter is built over colorIds.
        String item = ((ColorListAdapter)adapter).getItem(position);

        FragmentActivity activity = getActivity();
        Fragment fragment = getTargetFragment();
        // Dispatch order is target fragment id listener, target fragment index listener, activity
        // id listener, then activity index listener; if none match, the tap only closes the
        // dialog.
        if (fragment instanceof OnColorSelectListener) {
            ((OnColorSelectListener)fragment).onColorSelected(requestCode, item);
        } else if (fragment instanceof OnColorIndexSelectListener) {
            ((OnColorIndexSelectListener)fragment).onColorIndexSelected(requestCode, findColorIndex(item));
        } else if (activity instanceof OnColorSelectListener) {
            ((OnColorSelectListener)activity).onColorSelected(requestCode, item);
        } else if (activity instanceof OnColorIndexSelectListener) {
            ((OnColorIndexSelectListener)activity).onColorIndexSelected(requestCode, findColorIndex(item));
        }
        onDismiss(getDialog());
    }

    /**
     * Linear search that returns null for an id not in colorIds, so index listeners must accept a
     * null index.
     */
    private static Integer findColorIndex(String arg) {
        for(int i = 0; i < colorIds.length; i ++) {
            if (colorIds[i].equals(arg)) return i;
        }
        return null;
    }

    private class ColorListAdapter extends ArrayAdapter<String> {
        private final String selectedColorId;

        public ColorListAdapter(Context context, String selectedColorId) {
            super(context, R.layout.item_select_radio, R.id.title, colorIds);
            // Empty or null ids become "" so the equals check in getView needs no null guard and
            // checks no row.
            this.selectedColorId = TextUtils.isEmpty(selectedColorId) ? "" : selectedColorId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final String colorId = getItem(position);

            ToolbarBinder.bindDefault(view);
            CalendarColorSet colors = ThemeManager.getInstance().getColorSet();

            TextView text = (TextView)view.findViewById(R.id.title);
            if (text != null) {
                text.setText(getColorTitle(colorId));
                // Rows use their own color when the theme color set knows the name; otherwise they
                // fall back to the theme's default title color.
                Integer color = colors.getColorByName(colorId);
                if (color == null) {
                    text.setTextColor(colors.title_color);
                } else {
                    text.setTextColor(color);
                }
            }

            JRadioButton radio = (JRadioButton) view.findViewById(R.id.radio);
            if (radio != null) {
                radio.setChecked(selectedColorId.equals(colorId));
            }

            return view;
        }

        /**
         * Returns "" when the id is not among colorIds, leaving the row text blank.
         */
        private String getColorTitle(String colorId) {
            String color = "";
            for(int i = 0; i < colorIds.length; i ++) {
                if (colorIds[i].equals(colorId)) return getContext().getString(colorTitleResIds[i]);
            }
            return color;
        }
    }

    public interface OnColorSelectListener {
        public void onColorSelected(int requestCode, String colorId);
    }
    public interface OnColorIndexSelectListener {
        public void onColorIndexSelected(int requestCode, Integer colorIndex);
    }
}
