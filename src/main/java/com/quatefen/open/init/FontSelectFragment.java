/*
 * Runs one step of an initial setup flow in which the user picks a text font from a list. A chosen
 * font is applied at once as a preview, then committed or rolled back. onCreateView captures the
 * font active on entry for rollback and the current selection, from the saved bundle or from
 * ThemePreferences. An item click changes the selection and rebuilds the preview. The setting
 * button persists the selection via applySelection, and cancel or back restores the starting font
 * via revertSelection. Each of these paths broadcasts FONT_CHANGED, and the button paths need the
 * activity to implement OnInitSettingListener.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.open.view.adapter.FontListAdapter;
import com.quatefen.sdk_common.model.CoverType;
import com.quatefen.sdk_ui.theme.FallbackThemeManager;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * フォント選択フラグメント
 */
public class FontSelectFragment extends SettingFragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {

    private static final String TAG = FontSelectFragment.class.getSimpleName();

    /**
     * Builds the fragment with a single "title" argument holding the font-selection title string
     * id.
     */
    public static FontSelectFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.text_font_select);
        FontSelectFragment fragment = new FontSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ListView listView;
    private JButton settingButton;
    private JButton cancelButton;

    /** 初期設定（復帰用）*/
    private boolean useThemeFont;
    /**
     * With fontId, the font active on entry; only revertSelection reads this pair.
     */
    private CoverType fontType;
    private String fontId;
    /** 選択状態 */
    private CoverType selectedFontType;
    /**
     * With selectedFontType, the pending choice, changed on each accepted item click and read by
     * createAdapter and applySelection.
     */
    private String selectedFontId;

    public FontSelectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_font_select, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        settingButton = (JButton) view.findViewById(R.id.setting);
        cancelButton = (JButton) view.findViewById(R.id.cancel);

        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        // The adapter gets its font settings through this reference, falling back to
        // ThemeManager's source once the reference is cleared.
        final WeakReference<FontSelectFragment> fRef = new WeakReference<FontSelectFragment>(this);
        listView.setAdapter(new FontListAdapter(getActivity()) {
            @Override
            protected ThemeSource getSettings() {
                FontSelectFragment f = fRef.get();
                return f == null ? ThemeManager.getInstance().getThemeSource() : f.createAdapter(getContext2());
            }
        });

        // Restores from the bundle; a missing key yields false or null, and since empty ids are
        // never saved they return as null.
        if (savedInstanceState != null) {
            useThemeFont = savedInstanceState.containsKey("arg_use_theme_font") ? savedInstanceState.getBoolean("arg_use_theme_font") : false;
            if (savedInstanceState.containsKey("arg_font_type")) {
                fontType = CoverType.valueOfSelf(savedInstanceState.getString("arg_font_type"));
            } else {
                fontType = null;
            }
            fontId = savedInstanceState.containsKey("arg_font_id") ? savedInstanceState.getString("arg_font_id") : null;
            if (savedInstanceState.containsKey("arg_selected_font_type")) {
                selectedFontType = CoverType.valueOfSelf(savedInstanceState.getString("arg_selected_font_type"));
            } else {
                selectedFontType = null;
            }
            selectedFontId = savedInstanceState.containsKey("arg_selected_font_id") ? savedInstanceState.getString("arg_selected_font_id") : null;

        } else {
            ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
            // Theme mode is on when a theme is set or the font comes from the theme; clicks then
            // change only the selection, and apply or revert just clear ThemeManager's font.
            useThemeFont = themeSource.hasTheme() || themeSource.isFontFromTheme();
            // The starting font is read with getString, but the selection with getCommonString on
            // the same keys, so they may start out different.
            fontType = CoverType.valueOfSelf(ThemePreferences.getInstance().getString("active_text_font_type", null));
            fontId = ThemePreferences.getInstance().getString("active_text_font_id", null);
            selectedFontType = CoverType.valueOfSelf(ThemePreferences.getInstance().getCommonString("active_text_font_type", null));
            selectedFontId = ThemePreferences.getInstance().getCommonString("active_text_font_id", null);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null types and empty ids are skipped here, and onCreateView reads their absent keys back
        // as null.
        super.onSaveInstanceState(outState);
        outState.putBoolean("arg_use_theme_font", useThemeFont);
        if (fontType != null) {
            outState.putString("arg_font_type", fontType.value());
        }
        if (!TextUtils.isEmpty(fontId)) {
            outState.putString("arg_font_id", fontId);
        }
        if (selectedFontType != null) {
            outState.putString("arg_selected_font_type", selectedFontType.value());
        }
        if (!TextUtils.isEmpty(selectedFontId)) {
            outState.putString("arg_selected_font_id", selectedFontId);
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Pressing back rolls back the previewed font; returning false leaves the event unconsumed
        // so back handling continues.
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
        // A null view becomes -1 and matches no case.
        switch (view == null ? -1 : view.getId()) {
        case R.id.cancel:
            // Rolls back before handing control to the activity; a missing OnInitSettingListener
            // throws after the rollback.
            revertSelection();
            if (getActivity() instanceof OnInitSettingListener) {
                ((OnInitSettingListener) getActivity()).onSettingCancel();
            } else {
                throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
            }
            break;
        case R.id.setting:
            // Persists the choice and updates ThemeManager before the activity advances.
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
        if (item instanceof FontSpec) {
            FontSpec font = (FontSpec) item;
            // The download entry is not selectable
            if (font.isPreset() && "@@@@@font_id_download@@@@@".equals(font.key)) {
                return;
            }
            // Outside theme mode each accepted click applies the font immediately and broadcasts
            // FONT_CHANGED; no other entry is skipped the way the download entry is.
            if (!useThemeFont) {
                QuatefenApplication.getInstance().applyTextFont(font);
                QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.FONT_CHANGED"));
            }
            // Recorded in theme mode as well, then the preview is rebuilt.
            selectedFontId = font.key;
            selectedFontType = font.type;
            refreshList();
        }
    }

    /**
     * Wraps the looked-up font in a FallbackThemeManager for the preview, passing the result even
     * when findFont returns null.
     */
    private ThemeSource createAdapter(Context context) {
        FontSpec font = FontManager.getInstance().findFont(selectedFontType, selectedFontId);
        return new FallbackThemeManager(context, font);
    }

    private void refreshList() {
        // Called only from onItemClick in this class; no lifecycle callback here rebuilds the
        // preview.
        ThemeSource s = createAdapter(getActivity());
        onOptionsChangedWithData(new ViewOptions().setShowHeader(true), s);
    }

    private void applySelection() {
        // The stored active font is cleared when the selected pair finds no font, otherwise set to
        // it.
        FontSpec font = FontManager.getInstance().findFont(selectedFontType, selectedFontId);
        if (font == null) {
            ThemePreferences.getInstance().clearActiveTextFont(true);
        } else {
            ThemePreferences.getInstance().setActiveTextFont(font, true);
        }

        if (useThemeFont) {
            ThemeManager.getInstance().clearFont();
        } else {
            // Reads the active font back from ThemePreferences and gives it, possibly null, to
            // ThemeManager.
            FontSpec user = ThemePreferences.getInstance().getActiveTextFont();
            ThemeManager.getInstance().setFont(user);
        }
        QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.FONT_CHANGED"));
    }

    private void revertSelection() {
        // In theme mode only ThemeManager's font is cleared; otherwise the starting font is looked
        // up and applied, even if the lookup returns null.
        if (useThemeFont) {
            ThemeManager.getInstance().clearFont();
        } else {
            FontSpec font = FontManager.getInstance().findFont(fontType, fontId);
            QuatefenApplication.getInstance().applyTextFont(font);
        }
        QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.FONT_CHANGED"));
    }
}
