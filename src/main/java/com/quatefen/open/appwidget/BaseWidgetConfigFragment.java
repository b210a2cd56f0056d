/*
 * Provides shared support for widget configuration screens. It keeps the id of the widget being
 * configured across recreation and reads that widget's stored key/value settings through the
 * content resolver. It also moves values between those settings and JOptionButton pickers.
 * Subclasses call loadSettings with getAppWidgetId and push each stored string into a picker with
 * a select method. They later read each picker back with the matching getSelected method. Every
 * picker helper checks the adapter type first, so a button holding a different adapter is left
 * alone and reports null.
 */
package com.quatefen.open.appwidget;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.SpinnerAdapter;

import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.WidgetSettingDao;
import com.quatefen.open.view.adapter.CalendarColorListAdapter;
import com.quatefen.open.view.adapter.FontListAdapter;
import com.quatefen.sdk_common.model.Opacity;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_ui.theme.ColorSetManager;
import com.quatefen.sdk_ui.theme.ColorSetSource;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;
import com.pasonatquila.pasonamypage.R;

import java.util.HashMap;
import java.util.Map;

public class BaseWidgetConfigFragment extends BaseFragment {
    /**
     * Boxed so that "no id" stays distinct from id 0. It remains null until onCreate finds one.
     */
    private Integer appWidgetId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Saved state wins once present. After recreation the id comes only from the saved bundle,
        // so a bundle without the key leaves the id null even if the arguments carry one.
        if (savedInstanceState != null) {
            appWidgetId = savedInstanceState.containsKey("appWidgetId") ? savedInstanceState.getInt("appWidgetId") : null;
        } else if (args != null) {
            appWidgetId = args.containsKey("appWidgetId") ? args.getInt("appWidgetId") : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a known id is stored, so the absent case stays absent after the next onCreate.
        if (appWidgetId != null) {
            outState.putInt("appWidgetId", appWidgetId);
        }
    }

    public int getAppWidgetId() {
        // Falls back to 0 when no id was supplied, so loads and writes then target widget id 0.
        return appWidgetId == null ? 0 : appWidgetId;
    }

    /**
     * Collects every row returned for the widget into a key-to-value map. A null cursor or no rows
     * gives an empty map; callers' get then returns null and the select methods fall back to their
     * default entries.
     */
    protected static Map<String,String> loadSettings(Context context, int appWidgetId) {
        WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
        Uri read = QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.READ, appWidgetId, null);
        Map<String, String> values = new HashMap<>();
        Cursor cursor = null;
        try {
            // One holder is reused for all rows; each row overwrites its key and value, and a key
            // seen twice keeps the later row's value.
            InternalContract.WidgetSetting setting = new InternalContract.WidgetSetting();
            cursor = context.getContentResolver().query(read, dao.getColumns(), null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                WidgetSettingDao.rowHandler.readFromCursor(cursor, setting);
                values.put(setting.key, setting.value);
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return values;
    }

    /**
     * Returns null when the button is null, holds another adapter, is GONE, or has a non-Opacity
     * item; otherwise it returns the selected Opacity's value. A hidden picker therefore reports
     * no value instead of its stale selection.
     */
    protected Integer getSelectedTransparency(JOptionButton target) {
        SpinnerAdapter adapter = target == null ? null : target.getAdapter();
        if (!(adapter instanceof TransparencyAdapter)) {
            return null;
        }
        if (target.getVisibility() == View.GONE) {
            return null;
        }
        Object item = target.getSelectedItem();
        if (!(item instanceof Opacity)) {
            return null;
        }
        return ((Opacity) item).value();
    }

    /**
     * Same checks as getSelectedTransparency, but returns the colour set's unique key, or null.
     */
    protected String getSelectedColorSet(JOptionButton target) {
        SpinnerAdapter adapter = target == null ? null : target.getAdapter();
        if (!(adapter instanceof CalendarColorListAdapter)) {
            return null;
        }
        if (target.getVisibility() == View.GONE) {
            return null;
        }
        Object item = target.getSelectedItem();
        if (!(item instanceof ColorSetSource)) {
            return null;
        }
        return ((ColorSetSource) item).toUniqueKey();
    }

    /**
     * Same checks again, returning the selected font's key, or null.
     */
    protected String getSelectedFont(JOptionButton target) {
        SpinnerAdapter adapter = target == null ? null : target.getAdapter();
        if (!(adapter instanceof FontListAdapter)) {
            return null;
        }
        if (target.getVisibility() == View.GONE) {
            return null;
        }
        Object item = target.getSelectedItem();
        if (!(item instanceof FontSpec)) {
            return null;
        }
        return ((FontSpec) item).getKey();
    }


    protected void selectTransparency(JOptionButton target, String value) {
        SpinnerAdapter adapter = target == null ? null : target.getAdapter();
        if (!(adapter instanceof TransparencyAdapter)) {
            return;
        }
        // A null or non-numeric string makes Integer.valueOf throw NumberFormatException, which
        // leaves v null.
        Opacity v = null;
        try {
            v = Opacity.valueOfSelf(Integer.valueOf(value));
        } catch (NumberFormatException ignored) {
        }
        int index = v == null ? -1 : ((TransparencyAdapter) adapter).getPosition(v);
        // Any miss selects position 3 of Opacity.values(), unlike the colour and font pickers,
        // which fall back to position 0.
        target.setSelection(index < 0 ? 3 : index);
    }

    protected void selectColorSet(JOptionButton target, String value) {
        SpinnerAdapter adapter = target == null ? null : target.getAdapter();
        if (!(adapter instanceof CalendarColorListAdapter)) {
            return;
        }
        // An id the ColorSetManager cannot find, or a set this adapter does not contain, selects
        // position 0.
        ColorSetSource v = ColorSetManager.getInstance().findColorsetById(value);
        int index = v == null ? -1 : ((CalendarColorListAdapter) adapter).indexOf(v);
        target.setSelection(index < 0 ? 0 : index);
    }

    protected void selectFont(JOptionButton target, String value) {
        SpinnerAdapter adapter = target == null ? null : target.getAdapter();
        if (!(adapter instanceof FontListAdapter)) {
            return;
        }
        // Same lookup-then-fallback-to-0 as selectColorSet, but resolved through FontManager.
        FontSpec v = FontManager.getInstance().findFontById(value);
        int index = v == null ? -1 : ((FontListAdapter) adapter).indexOf(v);
        target.setSelection(index < 0 ? 0 : index);
    }

    /**
     * Lists every Opacity constant in declaration order, so spinner positions match
     * Opacity.values() indices.
     */
    protected class TransparencyAdapter extends SpinnerArrayAdapter<Opacity> {
        protected TransparencyAdapter(Context context) {
            super(context, Opacity.values());
        }
        @Override
        public String formatItem(int position, Opacity item) {
            // TRANSPARENT gets the same percent label as the other entries; only OPAQUE gets the
            // not_transparent string.
            if (Opacity.TRANSPARENT.equals(item)) {
                return item.value() + "%";
            }
            if (Opacity.OPAQUE.equals(item)) {
                return getContext().getString(R.string.not_transparent);
            }
            return item.value() + "%";
        }
    }
}
