/*
 * Shows the design step of the walkthrough, with one list of color sets and one of text fonts that
 * share a single item-click handler. A tap applies the choice at once through the application
 * object, broadcasts a change intent and sets a changed flag. Both flags survive view recreation
 * through the saved instance state. refreshColors paints the list backgrounds, headers and borders
 * from the current theme palette, and runs again whenever options change. Next and skip log the
 * active color set and font, together with the changed flags, to three analytics services, and
 * every step check returns true.
 */
package com.quatefen.open.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.analytics.GoogleAnalyticsHelper;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.open.view.adapter.CalendarColorListAdapter;
import com.quatefen.open.view.adapter.FontListAdapter;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_ui.theme.ColorSetSource;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

/**
 * カレンダーデザイン
 */
public class DesignWalkthroughFragment extends BaseFragment implements AdapterView.OnItemClickListener, WalkthroughCallbacks.StepValidator, WalkthroughCallbacks.StepStateChecker, WalkthroughCallbacks.WalkthroughStepListener {
    /** JListView : カラーリスト */
    private JListView colorList;
    /** JListView : フォントリスト */
    private JListView fontList;
    /** LinearLayout : カラーリスト枠 */
    private LinearLayout colorListBorder;
    /** LinearLayout : フォントリスト枠 */
    private LinearLayout fontListBorder;
    /** LinearLayout : カラーリストヘッダ */
    private LinearLayout colorListHeader;
    /** JTextView : カラーリストタイトル */
    private JTextView colorListTitle;
    /** LinearLayout : フォントリストヘッダ */
    private LinearLayout fontListHeader;
    /** JTextView : フォントリストタイトル */
    private JTextView fontListTitle;
    /** True if color set changed */
    private boolean colorChanged = false;
    /** True if font changed */
    private boolean fontChanged = false;

    /**
     * Create a instance of this fragment.
     * @return fragment instance
     */
    public static DesignWalkthroughFragment newInstance() {
        // The arguments bundle is empty, but it is attached so that getArguments returns non-null.
        Bundle arguments = new Bundle();
        DesignWalkthroughFragment instance = new DesignWalkthroughFragment();
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough_design, container, false);
        getArguments();

        if (savedInstanceState != null) {
            // containsKey guards each read, so a missing key yields false. On a fresh start no
            // state bundle is passed, so both flags keep their false default.
            colorChanged = savedInstanceState.containsKey("arg_color_changed") && savedInstanceState.getBoolean("arg_color_changed");
            fontChanged = savedInstanceState.containsKey("arg_font_changed") && savedInstanceState.getBoolean("arg_font_changed");
        }

        // Initialize color list
        colorList = (JListView) view.findViewById(R.id.color_list);
        // Initialize font list
        fontList = (JListView) view.findViewById(R.id.font_list);

        // Initialize list header
        colorListHeader = (LinearLayout) view.findViewById(R.id.color_list_header);
        colorListBorder = (LinearLayout) view.findViewById(R.id.color_list_header_border);
        colorListTitle = (JTextView) view.findViewById(R.id.color_list_header_title);
        fontListHeader = (LinearLayout) view.findViewById(R.id.font_list_header);
        fontListBorder = (LinearLayout) view.findViewById(R.id.font_list_header_border);
        fontListTitle = (JTextView) view.findViewById(R.id.font_list_header_title);

        // Setup image
        ImageLoader.getInstance().request(getActivity(), CacheStore.ImageSourceType.QUATEFEN_RES, new CacheStore.DrawableResource(R.drawable.walkthrough_design));
        ((FitImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.walkthrough_design);

        // Configure list adapter
        DimensionConverter dc = new DimensionConverter(getActivity());
        // Both lists get a 32dp minimum row height, for example 64px at a density of 2.0; the cast
        // truncates the converted float.
        CalendarColorListAdapter colorListAdapter = new CalendarColorListAdapter(getActivity());
        colorListAdapter.setMinHeight(Integer.valueOf((int) dc.dpToPx(32.0F)));
        colorListAdapter.setShowHeader(true);
        colorList.setAdapter(colorListAdapter);
        // Both lists register this fragment as their listener, so onItemClick tells them apart by
        // the type of the tapped item, not by which list it came from.
        colorList.setOnItemClickListener(this);

        FontListAdapter fontListAdapter = new FontListAdapter(getActivity(), false);
        fontListAdapter.setMinHeight(Integer.valueOf((int) dc.dpToPx(32.0F)));
        fontList.setAdapter(fontListAdapter);
        fontList.setOnItemClickListener(this);

        // Update colors
        refreshColors();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateView, or both flags fall back to false
        // after recreation.
        outState.putBoolean("arg_color_changed", colorChanged);
        outState.putBoolean("arg_font_changed", fontChanged);
    }

    /**
     * Refresh colors
     */
    public void refreshColors() {
        // This needs every view field set by onCreateView; called earlier, it throws a
        // NullPointerException. Each list's parent is cast to LinearLayout, so the layout must
        // nest each list directly in one. The parents and header borders take the section border
        // color, while the lists take the data list color.
        ThemeColors theme = ThemeManager.getInstance().getThemeSource().getPaletteHolder();
        colorList.setBackgroundColor(theme.getDatalistBackColor());
        fontList.setBackgroundColor(theme.getDatalistBackColor());
        ((LinearLayout) colorList.getParent()).setBackgroundColor(theme.getSectionBorderColor());
        ((LinearLayout) fontList.getParent()).setBackgroundColor(theme.getSectionBorderColor());

        colorListHeader.setBackgroundColor(theme.getHeaderBackColor());
        colorListBorder.setBackgroundColor(theme.getSectionBorderColor());
        colorListTitle.setTextColor(theme.getHeaderTextColor());
        fontListHeader.setBackgroundColor(theme.getHeaderBackColor());
        fontListBorder.setBackgroundColor(theme.getSectionBorderColor());
        fontListTitle.setTextColor(theme.getHeaderTextColor());
    }

