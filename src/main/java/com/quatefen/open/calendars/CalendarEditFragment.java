/*
 * Screen fragment that creates a new calendar or edits an existing one. newInstance stores the
 * optional id, onCreateView binds the widgets and restores saved state, and onViewCreated starts
 * loadCalendar for an existing id on first creation only. loadCalendar reads the calendar and its
 * image resources off the main thread, keeps the calendar as originalCalendar, fills the widgets
 * through applyCalendar and then captures the data hash. Edits live in the widgets plus the icon,
 * cover, background and timezone fields; buildCalendar merges them over a copy of originalCalendar
 * and feeds validation, preview, the change check and saveCalendar. Picking an image runs click,
 * storage permission, PhotoGridDialog, onPhotoSelected, PhotoCropActivity and onActivityResult,
 * each step keyed by the view id or a request code.
 */
package com.quatefen.open.calendars;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.base.DataHashFragment;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.CalendarResourceHelper;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ItemImageKind;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.dialog.PhotoGridDialog;
import com.quatefen.open.dialog.TimezoneSelectDialog;
import com.quatefen.open.photo.PhotoCropActivity;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.CacheFileHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.a.PermissionChecker;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_common.model.BackgroundType;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.CoverType;
import com.quatefen.sdk_common.model.Direction;
import com.quatefen.sdk_common.model.IconStyle;
import com.quatefen.sdk_common.model.ImageMode;
import com.quatefen.sdk_common.model.Opacity;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.model.TitlePosition;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_common.model.Visibility;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.theme.ColorSetManager;
import com.quatefen.sdk_ui.theme.ColorSetSource;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;
import com.pasonatquila.pasonamypage.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * カレンダーの作成・編集画面
 */
