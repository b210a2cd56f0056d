/*
 * Runs one step of an initial setup flow in which the user picks a color set from a list,
 * previewing choices live and then either committing them or rolling them back. onCreateView wires
 * the list and buttons and captures two pairs of state. One pair is the color set active on entry,
 * kept for rollback; the other is the current selection. Both come from the saved bundle or from
 * ThemePreferences. An item click updates the selection, may apply the color set at once, and
 * rebuilds the preview. The setting button commits through applySelection, while cancel and the
 * back key roll back through revertSelection; each of these paths broadcasts COLORSET_CHANGED.
 */
package com.quatefen.open.init;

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
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.prefs.ThemePreferences;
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

/**
 * 色セット選択フラグメント
 */
public class ColorSetSelectFragment extends SettingFragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {

    private static final String TAG = ColorSetSelectFragment.class.getSimpleName();

    /**
     * Builds the fragment with a single "title" argument holding the string resource id of the
     * screen title.
     */
    public static ColorSetSelectFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.color_set_select);
        ColorSetSelectFragment fragment = new ColorSetSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private JListView listView;
    private JButton settingButton;
    private JButton cancelButton;

    /** 初期設定（復帰用） */
    private boolean useThemeColor;
    /**
     * With colorSetId, the color set active when the screen opened; only revertSelection reads
     * this pair, to restore it on cancel or back.
     */
    private BackgroundType colorSetType;
    private String colorSetId;
    /** 選択状態 */
    private BackgroundType selectedColorSetType;
    /**
     * With selectedColorSetType, the pending choice, changed by item clicks and read by
     * createAdapter and applySelection; when findColorset finds nothing for the pair, the preview
     * falls back to ThemeManager's color set and applySelection clears the stored one.
     */
    private String selectedColorSetId;

    public ColorSetSelectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color_select, container, false);
        listView = (JListView) view.findViewById(R.id.list);
        settingButton = (JButton) view.findViewById(R.id.setting);
        cancelButton = (JButton) view.findViewById(R.id.cancel);

        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        // The adapter gets its preview style through this reference; once it is cleared, the
        // adapter uses the global ThemeManager source instead of the fragment's selection.
        final WeakReference<ColorSetSelectFragment> fRef = new WeakReference<ColorSetSelectFragment>(this);
        listView.setAdapter(new CalendarColorListAdapter(getActivity()) {
            @Override
            protected ThemeSource getCurrentStyle() {
                ColorSetSelectFragment f = fRef.get();
                return f == null ? ThemeManager.getInstance().getThemeSource() : f.createAdapter(getContext2());
            }
        });

        // Restores from the bundle, where a missing key becomes false or null; since
        // onSaveInstanceState skips null types and empty ids, an empty colorSetId comes back as
        // null.
        if (savedInstanceState != null) {
            useThemeColor = savedInstanceState.containsKey("arg_use_theme_color") ? savedInstanceState.getBoolean("arg_use_theme_color") : false;
            if (savedInstanceState.containsKey("arg_color_set_type")) {
                colorSetType = BackgroundType.valueOfSelf(savedInstanceState.getString("arg_color_set_type"));
            } else {
                colorSetType = null;
            }
            colorSetId = savedInstanceState.containsKey("arg_color_set_id") ? savedInstanceState.getString("arg_color_set_id") : null;
            if (savedInstanceState.containsKey("arg_selected_color_set_type")) {
                selectedColorSetType = BackgroundType.valueOfSelf(savedInstanceState.getString("arg_selected_color_set_type"));
            } else {
                selectedColorSetType = null;
            }
            selectedColorSetId = savedInstanceState.containsKey("arg_selected_color_set_id") ? savedInstanceState.getString("arg_selected_color_set_id") : null;

        } else {
            ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
            // Theme mode is on when a theme is set or the color set comes from the theme; in that
            // mode clicks only move the selection, and apply or revert just clear ThemeManager's
            // color set.
            useThemeColor = themeSource.hasTheme() || themeSource.isColorSetFromTheme();
            // The starting pair is read with getString, while the selection is read with
            // getCommonString on the same keys, so the two pairs can start out different.
            colorSetType = BackgroundType.valueOfSelf(ThemePreferences.getInstance().getString("active_color_set_type", null));
            colorSetId = ThemePreferences.getInstance().getString("active_color_set_id", null);
            selectedColorSetType = BackgroundType.valueOfSelf(ThemePreferences.getInstance().getCommonString("active_color_set_type", null));
            selectedColorSetId = ThemePreferences.getInstance().getCommonString("active_color_set_id", null);
        }
        return view;
    }

    // Fragment lifecycle callback with the saved state; refreshes the preview
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the selection fields are already filled when the preview is
        // first built.
        refreshList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null types and empty ids are left out of the bundle rather than stored; onCreateView
        // treats the absent keys as null.
        super.onSaveInstanceState(outState);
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
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only a back key press going down does anything: it rolls back the preview. Returning
        // false leaves the event unconsumed, so normal back handling still runs.
        switch (keyEvent.getAction()) {
        case KeyEvent.ACTION_DOWN:
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                revertSelection();
                break;
            }
            break;
        case KeyEvent.ACTION_UP:
            break;
        case KeyEvent.ACTION_MULTIPLE:
            break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches no case, so such a click does nothing.
        switch (view == null ? -1 : view.getId()) {
        case R.id.cancel:
            revertSelection();
            // The activity must implement OnInitSettingListener, or this click throws after the
            // rollback has already been done.
            if (getActivity() instanceof OnInitSettingListener) {
                ((OnInitSettingListener) getActivity()).onSettingCancel();
            } else {
                throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
            }
            break;
        case R.id.setting:
            // Preferences and ThemeManager are updated before the activity is told to move to the
            // next step.
            applySelection();
            if (getActivity() instanceof OnInitSettingListener) {
                ((OnInitSettingListener) getActivity()).onSettingNext();
            } else {
                throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
            }
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ColorSetSource) {
            ColorSetSource source = (ColorSetSource) item;
            if (!useThemeColor) {
                // A resolved entry is not selected: the adapter is told to show its default item
                // and refresh, and the method returns without changing the selection.
                if (source.isResolved()) {
                    Adapter adapter = parent.getAdapter();
                    if (adapter instanceof CalendarColorListAdapter) {
                        CalendarColorListAdapter calendarAdapter = (CalendarColorListAdapter) adapter;
                        calendarAdapter.setShowDefaultItem(true);
                        calendarAdapter.refresh();
                    }
                    return;
                } else {
                    // An unresolved entry is applied immediately as a live preview and announced
                    // with COLORSET_CHANGED.
                    QuatefenApplication.getInstance().applyColorSet(source);
                    QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
                }
            }
            // Reached in theme mode too, where nothing was applied; the selection is recorded and
            // the preview rebuilt from it.
            selectedColorSetId = source.id;
            selectedColorSetType = source.type;
            refreshList();
        }
    }

    /**
     * Returns a ThemeSource for the preview: a FallbackThemeManager over the selected color set's
     * loaded colors, or over ThemeManager's current color set when the lookup returns null.
     */
    private ThemeSource createAdapter(Context context) {
        ColorSetSource cs = ColorSetManager.getInstance().findColorset(selectedColorSetType, selectedColorSetId);
        FallbackThemeManager f = new FallbackThemeManager(context, cs == null ? ThemeManager.getInstance().getColorSet() : cs.loadColors(context));
        return f;
    }

    private void refreshList() {
        ThemeSource s = createAdapter(getActivity());
        // Passes a header-showing ViewOptions and the preview source to the inherited
        // onOptionsChangedWithData.
        onOptionsChangedWithData(new ViewOptions().setShowHeader(true), s);
    }

    private void applySelection() {
        // Persists first: the stored active color set is cleared when the selected pair finds
        // nothing, otherwise it is set to the match.
        ColorSetSource cs = ColorSetManager.getInstance().findColorset(selectedColorSetType, selectedColorSetId);
        if (cs == null) {
            ThemePreferences.getInstance().clearActiveColorSet(true);
        } else {
            ThemePreferences.getInstance().setActiveColorSet(cs, true);
        }

        if (useThemeColor) {
            ThemeManager.getInstance().clearColorSet();
        } else {
            // Reads the active color set back from ThemePreferences rather than using cs, and
            // passes null to setColorSet when none is stored.
            ColorSetSource user = ThemePreferences.getInstance().getActiveColorSet();
            ThemeManager.getInstance().setColorSet(user == null ? null : user.loadColors(QuatefenApplication.getInstance()));
        }
        QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
    }

    private void revertSelection() {
        // In theme mode only the ThemeManager color set is cleared. Otherwise the color set
        // captured at startup is looked up and handed to applyColorSet, even when the lookup
        // returns null.
        if (useThemeColor) {
            ThemeManager.getInstance().clearColorSet();
        } else {
            ColorSetSource cs = ColorSetManager.getInstance().findColorset(colorSetType, colorSetId);
            QuatefenApplication.getInstance().applyColorSet(cs);
        }
        QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
    }
}