    @Override
    public void onOptionsChangedWithData(ViewOptions viewOptions, ThemeSource themeSource) {
        super.onOptionsChangedWithData(viewOptions, themeSource);
        // Palette colors are re-applied after the superclass handles the change, so the lists
        // follow a new theme without rebuilding the view.
        refreshColors();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items that are neither a color set nor a font spec fall through both branches and are
        // ignored.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ColorSetSource) {
            ColorSetSource colorsource = (ColorSetSource) item;
            // The steps run as apply, announce, then flag. colorChanged only feeds the
            // color_changed pair in the next and skip events.
            QuatefenApplication.getInstance().applyColorSet(colorsource);
            QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
            colorChanged = true;
            FlurryManager.getInstance().sendLogEventWithPairs("tutorial_design_color", new String[]{"color", colorsource.id});
        } else if (item instanceof FontSpec) {
            FontSpec fontspec = (FontSpec) item;
            // This runs in the same order as the color branch; fontChanged only feeds the
            // font_changed pair.
            QuatefenApplication.getInstance().applyTextFont(fontspec);
            QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.FONT_CHANGED"));
            fontChanged = true;
            FlurryManager.getInstance().sendLogEventWithPairs("tutorial_design_font", new String[]{"font", fontspec.key});
        }
    }

    @Override
    public boolean canSkip() {
        // All step checks end in methods that return true, so this step never blocks the
        // walkthrough.
        return isValid();
    }

    @Override
    public boolean canProceed() {
        return isEmpty();
    }

    @Override
    public boolean isReady() {
        return isComplete();
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void onBack() {
        // You can do nothing
    }

    @Override
    public void onNext() {
        // Either active value may be null, and the pair then carries null instead of an id. Flurry
        // gets one event with all five pairs, while Google Analytics and Firebase each get two
        // separate events, one for color and one for font.
        ColorSetSource themeSource = ThemePreferences.getInstance().getActiveColorSet();
        FontSpec fontSource = ThemePreferences.getInstance().getActiveTextFont();
        FlurryManager.getInstance().sendLogEventWithPairs("tutorial_design_next", new String[]{"color", themeSource == null ? null : themeSource.id}, new String[]{"color_changed", AnalyticsEnums.BooleanValue.valueOfSelf(Boolean.valueOf(colorChanged)).value()}, new String[]{"font", fontSource == null ? null : fontSource.key}, new String[]{"font_changed", AnalyticsEnums.BooleanValue.valueOfSelf(Boolean.valueOf(fontChanged)).value()}, new String[]{"skip", AnalyticsEnums.BooleanValue.FALSE.value()});
        GoogleAnalyticsHelper.getInstance().sendLogEventWithLabel("tutorial_design_next", "color", themeSource == null ? null : themeSource.id);
        GoogleAnalyticsHelper.getInstance().sendLogEventWithLabel("tutorial_design_next", "font", fontSource == null ? null : fontSource.key);
        FirebaseAnalyticsManager.getInstance().sendLogEventWithLabel("tutorial_design_next", "color", themeSource == null ? null : themeSource.id);
        FirebaseAnalyticsManager.getInstance().sendLogEventWithLabel("tutorial_design_next", "font", fontSource == null ? null : fontSource.key);
    }

    @Override
    public void onSkip() {
        // This matches onNext except that the skip pair is true. The Google Analytics and Firebase
        // events carry no skip marker, so in those services the two exits look alike.
        ColorSetSource themeSource = ThemePreferences.getInstance().getActiveColorSet();
        FontSpec fontSource = ThemePreferences.getInstance().getActiveTextFont();
        FlurryManager.getInstance().sendLogEventWithPairs("tutorial_design_next", new String[]{"color", themeSource == null ? null : themeSource.id}, new String[]{"color_changed", AnalyticsEnums.BooleanValue.valueOfSelf(Boolean.valueOf(colorChanged)).value()}, new String[]{"font", fontSource == null ? null : fontSource.key}, new String[]{"font_changed", AnalyticsEnums.BooleanValue.valueOfSelf(Boolean.valueOf(fontChanged)).value()}, new String[]{"skip", AnalyticsEnums.BooleanValue.TRUE.value()});
        GoogleAnalyticsHelper.getInstance().sendLogEventWithLabel("tutorial_design_next", "color", themeSource == null ? null : themeSource.id);
        GoogleAnalyticsHelper.getInstance().sendLogEventWithLabel("tutorial_design_next", "font", fontSource == null ? null : fontSource.key);
        FirebaseAnalyticsManager.getInstance().sendLogEventWithLabel("tutorial_design_next", "color", themeSource == null ? null : themeSource.id);
        FirebaseAnalyticsManager.getInstance().sendLogEventWithLabel("tutorial_design_next", "font", fontSource == null ? null : fontSource.key);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