public class CalendarEditFragment extends DataHashFragment implements
        View.OnClickListener, View.OnKeyListener,
        TimezoneSelectDialog.OnTimezoneSelectListener,
        PhotoGridDialog.OnPhotoSelectListener,
        JAlertDialogFragment.CancelCallback,
        JAlertDialogFragment.ClickCallback,
        JAlertDialogFragment.DismissCallback {

    private static final String logTag = "";

    /**
     * Argument key holding a string resource id for the screen title, not the title text itself.
     */
    private static final String KEY_TITLE_SELF = "title";
    private static final String ARG_CALENDAR_ID = "";
    /**
     * Keys used with the saved-instance bundle; onSaveInstanceState writes them only when a value
     * is set, and onCreateView reads them back with containsKey so an absent key restores null.
     */
    private static final String ARG_TIMEZONE_ID = "timezone_id";
    private static final String ARG_ICON = "arg_icon";
    private static final String ARG_COVER_IMAGE = "arg_cover_image";
    private static final String ARG_BACKGROUND = "arg_background";
    private static final String ARG_ORIGINAL_CALENDAR = "arg_original_calendar";
    /**
     * These extras are shared with PhotoCropActivity: onPhotoSelected puts them on the crop
     * intent, and onActivityResult reads the mime type and result URI back from the returned
     * extras.
     */
    private static final String ARG_MIME_TYPE = "arg_mime_type";
    private static final String ARG_RESULT_URI = "arg_result_uri";
    private static final String ARG_SOURCE_URI = "arg_source_uri";
    private static final String ARG_FIXED_ASPECT_RATIO = "arg_fixed_aspect_ratio";
    private static final String ARG_ASPECT_RATIO_X = "arg_aspect_ratio_x";
    private static final String ARG_ASPECT_RATIO_Y = "arg_aspect_ratio_y";

    /**
     * Request codes for storage permission prompts; onRequestPermissionsResult maps each back to
     * the button that asked, so the photo picker can reopen for the right slot.
     */
    protected static final int REQUEST_PERMISSION_ADD_ICON = 42;
    protected static final int REQUEST_PERMISSION_ADD_BACKGROUND = 43;

    /**
     * Request codes for PhotoCropActivity results, one per image slot, handled in
     * onActivityResult.
     */
    protected static final int REQUEST_PHOTO_CROP_ICON = 257;
    protected static final int REQUEST_PHOTO_CROP_COVER = 258;
    protected static final int REQUEST_PHOTO_CROP_BACKGROUND = 259;

    /**
     * Request codes for confirmation dialogs; JAlertDialogFragment passes them back to
     * onButtonClicked, which acts only on the positive button.
     */
    protected static final int REQUEST_DELETE_ICON = 260;
    protected static final int REQUEST_DELETE_COVER_IMAGE = 261;
    protected static final int REQUEST_DELETE_BACKGROUND = 262;
    protected static final int REQUEST_CHECK_DISCARD = 263;

    /**
     * Sentinel keys for the leading "none specified" entries of FontAdapter and ColorAdapter;
     * getFontValue and getColorValue turn a selected sentinel into null so the style setting is
     * cleared.
     */
    protected static final String EMPTY_FONT_KEY = "@@@@@font_id_empty@@@@@";
    protected static final String EMPTY_COLOR_KEY = "@@@@@color_id_empty@@@@@";

    /**
     * アイコンアイテム
     */
    private PhotoItem iconItem;

    /**
     * カバーアイテム
     */
    private PhotoItem coverImageItem;

    /**
     * 背景アイテム
     */
    private PhotoItem backgroundItem;

    /**
     * カレンダーID
     */
    private Long calendarId;

    /**
     * タイムゾーンID
     */
    private String timezoneId;

    /**
     * カレンダー
     */
    private ViewCalendar originalCalendar;

    /**
     * Widget references bound in onCreateView; helper methods such as getMonthHeaderValue guard
     * them for null because buildCalendar can run before a view exists.
     */
    private JEditText calendarName;
    private JSignButton addIcon;
    private UniversalImageView iconView;
    private JEditText description;
    private JOptionButton publishing;
    private JOptionButton monthHeaderPosition;
    private JButton addBackground;
    private FitImageView backgroundImage;
    private JTextView backgroundAlphaLabel;
    private JOptionButton backgroundAlpha;
    private JOptionButton colorSet;
    private JButton editColorSet;
    private JOptionButton textFont;
    private JButton timezoneButton;
    private JButton previewButton;
    private JButton createButton;
    private JButton editButton;
    private JButton cancelButton;

    /**
     * フラグメントを生成する
     * @param calendarId カレンダーID
     * @return フラグメント
     */
    public static CalendarEditFragment newInstance(Long calendarId) {
        Bundle arguments = new Bundle();
        // A null id means a new calendar, so the title resource switches between the new-calendar
        // and edit-calendar strings.
        arguments.putInt(KEY_TITLE_SELF,
                calendarId == null
                        ? R.string.calendars__new_edit_title : R.string.calendars__edit_title);
        // The id is written only for an existing calendar, so onCreateView's containsKey test is
        // what tells create mode from edit mode.
        if(calendarId != null) {
            arguments.putLong(ARG_CALENDAR_ID, calendarId);
        }
        CalendarEditFragment instance = new CalendarEditFragment();
        instance.setArguments(arguments);
        return instance;
    }

    /**
     * フラグメントを生成する
     */
    public CalendarEditFragment() {
        super();
    }

    @Override
    protected AbstractViewValue getViewValue() {
        // The value is rebuilt from the widgets on every call, so whatever the base class does
        // with it always sees the current input rather than a cached snapshot.
        return buildCalendar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar_edit, container, false);
        Bundle arguments = getArguments();
        calendarName = (JEditText)view.findViewById(R.id.calendar_name);
        addIcon = (JSignButton)view.findViewById(R.id.add_icon);
        iconView = (UniversalImageView)view.findViewById(com.salesforce.androidsdk.R.id.icon);
        description = (JEditText)view.findViewById(R.id.description);
        publishing = (JOptionButton)view.findViewById(R.id.publishing);
        monthHeaderPosition = (JOptionButton)view.findViewById(R.id.month_header_position);
        addBackground = (JButton)view.findViewById(R.id.add_background);
        backgroundImage = (FitImageView)view.findViewById(R.id.background);
        backgroundAlphaLabel = (JTextView)view.findViewById(R.id.lbl_background_alpha);
        backgroundAlpha = (JOptionButton)view.findViewById(R.id.background_alpha);
        colorSet = (JOptionButton)view.findViewById(R.id.color_set);
        editColorSet = (JButton)view.findViewById(R.id.edit_color_set);
        textFont = (JOptionButton)view.findViewById(R.id.text_font);
        timezoneButton = (JButton)view.findViewById(R.id.timezone);
        previewButton = (JButton)view.findViewById(R.id.preview);
        createButton = (JButton)view.findViewById(R.id.create);
        editButton = (JButton)view.findViewById(R.id.edit);
        cancelButton = (JButton)view.findViewById(R.id.cancel);

        // Every clickable widget reports to this fragment, and onClick dispatches on the view id.
        addIcon.setOnClickListener(this);
        addBackground.setOnClickListener(this);
        editColorSet.setOnClickListener(this);
        timezoneButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        iconView.setOnClickListener(this);
        backgroundImage.setOnClickListener(this);

        // 公開範囲
        publishing.setAdapter(new PublishingAdapter(getActivity()));

        // 月ヘッダー配置
        monthHeaderPosition.setAdapter(new MonthHeaderAdapter(getActivity()));

        // 背景の透明度
        backgroundAlpha.setAdapter(new AlphaAdapter(getActivity()));

        // 色セット
        colorSet.setAdapter(new ColorAdapter(getActivity()));

        // 文字セット
        textFont.setAdapter(new FontAdapter(getActivity()));

        // Initial selections shown before any calendar loads; for an existing calendar
        // applyCalendar and the select methods replace them once loading finishes.
        publishing.setSelection(0);

        monthHeaderPosition.setSelection(0);

        backgroundAlpha.setSelection(50);

        colorSet.setSelection(0);

        textFont.setSelection(0);

        // Per-view state is reset before restoring, so values left from an earlier view of the
        // same fragment instance do not leak into this one.
        iconItem = null;
        coverImageItem = null;
        backgroundItem = null;
        timezoneId = null;
        originalCalendar = null;
        if(savedInstanceState != null) {
            // Saved state wins over arguments: after recreation the id, timezone, image items and
            // loaded calendar all come from the bundle, and arguments are consulted only on first
            // creation.
            calendarId = !savedInstanceState.containsKey(ARG_CALENDAR_ID) ? null : savedInstanceState.getLong(ARG_CALENDAR_ID);
            timezoneId = !savedInstanceState.containsKey(ARG_TIMEZONE_ID) ? null : savedInstanceState.getString(ARG_TIMEZONE_ID);
            if(savedInstanceState.containsKey(ARG_ICON)) {
                iconItem = savedInstanceState.getParcelable(ARG_ICON);
            }
            if(savedInstanceState.containsKey(ARG_COVER_IMAGE)) {
                coverImageItem = savedInstanceState.getParcelable(ARG_COVER_IMAGE);
            }
            if(savedInstanceState.containsKey(ARG_BACKGROUND)) {
                backgroundItem = savedInstanceState.getParcelable(ARG_BACKGROUND);
            }
            if(savedInstanceState.containsKey(ARG_ORIGINAL_CALENDAR)) {
                originalCalendar = savedInstanceState.getParcelable(ARG_ORIGINAL_CALENDAR);
            }
        } else if(arguments != null) {
            // First creation: the id comes only from newInstance's arguments, and its absence
            // selects create mode.
            calendarId = arguments.containsKey(ARG_CALENDAR_ID) ? arguments.getLong(ARG_CALENDAR_ID) : null;
        }
        // Create mode shows only the create button and edit mode only the edit button; onClick
        // treats both ids the same way.
        boolean created = calendarId == null;
        createButton.setVisibility(created ? View.VISIBLE : View.GONE);
        editButton.setVisibility(created ? View.GONE : View.VISIBLE);
        // Refreshes the image views so items restored from the bundle appear immediately, or the
        // add-icon button shows when there is none.
        updateIconView(iconItem);
        updateCoverImageView(coverImageItem);
        updateBackgroundView(backgroundItem);

        // 使用しない項目を非表示にする
        editColorSet.setVisibility(View.GONE);
        // These widgets are hidden but still hold selections; buildCalendar reads publishing,
        // month header, colour and font from them, so their defaults still reach the saved
        // calendar.
        publishing.setVisibility(View.GONE);
        monthHeaderPosition.setVisibility(View.GONE);
        addBackground.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
        backgroundAlphaLabel.setVisibility(View.GONE);
        backgroundAlpha.setVisibility(View.GONE);
        colorSet.setVisibility(View.GONE);
        editColorSet.setVisibility(View.GONE);
        textFont.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading runs only on first creation; after recreation originalCalendar and the image
        // items already came from the bundle, and applyCalendar would otherwise overwrite them.
        if(savedInstanceState == null) {
            if(calendarId != null) {
                loadCalendar(calendarId);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each value is written only when present, matching the containsKey reads in onCreateView;
        // an empty timezone id is skipped, so it restores as null.
        super.onSaveInstanceState(outState);
        if(calendarId != null) {
            outState.putLong(ARG_CALENDAR_ID, calendarId);
        }
        if(!TextUtils.isEmpty(timezoneId)) {
            outState.putString(ARG_TIMEZONE_ID, timezoneId);
        }
        if(iconItem != null) {
            outState.putParcelable(ARG_ICON, iconItem);
        }
        if(coverImageItem != null) {
            outState.putParcelable(ARG_COVER_IMAGE, coverImageItem);
        }
        if(backgroundItem != null) {
            outState.putParcelable(ARG_BACKGROUND, backgroundItem);
        }
        if(originalCalendar != null) {
            outState.putParcelable(ARG_ORIGINAL_CALENDAR, originalCalendar);
        }
    }

    /**
     * UIビューからカレンダーを組み立てる
     * @return カレンダー
     */
    protected ViewCalendar buildCalendar() {
        ViewCalendar calendar;
        // Working on a copy keeps originalCalendar unchanged as the base for every later build,
        // including the hash comparison and repeated saves.
        if(originalCalendar == null) {
            calendar = new ViewCalendar();
        } else {
            calendar = originalCalendar.copy();
        }
        // Null widget guards let this run before onCreateView; the name and description then come
        // out null.
        calendar.name = calendarName == null ? null : calendarName.getText().toString();
        calendar.description = description == null ? null : description.getText().toString();
        // Defaults fill only empty values, so an existing calendar keeps its stored calendar
        // system and source type.
        if(TextUtils.isEmpty(calendar.calendarSystem)) {
            calendar.calendarSystem = CalendarSystem.GREGORIAN.value();
        }
        // isPublic is true only when the PUBLIC entry is selected; any other selection, including
        // PRIVATE, gives false.
        calendar.isPublic = Visibility.PUBLIC.equals(publishing.getSelectedItem());
        // The timezone always comes from the field, replacing the copy's value; when the field is
        // null or empty the device default zone id is used instead.
        calendar.timezone = timezoneId;
        if(TextUtils.isEmpty(calendar.timezone)) {
            calendar.timezone = TimeZoneManager.getInstance().getDefaultZoneId();
        }
        if(TextUtils.isEmpty(calendar.sourceType)) {
            calendar.sourceType = SourceType.QUATEFEN_CALENDARS.value();
        }

        ViewQuatefenCalendarExt ext = calendar.ext;
        // Style and appearance are copied or created fresh, so changes here never reach
        // originalCalendar's ext objects until they are assigned below.
        ViewQuatefenCalendarExt.Style style = ext == null || ext.style == null ? new ViewQuatefenCalendarExt.Style() : ext.style.copy();
        ViewQuatefenCalendarExt.Appearance appearance = ext == null || ext.appearance == null ? new ViewQuatefenCalendarExt.Appearance() : ext.appearance.copy();

        // Both come back null when the "none specified" sentinel is selected, which clears the
        // related style fields.
        ColorSetSource color = getColorValue();
        FontSpec font = getFontValue();
        // The style records only each item's title; the image data itself travels with the
        // PhotoItem objects that saveCalendar hands to CalendarResourceHelper.saveResources.
        style.icon = iconItem == null ? null : iconItem.title;
        style.coverImage = coverImageItem == null ? null : coverImageItem.title;
        style.backgroundImage = backgroundItem == null ? null : backgroundItem.title;
        style.monthHeaderPosition = getMonthHeaderValue();
        style.backgroundAlpha = getBackgroundAlphaValue();
        // Type and id are cleared together whenever the source or its type is null, so the style
        // never holds an id without its type.
        style.colorSetType = color == null || color.type == null ? null : color.type.value();
        style.colorSetId = color == null || color.type == null ? null : color.id;
        style.fontType = font == null || font.type == null ? null : font.type.value();
        style.fontId = font == null || font.type == null ? null : font.key;
        // A new calendar always starts with the monthly refill; an existing one keeps its stored
        // value unless it is empty.
        if(calendarId == null || TextUtils.isEmpty(style.refill)) {
            style.refill = ViewMode.MONTHLY.value();
        }

        // Same rule as refill: defaults are forced when creating and otherwise fill only empty
        // appearance values.
        if(calendarId == null || TextUtils.isEmpty(appearance.diary)) {
            appearance.diary = IconStyle.DEFAULT.value();
        }
        if(calendarId == null || TextUtils.isEmpty(appearance.photo)) {
            appearance.photo = ImageMode.DEFAULT.value();
        }
        if(calendarId == null || TextUtils.isEmpty(appearance.icon)) {
            appearance.icon = TitlePosition.DEFAULT.value();
        }

        // Attaches the rebuilt style and appearance either to a new ext or to the copy's existing
        // ext.
        if(calendar.ext == null) {
            calendar.ext = new ViewQuatefenCalendarExt(style, appearance);
        } else {
            calendar.ext.style = style;
            calendar.ext.appearance = appearance;
        }
        return calendar;
    }

    /**
     * カレンダーをUIビューに展開する
     * @param calendar カレンダー
     * @param resources リソースマップ
     */
    protected void applyCalendar(ViewCalendar calendar, Map<ItemImageKind, InternalContract.CalendarResource> resources) {
        // A null calendar (not found, or load aborted) leaves the widgets and fields as they are.
        if(calendar == null) {
            return;
        }
        // Without a map all three image items are cleared; with a map only the kinds it contains
        // are replaced, and missing kinds keep their current item.
        if(resources == null) {
            iconItem = null;
            coverImageItem = null;
            backgroundItem = null;
        } else {
            if(resources.containsKey(ItemImageKind.ICON)) {
                InternalContract.CalendarResource resource = resources.get(ItemImageKind.ICON);
                // The resource row id becomes the first constructor argument as text, for example
                // row 12 gives "12", with the stored mime type and local value.
                iconItem = new PhotoItem(String.valueOf(resource.rowId), resource.mimeType, null, resource.localValue);
            }

            if(resources.containsKey(ItemImageKind.COVER_IMAGE)) {
                InternalContract.CalendarResource resource = resources.get(ItemImageKind.COVER_IMAGE);
                coverImageItem = new PhotoItem(String.valueOf(resource.rowId), resource.mimeType, null, resource.localValue);
            }

            if(resources.containsKey(ItemImageKind.BACKGROUND)) {
                InternalContract.CalendarResource resource = resources.get(ItemImageKind.BACKGROUND);
                backgroundItem = new PhotoItem(String.valueOf(resource.rowId), resource.mimeType, null, resource.localValue);
            }
        }
        // Empty or null text shows as an empty field instead of failing on null.
        calendarName.setText(TextUtils.isEmpty(calendar.name) ? "" : calendar.name);
        description.setText(TextUtils.isEmpty(calendar.description) ? "" : calendar.description);
        SpinnerAdapter adapter = publishing.getAdapter();
        // A null or false isPublic selects PRIVATE, true selects PUBLIC; a position of -1 from the
        // adapter falls back to the first entry.
        int position = adapter instanceof PublishingAdapter ? ((PublishingAdapter) adapter).getPosition(calendar.isPublic == null || !calendar.isPublic ? Visibility.PRIVATE : Visibility.PUBLIC) : 0;
        publishing.setSelection(position < 0 ? 0 : position);
        // The loaded timezone is kept in the field so buildCalendar writes it back unchanged
        // unless the user picks another.
        timezoneId = calendar.timezone;
        ViewQuatefenCalendarExt.Style style = calendar.ext == null ? null : calendar.ext.style;
        // A non-empty style name becomes the item's title, creating a bare item when the resource
        // map had none for this kind; the same rule repeats for cover and background.
        if(style != null && !TextUtils.isEmpty(style.icon)) {
            if(iconItem == null) {
                iconItem = new PhotoItem(null, null, style.icon, null);
            } else {
                iconItem.title = style.icon;
            }
        }
        if(style != null && !TextUtils.isEmpty(style.coverImage)) {
            if(coverImageItem == null) {
                coverImageItem = new PhotoItem(null, null, style.coverImage, null);
            } else {
                coverImageItem.title = style.coverImage;
            }
        }
        if(style != null && !TextUtils.isEmpty(style.backgroundImage)) {
            if(backgroundItem == null) {
                backgroundItem = new PhotoItem(null, null, style.backgroundImage, null);
            } else {
                backgroundItem.title = style.backgroundImage;
            }
        }
        // Views are refreshed only after both the resources and the style names have been merged
        // into the items.
        updateIconView(iconItem);
        updateCoverImageView(coverImageItem);
        updateBackgroundView(backgroundItem);

        // With no style each select method receives null, finds no match and falls back to the
        // first entry.
        selectMonthHeaderPosition(style == null ? null : style.monthHeaderPosition);
        selectBackgroundAlpha(style == null ? null : style.backgroundAlpha);
        selectColor(style == null ? null : style.colorSetType, style == null ? null : style.colorSetId);
        selectFont(style == null ? null : style.fontType, style == null ? null : style.fontId);
        if(calendar.ext != null) {
            ViewQuatefenCalendarExt.Appearance appearance = calendar.ext.appearance;
        }
    }

    /**
     * カレンダーを保存する
     */
    public void saveCalendar() {
        // Create or update is decided once at the start, so the limit check and the result code
        // agree even if fields change during the task.
        final boolean creating = calendarId == null;
        // The calendar is built on the main thread before the task starts because buildCalendar
        // reads widgets.
        final ViewCalendar calendar = buildCalendar();
        // Weak references let the task finish without keeping a destroyed activity or fragment
        // alive; both are checked again before touching the UI.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(CalendarEditFragment.this);
        // Image items are captured now, so changes made while the task runs do not affect what
        // gets saved.
        final PhotoItem icon = iconItem;
        final PhotoItem coverImage = coverImageItem;
        final PhotoItem background = backgroundItem;
        new AsyncTask<Void, Void, QuatefenContract.Calendar>() {

            // Set only by the calendar-count check; onPostExecute tests it before the null result,
            // so the limit message replaces the generic failure message.
            String errorMessage = null;

            @Override
            protected QuatefenContract.Calendar doInBackground(Void... params) {
                // If the activity is already gone, nothing is saved; onPostExecute then finds the
                // same null reference and returns early.
                Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }
                QuatefenContract.Calendar item = calendar.toQuatefen();
                try {
                    // Only new calendars are counted: a premium user may already hold up to 99,
                    // others up to 19; for example a non-premium user with 20 calendars gets the
                    // limit error, with 19 the save goes ahead.
                    if(creating && CalendarRepository.countCalendars(getActivity()) >= (PremiumBilling.getInstance().isPremiumActive(activity) ? 100 : 20)) {
                        // カレンダー数制限エラー
                        errorMessage = activity.getString(R.string.permissions__error_calendar_limitation);
                        return null;
                    }
                    // A null id means the row was not saved, and the resources and active-calendar
                    // refresh below are skipped, though the built item is still returned.
                    Long id = CalendarRepository.save(activity.getApplicationContext(), item.rowId, item);
                    if(id != null) {
                        // Images are stored only after the calendar row has an id to attach them
                        // to.
                        CalendarResourceHelper.saveResources(activity.getApplicationContext(), id, icon, coverImage, background);
                        // If the saved calendar is the one currently active, the application
                        // reapplies it so the edits take effect at once.
                        CalendarId current = GeneralSettings.getInstance().getActiveCalendarId();
                        CalendarId ref = new CalendarId(CalendarType.QUATEFEN_CALENDARS, id);
                        if(current.equals(ref)) {
                            QuatefenApplication.getInstance().applyCalendar(ref);
                        }
                    }
                } catch (Exception e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(logTag, "Failed to save.", e);
                    }
                    return null;
                }
                return item;
            }

            @Override
            protected void onPostExecute(QuatefenContract.Calendar result) {
                super.onPostExecute(result);
                // The cast holds because the reference was taken from getActivity(), which returns
                // a FragmentActivity.
                FragmentActivity activity = (FragmentActivity)activityRef.get();
                Fragment fragment = fragmentRef.get();
                if(activity == null || fragment == null) {
                    return;
                }
                if(!TextUtils.isEmpty(errorMessage)) {
                    // カレンダー数制限エラー
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.error)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.ok));
                    ActivityUtils.showDialog(activity, dialog);
                    return;
                }
                // The message names the calendar and uses the create or update wording chosen by
                // the creating flag.
                if(result == null) {
                    String calendar = activity.getString(R.string.calendar);
                    String message = creating
                            ? activity.getString(R.string.calendars__error_create_calendar, calendar)
                            : activity.getString(R.string.calendars__error_update_calendar, calendar);
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok));
                    ActivityUtils.showDialog(activity, dialog);
                } else {
                    // Activity.RESULT_FIRST_USER is 1, so a new calendar finishes with result code
                    // 4 and an updated one with 5.
                    activity.setResult(creating ? Activity.RESULT_FIRST_USER + 3 : Activity.RESULT_FIRST_USER + 4);
                    ActivityUtils.finishWithResult(activity, result);
                    // Other screens are told to refresh fully after the activity finishes with the
                    // saved calendar.
                    QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.FULL_REFRESH"));
                }
            }
        }.execute();
    }

    /**
     * 入力項目の検証を行う
     * @return エラー時にエラー文字列を返す
     */
    public String getValidationError() {
        FragmentActivity activity = getActivity();
        // Validation runs on the same built calendar that would be saved, so widget values and
        // defaults are checked together.
        ViewCalendar value = buildCalendar();
        String validationError;
        // Name is checked before summary, and the first non-empty message is returned; null means
        // both checks passed.
        if(JsonUtils.isNotEmpty(validationError = value.validateName(activity))) {
            return validationError;
        }
        if(JsonUtils.isNotEmpty(validationError = value.validateSummary(activity))) {
            return validationError;
        }
        return null;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acting only on ACTION_DOWN shows the discard prompt once per key press rather than for
        // both down and up events.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            // With unchanged data the method returns false, so the back key gets its normal
            // handling; with changes the key is consumed and onButtonClicked finishes the activity
            // only on the positive answer.
            if(keyCode == KeyEvent.KEYCODE_BACK && hasDataChanged()) {
                // 編集中の場合
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, REQUEST_CHECK_DISCARD, new JAlertDialogFragment.Builder()
                        .setTitleId(R.string.confirm_destruction)
                        .setMessageId(R.string.confirm_destruction_explanation)
                        .setPositiveButton(R.string.yes)
                        .setNegativeButton(R.string.no));
                ActivityUtils.showDialog(getActivity(), dialog);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to NO_ID, which matches no case, so nothing happens.
        int id = v == null ? View.NO_ID : v.getId();
        switch(id) {
            case R.id.create:
            case R.id.edit: {
                // The checker is built from originalCalendar, which is null while creating.
                PermissionChecker permissions = com.quatefen.open.util.ActivityUtils.calendarPermissionsFor(getActivity(), originalCalendar);
                // A new calendar (no id yet) can always be saved; an existing one needs a right
                // on it. (The decompiled test read "calendarId != null", which let any stored
                // calendar be saved and never a new one: the checker of a null calendar grants
                // nothing.)
                if(calendarId == null || permissions.canEdit() || permissions.canCreate() || permissions.canDelete()) {
                    // A validation message shows an error dialog and stops; only a clean result
                    // starts the background save.
                    String validationError = getValidationError();
                    if(!TextUtils.isEmpty(validationError)) {
                        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1, new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.error)
                                .setMessage(validationError)
                                .setPositiveButton(R.string.ok));
                        ActivityUtils.showDialog(getActivity(), dialog);
                    } else {
                        saveCalendar();
                    }
                }
                break;
            }
            // Cancel finishes at once, without the discard prompt that the back key shows.
            case R.id.cancel: {
                getActivity().finish();
                break;
            }
            // Both storage permissions must already be granted to open the picker; otherwise they
            // are requested and onRequestPermissionsResult reopens the picker after a grant.
            case R.id.add_icon: {
                FragmentActivity activity = getActivity();
                if(ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    // The picker receives this view's id, which onPhotoSelected switches on to
                    // choose the crop settings.
                    PhotoGridDialog dialog = PhotoGridDialog.newInstance(this, id, getString(R.string.icon));
                    ActivityUtils.showDialog(getActivity(), dialog);
                    break;
                }
                requestPermissions(QuatefenConstants.STORAGE_PERMISSIONS, REQUEST_PERMISSION_ADD_ICON);
                break;
            }
            // Tapping a shown icon asks for confirmation; the positive button in onButtonClicked
            // clears iconItem.
            case com.salesforce.androidsdk.R.id.icon: {
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, REQUEST_DELETE_ICON, new JAlertDialogFragment.Builder()
                        .setTitleId(R.string.confirm_delete)
                        .setMessageId(R.string.calendars__confirm_delete_icon_explanation)
                        .setPositiveButton(R.string.delete)
                        .setNegativeButton(R.string.cancel));
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.add_background: {
                FragmentActivity activity = getActivity();
                if(ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    PhotoGridDialog dialog = PhotoGridDialog.newInstance(this, id, getString(R.string.background_image));
                    ActivityUtils.showDialog(getActivity(), dialog);
                    break;
                }
                requestPermissions(QuatefenConstants.STORAGE_PERMISSIONS, REQUEST_PERMISSION_ADD_BACKGROUND);
                break;
            }
            // Tapping the background image asks for confirmation before onButtonClicked clears
            // backgroundItem.
            case R.id.background: {
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, REQUEST_DELETE_BACKGROUND, new JAlertDialogFragment.Builder()
                        .setTitleId(R.string.confirm_delete)
                        .setMessageId(R.string.calendars__confirm_delete_background_explanation)
                        .setPositiveButton(R.string.delete)
                        .setNegativeButton(R.string.cancel));
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.timezone: {
                // The dialog opens with the current timezone id, which may be null; its result
                // arrives in onTimezoneSelected2 or onTimezoneCleared2.
                TimezoneSelectDialog dialog = TimezoneSelectDialog.newInstance(this, timezoneId);
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.preview: {
                // Preview uses the unsaved state from the widgets, and only the ext part with
                // style and appearance is passed on.
                ViewCalendar calendar = buildCalendar();
                CalendarPreviewFragment dialog = CalendarPreviewFragment.newInstance(this, calendar == null ? null : calendar.ext);
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Each crop result is accepted only with RESULT_OK and both a mime type and a result
            // URI; a cancelled crop or missing extras changes nothing.
            case REQUEST_PHOTO_CROP_ICON: {
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = data == null ? null : data.getExtras();
                    final String type = extras == null ? null : extras.getString(ARG_MIME_TYPE);
                    String uri = extras == null ? null : extras.getString(ARG_RESULT_URI);
                    if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(uri)) {
                        if(iconItem == null) {
                            iconItem = new PhotoItem();
                        }
                        iconItem.previewUri = type;
                        iconItem.copyright = uri;
                        updateIconView(iconItem);
                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            // Refreshing the loader cache for the local file makes the view show
                            // the new crop instead of an image already cached for that URI.
                            ImageLoader.getInstance().updateCache(activity, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(uri));
                        }
                    }
                }
                break;
            }
            case REQUEST_PHOTO_CROP_COVER: {
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = data == null ? null : data.getExtras();
                    final String type = extras == null ? null : extras.getString(ARG_MIME_TYPE);
                    String uri = extras == null ? null : extras.getString(ARG_RESULT_URI);
                    if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(uri)) {
                        if(coverImageItem == null) {
                            coverImageItem = new PhotoItem();
                        }
                        coverImageItem.previewUri = type;
                        coverImageItem.copyright = uri;
                        updateCoverImageView(coverImageItem);
                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            ImageLoader.getInstance().updateCache(activity, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(uri));
                        }
                    }
                }
                break;
            }
            case REQUEST_PHOTO_CROP_BACKGROUND: {
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = data == null ? null : data.getExtras();
                    final String type = extras == null ? null : extras.getString(ARG_MIME_TYPE);
                    String uri = extras == null ? null : extras.getString(ARG_RESULT_URI);
                    if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(uri)) {
                        if(backgroundItem == null) {
                            backgroundItem = new PhotoItem();
                        }
                        backgroundItem.previewUri = type;
                        backgroundItem.copyright = uri;
                        updateBackgroundView(backgroundItem);
                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            ImageLoader.getInstance().updateCache(activity, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(uri));
                        }
                    }
                }
                break;
            }
        }
        // The base class still sees every result, including the crop codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPhotoSelected(int viewId, String type, String uri) {
        // A selection without a type or URI is ignored and no crop starts.
        if(TextUtils.isEmpty(type) || TextUtils.isEmpty(uri)) {
            return;
        }
        switch(viewId) {
            case R.id.add_icon: {
                // The icon crop writes to a cache file and is locked to a square, 1 by 1.
                File output = CacheFileHelper.getCacheIconFile(getActivity(), 0L);
                Intent intent = new Intent(getActivity(), PhotoCropActivity.class);
                intent.putExtra(ARG_SOURCE_URI, uri);
                intent.putExtra(ARG_MIME_TYPE, type);
                intent.putExtra(ARG_RESULT_URI, Uri.fromFile(output).toString());
                intent.putExtra(ARG_FIXED_ASPECT_RATIO, true);
                intent.putExtra(ARG_ASPECT_RATIO_X, 1);
                intent.putExtra(ARG_ASPECT_RATIO_Y, 1);
                startActivityForResult(intent, REQUEST_PHOTO_CROP_ICON);
                break;
            }
            case R.id.add_background: {
                // The background crop writes to its own cache file and passes 9 by 16 with the
                // fixed-ratio flag off.
                File output = CacheFileHelper.getCacheBackgroundFile(getActivity(), 0L);
                Intent intent = new Intent(getActivity(), PhotoCropActivity.class);
                intent.putExtra(ARG_SOURCE_URI, uri);
                intent.putExtra(ARG_MIME_TYPE, type);
                intent.putExtra(ARG_RESULT_URI, Uri.fromFile(output).toString());
                intent.putExtra(ARG_FIXED_ASPECT_RATIO, false);
                intent.putExtra(ARG_ASPECT_RATIO_X, 9);
                intent.putExtra(ARG_ASPECT_RATIO_Y, 16);
                startActivityForResult(intent, REQUEST_PHOTO_CROP_BACKGROUND);
                break;
            }
        }
    }

    @Override
    public void onTimezoneSelected2(String timezoneId) {
        // Only the field changes; buildCalendar picks it up on the next build.
        this.timezoneId = timezoneId;
    }

    @Override
    public void onTimezoneCleared2() {
        // A cleared timezone makes buildCalendar fall back to the device default zone.
        this.timezoneId = null;
    }

    @Override
    public void onCancelled(int requestCode, Bundle requestData, DialogInterface dialog) {
        switch(requestCode) {
        }
    }

    @Override
    public void onButtonClicked(int requestCode, Bundle requestData, DialogInterface dialog, int which) {
        switch(requestCode) {
            case REQUEST_DELETE_ICON: {
                // Only the positive button deletes; the field is cleared first, so a later
                // buildCalendar writes no icon name.
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    iconItem = null;
                    updateIconView((PhotoItem)null);
                }
                break;
            }
            case REQUEST_DELETE_COVER_IMAGE: {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    coverImageItem = null;
                    updateCoverImageView((PhotoItem) null);
                }
                break;
            }
            case REQUEST_DELETE_BACKGROUND: {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    backgroundItem = null;
                    updateBackgroundView((PhotoItem) null);
                }
                break;
            }
            case REQUEST_CHECK_DISCARD: {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // Confirming the discard prompt from onKey finishes the activity without
                    // saving.
                    getActivity().finish();
                }
                break;
            }
        }
    }

    @Override
    public void onDismissed(int requestCode, Bundle requestData, DialogInterface dialog) {
        switch(requestCode) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_ADD_ICON:
            case REQUEST_PERMISSION_ADD_BACKGROUND: {
                FragmentActivity activity = getActivity();
                // Permissions are checked again instead of reading grantResults; if either is
                // still missing, the picker does not open and nothing else happens.
                if(ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    int id;
                    String title;
                    // The request code is mapped back to the same view id and title onClick would
                    // use, so onPhotoSelected chooses the right crop settings.
                    if(requestCode == REQUEST_PERMISSION_ADD_ICON) {
                        id = R.id.add_icon;
                        title = getString(R.string.icon);
                    } else {
                        id = R.id.add_background;
                        title = getString(R.string.background_image);
                    }
                    PhotoGridDialog dialog = PhotoGridDialog.newInstance(this, id, title);
                    ActivityUtils.showDialog(getActivity(), dialog);
                }
                break;
            }
            default: {
                // Request codes not owned by this screen go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * カレンダーを設定する
     * @param calendar カレンダー
     * @param resources リソースマップ
     */
    protected void setCalendar(ViewCalendar calendar, Map<ItemImageKind, InternalContract.CalendarResource> resources) {
        // Stores the loaded calendar as the base that buildCalendar copies; the resource map is
        // handled by applyCalendar.
        this.originalCalendar = calendar;
    }

    /**
     * カレンダーを読み込む
     * @param calendarId カレンダーID
     */
    protected void loadCalendar(final long calendarId) {
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, Pair<ViewCalendar, Map<ItemImageKind, InternalContract.CalendarResource>>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Pair<ViewCalendar, Map<ItemImageKind, InternalContract.CalendarResource>> doInBackground(Void... params) {
                // If the activity is gone, null is returned and onPostExecute passes nulls on, so
                // applyCalendar returns early.
                Context context = activityRef.get();
                if(context == null) {
                    return null;
                }
                CalendarDao dao = (CalendarDao)DaoManager.getDao(QuatefenContract.Calendar.class);
                // A missing row leaves the calendar null, and the result is then a null calendar
                // with an empty map.
                QuatefenContract.Calendar item = dao.findById(context, calendarId);
                ViewCalendar calendar = null;
                if(item != null) {
                    calendar = ViewCalendar.fromCalendar(item);
                }
                Map<ItemImageKind, InternalContract.CalendarResource> resources = new HashMap<ItemImageKind, InternalContract.CalendarResource>();
                // Resources are looked up only for a calendar with an id; otherwise the map stays
                // empty.
                if(calendar != null && calendar.id != null) {
                    resources.putAll(CalendarResourceHelper.getResourceMap(context, calendar.id));
                }
                return new Pair<ViewCalendar, Map<ItemImageKind, InternalContract.CalendarResource>>(calendar, resources);
            }

            @Override
            protected void onPostExecute(Pair<ViewCalendar, Map<ItemImageKind, InternalContract.CalendarResource>> result) {
                super.onPostExecute(result);
                // Order matters: setCalendar must set originalCalendar before applyCalendar fills
                // the widgets, and the hash is taken last, because buildCalendar copies
                // originalCalendar and reads the widgets, so the baseline matches the loaded
                // state.
                setCalendar(result == null ? null : result.first, result == null ? null : result.second);
                applyCalendar(result == null ? null : result.first, result == null ? null : result.second);
                captureDataHash();
            }
        }.execute();
    }

    private void updateIconView(PhotoItem item) {
        // The icon shows when either the cropped URI or the style name is present, and the add
        // button is shown exactly when the icon is hidden.
        if(item == null || (TextUtils.isEmpty(item.copyright) && TextUtils.isEmpty(item.title))) {
            iconView.clearImage();
            iconView.setVisibility(View.GONE);
            addIcon.setVisibility(View.VISIBLE);
        } else {
            iconView.setImageURI(Uri.parse(!TextUtils.isEmpty(item.copyright) ? item.copyright : item.title));
            iconView.setVisibility(View.VISIBLE);
            addIcon.setVisibility(View.GONE);
        }
    }

    private void updateCoverImageView(PhotoItem item) {
        // No cover view exists on this screen; only the background-alpha visibility is refreshed.
        updateBackgroundAlphaVisibility();
    }

    private void updateBackgroundView(PhotoItem item) {
        if(item == null || (TextUtils.isEmpty(item.copyright) && TextUtils.isEmpty(item.title))) {
            backgroundImage.loadImage();
            backgroundImage.setVisibility(View.GONE);
        } else {
            backgroundImage.setImageURI(Uri.parse(!TextUtils.isEmpty(item.copyright) ? item.copyright : item.title));
            backgroundImage.setVisibility(View.VISIBLE);
        }

        // 背景画像は常に非表示
        backgroundImage.setVisibility(View.GONE);

        // The alpha controls follow the background view's final visibility.
        updateBackgroundAlphaVisibility();
    }

    private void updateBackgroundAlphaVisibility() {

        // The label and picker are shown only when the background image is visible, and are
        // touched only when their state differs.
        if (backgroundImage.getVisibility() == View.GONE) {
            if (backgroundAlpha.getVisibility() != View.GONE) {
                backgroundAlphaLabel.setVisibility(View.GONE);
                backgroundAlpha.setVisibility(View.GONE);
            }
        } else {
            if (backgroundAlpha.getVisibility() != View.VISIBLE) {
                backgroundAlphaLabel.setVisibility(View.VISIBLE);
                backgroundAlpha.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the selected Direction's stored value, or null when the adapter or the selection has
     * an unexpected type.
     */
    private String getMonthHeaderValue() {
        SpinnerAdapter adapter = monthHeaderPosition == null ? null : monthHeaderPosition.getAdapter();
        if(!(adapter instanceof MonthHeaderAdapter)) {
            return null;
        }
        Object selected = monthHeaderPosition.getSelectedItem();
        if(!(selected instanceof Direction)) {
            return null;
        }
        return ((Direction)selected).value();
    }

    private Integer getBackgroundAlphaValue() {
        SpinnerAdapter adapter = backgroundAlpha == null ? null : backgroundAlpha.getAdapter();
        if(!(adapter instanceof AlphaAdapter)) {
            return null;
        }
        // A hidden alpha picker yields null, so the saved style carries no background alpha while
        // it is hidden, which is its state after onCreateView.
        if(backgroundAlpha.getVisibility() == View.GONE) {
            return null;
        }
        Object selected = backgroundAlpha.getSelectedItem();
        if(!(selected instanceof Opacity)) {
            return null;
        }
        return ((Opacity)selected).value();
    }

    private FontSpec getFontValue() {
        SpinnerAdapter adapter = textFont == null ? null : textFont.getAdapter();
        if(!(adapter instanceof FontAdapter)) {
            return null;
        }
        Object selected = textFont.getSelectedItem();
        if(!(selected instanceof FontSpec)) {
            return null;
        }
        FontSpec font = (FontSpec)selected;
        // The sentinel entry added first by FontAdapter carries this key, so choosing "none
        // specified" yields null and clears the font fields.
        if("@@@@@font_id_empty@@@@@".equals(font.key)) {
            // 空の場合は設定解除を意味する
            return null;
        }
        return font;
    }

    private ColorSetSource getColorValue() {
        SpinnerAdapter adapter = colorSet == null ? null : colorSet.getAdapter();
        if(!(adapter instanceof ColorAdapter)) {
            return null;
        }
        Object selected = colorSet.getSelectedItem();
        if(!(selected instanceof ColorSetSource)) {
            return null;
        }
        ColorSetSource color = (ColorSetSource)selected;
        // The sentinel entry added first by ColorAdapter carries this id, so choosing "none
        // specified" yields null and clears the colour fields.
        if("@@@@@color_id_empty@@@@@".equals(color.id)) {
            // 空の場合は設定解除を意味する
            return null;
        }
        return color;
    }

    private void selectMonthHeaderPosition(String value) {
        SpinnerAdapter adapter = monthHeaderPosition == null ? null : monthHeaderPosition.getAdapter();
        if(!(adapter instanceof MonthHeaderAdapter)) {
            return;
        }
        // An unknown or null stored value finds no position, and the first entry is selected.
        Direction position = Direction.valueOfSelf(value);
        int s = position == null ? -1 : ((MonthHeaderAdapter) adapter).getPosition(position);
        monthHeaderPosition.setSelection(s < 0 ? 0 : s);
    }

    private void selectBackgroundAlpha(Integer alpha) {
        SpinnerAdapter adapter = backgroundAlpha == null ? null : backgroundAlpha.getAdapter();
        if(!(adapter instanceof AlphaAdapter)) {
            return;
        }
        // A stored alpha that no Opacity matches, or null, selects the first entry.
        Opacity opacity = Opacity.valueOfSelf(alpha);
        int s = opacity == null ? -1 : ((AlphaAdapter) adapter).getPosition(opacity);
        backgroundAlpha.setSelection(s < 0 ? 0 : s);
    }

    private void selectFont(String fontType, String fontId) {
        SpinnerAdapter adapter = textFont == null ? null : textFont.getAdapter();
        if(!(adapter instanceof FontAdapter)) {
            return;
        }
        // The font is found by type and id; when no match exists the first entry, the "none
        // specified" sentinel, is selected.
        FontSpec fontSpec = FontManager.getInstance().findFont(CoverType.valueOfSelf(fontType), fontId);
        int s = fontSpec == null ? -1 : ((FontAdapter) adapter).getPosition(fontSpec);
        textFont.setSelection(s < 0 ? 0 : s);
    }

    private void selectColor(String colorSetType, String colorSetId) {
        SpinnerAdapter adapter = colorSet == null ? null : colorSet.getAdapter();
        if(!(adapter instanceof ColorAdapter)) {
            return;
        }
        // The colour set is found by type and id; when no match exists the first entry, the "none
        // specified" sentinel, is selected.
        ColorSetSource colorSource = ColorSetManager.getInstance().findColorset(BackgroundType.valueOfSelf(colorSetType), colorSetId);
        int s = colorSource == null ? -1 : ((ColorAdapter) adapter).getPosition(colorSource);
        colorSet.setSelection(s < 0 ? 0 : s);
    }

    //-----------------------------
    // Adapters
    //-----------------------------

    /**
     * 公開範囲のアダプター
     */
    private class PublishingAdapter extends SpinnerArrayAdapter<Visibility> {
        private PublishingAdapter(Context context) {
            // One entry per Visibility constant in declaration order; getPosition maps a constant
            // back to its index for applyCalendar.
            super(context, Visibility.values());
        }

        @Override
        public String formatItem(int position, Visibility value) {
            // Constants other than PRIVATE and PUBLIC display as an empty label.
            switch(value) {
                case PRIVATE:
                    return getContext().getString(R.string.publishing_private);
                case PUBLIC:
                    return getContext().getString(R.string.publishing_public);
            }
            return "";
        }
    }

    /**
     * 月ヘッダーのアダプタ
     */
    private class MonthHeaderAdapter extends SpinnerArrayAdapter<Direction> {
        private MonthHeaderAdapter(Context context) {
            // One entry per Direction constant in declaration order; entries other than LEFT and
            // RIGHT display as an empty label.
            super(context, Direction.values());
        }

        @Override
        public String formatItem(int position, Direction value) {
            switch(value) {
                case LEFT:
                    return getContext().getString(R.string.month_header_position_left);
                case RIGHT:
                    return getContext().getString(R.string.month_header_position_right);
            }
            return "";
        }
    }

    /**
     * 透明度のアダプター
     */
    private class AlphaAdapter extends SpinnerArrayAdapter<Opacity> {
        private AlphaAdapter(Context context) {
            super(context, Opacity.values());
        }

        @Override
        public String formatItem(int position, Opacity value) {
            // Percent labels come straight from value(); for example a constant whose value() is
            // 30 shows as "30%", while OPAQUE uses a localized label.
            if(Opacity.TRANSPARENT.equals(value)) {
                return value.value() + "%";
            } else if(Opacity.OPAQUE.equals(value)) {
                return getContext().getString(R.string.not_transparent);
            } else {
                return value.value() + "%";
            }
        }
    }

    /**
     * カラーセットのアダプター
     */
    private class ColorAdapter extends SpinnerArrayAdapter<ColorSetSource> {
        private ColorAdapter(Context context) {
            super(context);
            // The sentinel goes in first, so position 0 means "none specified" and is where
            // selectColor falls back; all known colour sets follow.
            add(ColorSetSource.createPresetSource(EMPTY_COLOR_KEY, null, null, null, null, false, false));
            addAll(ColorSetManager.getInstance().getColorsets());
        }

        @Override
        public String formatItem(int position, ColorSetSource value) {
            // The sentinel is labelled "none specified"; every other entry gets its localized name
            // from ColorSetManager.
            if(value != null && EMPTY_COLOR_KEY.equals(value.id)) {
                return getContext().getString(R.string.none_specified);
            }
            return ColorSetManager.getInstance().getLocalizedName(value);
        }
    }

    /**
     * フォントセットのアダプター
     */
    private class FontAdapter extends SpinnerArrayAdapter<FontSpec> {
        private FontAdapter(Context context) {
            super(context);
            // The sentinel goes in first, so position 0 means "none specified" and is where
            // selectFont falls back; all known fonts follow.
            add(FontSpec.createPreset(EMPTY_FONT_KEY, null, null, null, null, false, false, null, null, null, null, null));
            addAll(FontManager.getInstance().getFonts());
        }

        @Override
        public String formatItem(int position, FontSpec value) {
            // The sentinel is labelled "none specified"; every other entry gets its display name
            // from FontManager.
            if(value != null && EMPTY_FONT_KEY.equals(value.key)) {
                return getContext().getString(R.string.none_specified);
            }
            return FontManager.getInstance().getDisplayName(value);
        }
    }
}
