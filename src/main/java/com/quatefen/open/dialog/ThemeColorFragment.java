/*
 * Lets the user choose a calendar color set and previews the choice in the dialog's toolbar. When
 * the dialog opens it records the color set in effect, which cancel restores, and the current
 * selection, which the list adapter and the toolbar preview read. Tapping a list item may apply
 * that color set app-wide at once and updates the selection. The setting button saves the
 * selection to ThemePreferences and ThemeManager, while cancel or back restores the original. Each
 * of these paths sends a COLORSET_CHANGED broadcast.
 */
package com.quatefen.open.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.adapter.CalendarColorListAdapter;
import com.quatefen.sdk_common.model.BackgroundType;
import com.quatefen.sdk_ui.theme.ColorSetManager;
import com.quatefen.sdk_ui.theme.ColorSetSource;
import com.quatefen.sdk_ui.theme.FallbackThemeManager;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

public class ThemeColorFragment  extends BaseDialogFragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {
    private static final String TAG = EventCalendarFragment.class.getSimpleName();
    private JListView colorList;
    private JButton settingButton;
    private JButton cancelButton;

    /**
     * True when the current theme has its own theme or takes its color set from the theme. In that
     * case a tap only changes the selection and the toolbar preview, and saving clears the
     * ThemeManager color set.
     */
    private boolean useThemeColor;
    /**
     * This type and the id below are the color set in effect when the dialog opened;
     * cancelSelection restores them.
     */
    private BackgroundType colorSetType;
    private String colorSetId;
    /**
     * This type and the id below are the current selection, used by the toolbar preview, the
     * adapter's current style, and saveSelection.
     */
    private BackgroundType selectedColorSetType;
    private String selectedColorSetId;

    /**
     * Has no target fragment; only the title resource id is passed.
     */
    public static ThemeColorFragment newInstance(){
        final Bundle args = new Bundle();
        args.putInt("title", R.string.color_select);
        final ThemeColorFragment instance = new ThemeColorFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_theme_color, container, false);
        getArguments();
        colorList = (JListView)view.findViewById(R.id.color_list);
        settingButton = (JButton)view.findViewById(R.id.setting);
        cancelButton = (JButton)view.findViewById(R.id.cancel);

        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        colorList.setOnItemClickListener(this);
        // The adapter holds the fragment only weakly. Once the fragment is collected, it falls
        // back to ThemeManager's current theme source.
        final WeakReference<ThemeColorFragment> fragmentRef = new WeakReference<ThemeColorFragment>(this);
        colorList.setAdapter(new CalendarColorListAdapter(getActivity()) {
            @Override
            protected ThemeSource getCurrentStyle() {
                ThemeColorFragment fragment = fragmentRef.get();
                return fragment == null ? ThemeManager.getInstance().getThemeSource() : fragment.findColorSet(getContext());
            }
        });

        // Keys missing from saved state read back as false or null. On a first open, the original
        // set is read with getString and the selection with getCommonString, which are separate
        // preference lookups.
        if (savedInstanceState != null) {
            this.useThemeColor = savedInstanceState.containsKey("arg_use_theme_color") ? savedInstanceState.getBoolean("arg_use_theme_color") : false;
            this.colorSetType = !savedInstanceState.containsKey("arg_color_set_type") ? null : BackgroundType.valueOfSelf(savedInstanceState.getString("arg_color_set_type"));
            this.colorSetId = !savedInstanceState.containsKey("arg_color_set_id") ? null : savedInstanceState.getString("arg_color_set_id");
            this.selectedColorSetType = !savedInstanceState.containsKey("arg_selected_color_set_type") ? null : BackgroundType.valueOfSelf(savedInstanceState.getString("arg_selected_color_set_type"));
            this.selectedColorSetId = !savedInstanceState.containsKey("arg_selected_color_set_id") ? null : savedInstanceState.getString("arg_selected_color_set_id");
        } else {
            ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
            this.useThemeColor = (themeSource.hasTheme() || themeSource.isColorSetFromTheme());
            this.colorSetType = BackgroundType.valueOfSelf(ThemePreferences.getInstance().getString("active_color_set_type", null));
            this.colorSetId = ThemePreferences.getInstance().getString("active_color_set_id", null);
            this.selectedColorSetType = BackgroundType.valueOfSelf(ThemePreferences.getInstance().getCommonString("active_color_set_type", null));
            this.selectedColorSetId = ThemePreferences.getInstance().getCommonString("active_color_set_id", null);
        }

        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Called here rather than in onCreateView because applyTheme needs getView(), which is
        // still null until onCreateView has returned.
        refreshTheme();
    }
    // Saves the current selection state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null type or an empty id is left out, so the restore step in onCreateView reads it
        // back as null.
        outState.putBoolean("arg_use_theme_color", useThemeColor);
        if (colorSetType != null) {
            outState.putString("arg_color_set_type", colorSetType.value());
        }
        if (!TextUtils.isEmpty(colorSetId)) {
            outState.putString("arg_color_set_id", colorSetId);
        }
        if (selectedColorSetType != null) {
            outState.putString("arg_selected_color_set_type", selectedColorSetType.value());
        }
        if (!TextUtils.isEmpty(selectedColorSetId)) {
            outState.putString("arg_selected_color_set_id", selectedColorSetId);
        }
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down event of BACK restores the original. The method returns false, so the
        // event is not consumed and normal back handling still runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                cancelSelection();
            }
        }
        return false;
    }
    @Override
    public void onClick(View v) {
        int id = v == null ? -1 : v.getId();
        switch (id) {
            case R.id.cancel: {
                cancelSelection();
                dismiss();
                break;
            }
            case R.id.setting: {
                saveSelection();
                dismiss();
                break;
            }
        }
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // List items that are not ColorSetSource are ignored.
        Object item = adapterView.getItemAtPosition(i);
        if (item instanceof ColorSetSource) {
            ColorSetSource colorSet = (ColorSetSource)item;
            if (!useThemeColor) {
                // A resolved item is not applied or selected; the adapter is instead switched to
                // show its default item and refreshed.
                if (colorSet.isResolved()) {
                    Adapter adapter = adapterView.getAdapter();
                    if (adapter instanceof CalendarColorListAdapter) {
                        CalendarColorListAdapter listAdapter = (CalendarColorListAdapter)adapter;
                        listAdapter.setShowDefaultItem(true);
                        listAdapter.refresh();
                    }
                    return;
                }
                // The tapped color set is applied to the whole app straight away as a preview, and
                // the change is broadcast.
                QuatefenApplication.getInstance().applyColorSet(colorSet);
                QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
            }

            // The selection is recorded even when theme colors are in use, so the toolbar preview
            // follows the tap in both cases.
            selectedColorSetId = colorSet.id;
            selectedColorSetType = colorSet.type;
            refreshTheme();
        }
    }

    /**
     * Binds the toolbar only when the header is shown and the view exists, so calling it before
     * onCreateView has returned does nothing.
     */
    public void applyTheme(ViewOptions viewOptions, ThemeSource theme) {
        if (viewOptions.isShowHeader()) {
            View view = getView();
            if (view != null) {
                ToolbarBinder.bindWith(view, theme);
            }
        }
    }

    /**
     * Looks up the selected type and id. When no color set matches, ThemeManager's current color
     * set is used instead, and the result is wrapped in a FallbackThemeManager.
     */
    private ThemeSource findColorSet(Context context) {
        ColorSetSource colorSet = ColorSetManager.getInstance().findColorset(selectedColorSetType, selectedColorSetId);
        return new FallbackThemeManager(
                context,
                colorSet == null ? ThemeManager.getInstance().getColorSet() : colorSet.loadColors(context)
        );
    }
    private void refreshTheme() {
        ThemeSource themeSource = findColorSet(getActivity());
        applyTheme(
                new ViewOptions().setShowHeader(true),
                themeSource
        );
    }
    /**
     * First saves the selection as the active color set, or clears it when nothing matches.
     * ThemeManager then either drops its override, when theme colors are in use, or loads the
     * active set just saved.
     */
    private void saveSelection() {
        ColorSetSource colorSet = ColorSetManager.getInstance().findColorset(selectedColorSetType, selectedColorSetId);
        if (colorSet == null) {
            ThemePreferences.getInstance().clearActiveColorSet(true);
        } else {
            ThemePreferences.getInstance().setActiveColorSet(colorSet, true);
        }
        if (useThemeColor) {
            ThemeManager.getInstance().clearColorSet();
        } else {
            ColorSetSource activeColorSet = ThemePreferences.getInstance().getActiveColorSet();
            ThemeManager.getInstance().setColorSet(activeColorSet == null ? null : activeColorSet.loadColors(QuatefenApplication.getInstance()));
        }
        QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
    }

    /**
     * Uses the type and id recorded at open time, not the selection, so any preview applied by
     * tapping items is undone.
     */
    private void cancelSelection() {
        if (useThemeColor) {
            ThemeManager.getInstance().clearColorSet();
        } else {
            ColorSetSource colorSet = ColorSetManager.getInstance().findColorset(colorSetType, colorSetId);
            QuatefenApplication.getInstance().applyColorSet(colorSet);
        }
        QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
    }
}
