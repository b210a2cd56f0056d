/*
 * Renders a row for an EventData item. createView and initViews build a tagged holder with
 * baseline text sizes. bindView skips any other kind of item, lazily caches display settings, then
 * chooses what to show: a picture given by the event's colour name, or failing that a mark and
 * icon drawable, or neither. It computes the event colour with CellColorizer and, depending on the
 * colour type setting, shows a colour bar or box. A countdown is shown only for events with
 * recurrence. The header line joins the date label from buildDateLabel, the location and the
 * calendar name with spaces, in reverse order for Arabic locales.
 */
package com.quatefen.open.eventlist2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.ColorTarget;
import com.quatefen.open.define.LayoutSize;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.EventViewRenderer.EventDisplayOption;
import com.quatefen.sdk_ui.EventViewRenderer.ViewRendererCallback;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.drawing.EventIconDrawable;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.view.refill.eventlist.CellColorizer;
import com.quatefen.sdk_ui.widget.JColorButton;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * イベント項目をレンダリングするRenderer
 */
public class EventItemRenderer implements ViewRendererCallback {
    /**
     * ViewHolder
     */
    protected class EventItemHolder {
        /** 背景 */
        ImageView rowImage;
        /** カウントダウン */
        TextView countdown;
        /** カウントダウン文字サイズ */
        float countdownTextSize;
        /** タイトル */
        TextView title;
        /** タイトル文字サイズ */
        float titleTextSize;
        /** ヘッダボックス */
        View topLine;
        /** ヘッダテキスト */
        TextView topLineText;
        /** ヘッダテキスト文字サイズ */
        float topLineTextSize;
        /** アイコン */
        public ImageView icon;
        /** 写真 */
        public UniversalImageView image;
        /** カラーバー */
        View colorBar;
        /** カラーボックス */
        JColorButton colorBox;
    }

    /** スケール */
    private Float scale = null;

    /** 文字サイズ */
    private Integer textSize = null;

    /** 最小高さ */
    private Integer minHeight = null;

    /** 色種別 */
    private Integer colorType = null;

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_list_item, parent, false);
        EventItemHolder holder = createHolder();
        initViews(v, holder);
        v.setTag(R.id.vtag_view_holder, holder);
        return v;
    }

    /**
     * ViewHolderの生成
     *
     * @return ViewHolder
     */
    protected EventItemHolder createHolder() {
        return new EventItemHolder();
    }

    /**
     * ViewHolder初期化
     *
     * @param v ビュー
     * @param holder ViewHolder
     */
    protected void initViews(View v, EventItemHolder holder) {
        holder.rowImage = (ImageView) v.findViewById(R.id.height);
        holder.countdown = (TextView) v.findViewById(R.id.countdown);
        holder.title = (TextView) v.findViewById(com.salesforce.androidsdk.R.id.title);
        holder.topLineText = (TextView) v.findViewById(R.id.topLineText);
        holder.topLine = v.findViewById(R.id.topLine);
        holder.icon = (ImageView) v.findViewById(com.salesforce.androidsdk.R.id.icon);
        holder.image = (UniversalImageView) v.findViewById(R.id.image);
        holder.colorBar = v.findViewById(R.id.color_bar);
        holder.colorBox = (JColorButton) v.findViewById(R.id.color_box);
        // These baseline sizes are what setScaledTextSize multiplies on every bind, so reused rows
        // do not compound the scale.
        holder.countdownTextSize = holder.countdown.getTextSize();
        holder.topLineTextSize = holder.topLineText.getTextSize();
        holder.titleTextSize = holder.title.getTextSize();
    }

    /**
     * スケールに応じたTextSizeの動的設定
     *
     * @param target テキストフィールド
     * @param size 予め保持したオプションなしのtextSize
     * @param scale 倍率
     */
    private void setScaledTextSize(TextView target, float size, float scale) {
        if(scale != 0) {
            // The size is truncated to whole pixels: for example, 14 px × 1.1 = 15.4 becomes 15
            // px. A zero scale leaves the size unchanged.
            target.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (size * scale));
        }
    }

    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle params, BaseEntity item, View v, CalendarColorSet colorSet, LongLongPair focusRange) {
        if(!(item instanceof EventData)) {
            // Other entity types return early, so a reused row keeps the content from its previous
            // bind.
            return;
        }
        final EventData event = (EventData)item;
        if(focusRange != null && focusRange.first > focusRange.second) {
            throw new IllegalArgumentException("Invalid focus time range.");
        }

        // The row must come from createView, because the holder is read back from this tag.
        EventItemHolder holder = (EventItemHolder)v.getTag(R.id.vtag_view_holder);

        // 文字サイズ調整
        if(textSize == null) {
            // textSize is read first because scale and minHeight are derived from it. The cached
            // values persist until recycle().
            textSize = LayoutSize.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_text_size")).value();
        }
        if(this.scale == null) {
            this.scale = LayoutSize.valueOfSelf(textSize).getScale();
        }
        if(this.minHeight == null) {
            this.minHeight = LayoutSize.valueOfSelf(textSize).getMinHeight(new DimensionConverter(context));
        }
        if(this.colorType == null) {
            colorType = ColorTarget.valueOfSelf(GeneralSettings.getInstance().getInt("display_setting_event_color_type", 0)).value();
        }
        if(this.scale != null) {
            final float scale = this.scale;
            setScaledTextSize(holder.countdown, holder.countdownTextSize, scale);
            setScaledTextSize(holder.title, holder.titleTextSize, scale);
            setScaledTextSize(holder.topLineText, holder.topLineTextSize, scale);
        }
        if(this.minHeight != null) {
            holder.rowImage.setMinimumHeight(this.minHeight);
        }

        boolean hasPicture;
        // The CalendarTime in the default zone and the current time are used only for the
        // countdown text.
        String timezone = CalendarTime.getDefaultZoneId();
        String dateLabel = buildDateLabel(context, params, event);
        long now = System.currentTimeMillis();
        CalendarTime time = new CalendarTime(timezone);
        // appearance may be null; both the picture branch and the mark branch require it to be
        // non-null.
        EventAppearanceCache.EventAppearance appearance = EventAppearanceCache.getAppearance(event);
        ImageView mark;

        UniversalImageView image = holder.image;
        // 画像表示対応
        if (EventAppearanceCache.hasColorName(event) && appearance != null) {
            // 画像利用
            hasPicture = true;
            // カラー名に画像指定がある場合は画像を表示
            image.setVisibility(View.VISIBLE);
            String colorName = appearance.colorName;
            // The colour name is used directly as the image URI.
            image.setImageURI(Uri.parse(colorName));
        } else {
            // 通常Box利用
            hasPicture = false;
            image.setVisibility(View.GONE);
            // clearImage keeps a reused row from still holding the previous event's picture.
            image.clearImage();
        }
        mark = holder.icon;
        // マーク対応
        if(EventAppearanceCache.hasIconOrMark(event) && appearance != null && hasPicture == false) {
            // マーク利用
            hasPicture = true;
            // マークアイコン
            final EventMark eventMark = appearance.mark;
            final EventIcon eventIcon = appearance.icon;
            // These tags record which mark and icon this view currently expects. The render
            // callback compares against them so that a late result for a previous event is
            // ignored.
            mark.setTag(R.id.vtag_mark, eventMark);
            mark.setTag(R.id.vtag_icon, eventIcon);
            // A weak reference keeps the drawable's callback from holding the row view alive.
            final WeakReference<ImageView> weakView = new WeakReference<ImageView>(mark);
            mark.setBackgroundDrawable(DrawableFactory.createBottomMarkDrawable(context, null, null, eventMark, eventIcon, new EventIconDrawable.RenderCallback() {
                @Override
                public void onMarkRendered(EventMark mark, boolean pending) {
                    // Pending notifications are ignored; only a finished render is compared with
                    // the view's current mark.
                    if (pending) {
                        return;
                    }
                    ImageView view = weakView.get();
                    if (view == null) {
                        return;
                    }
                    // The view is hidden only when the rendered mark still matches the one tagged
                    // on the view.
                    if (ValueUtils.equalsNullable(mark, view.getTag(R.id.vtag_mark))) {
                        hideView();
                    }
                }

                @Override
                public void onIconRendered(EventIcon icon, boolean pending) {
                    if (pending) {
                        return;
                    }
                    ImageView view = weakView.get();
                    if (view == null) {
                        return;
                    }
                    if (ValueUtils.equalsNullable(icon, view.getTag(R.id.vtag_icon))) {
                        hideView();
                    }
                }

                private void hideView() {
                    ImageView view = weakView.get();
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }));
            // The mark is made visible here but can be hidden later by the render callback.
            mark.setVisibility(View.VISIBLE);
        } else {
            // アイコン非利用
            mark.setBackgroundDrawable(null);
            mark.setVisibility(View.GONE);
        }

        // When a picture or mark is shown, the empty-title fallback is "". Otherwise it is the
        // EMPTY_TITLE option from params, so params must be non-null.
        CharSequence title = EventAppearanceCache.getDisplayTitle(event, hasPicture==true ? "" : params.getString(EventDisplayOption.EMPTY_TITLE.name()));

        boolean hasRecurrence = EventAppearanceCache.hasRecurrence(event);
        CellColorizer colorizer = new CellColorizer(ThemeManager.getInstance().getThemeSource());
        int eventColor = colorizer.colorOfEvent(event, false);
        String secondaryText = event.location;

        // colorType is an Integer, so equals compares by value. The bar or box is used only for
        // events that are not tasks, and only when the setting selects that style.
        if (EventAppearanceCache.isTask(event) == false && colorType.equals(ColorTarget.COLOR_BAR.value())) {
            holder.colorBar.setBackgroundColor(eventColor);
            holder.colorBar.setVisibility(View.VISIBLE);
            holder.colorBox.setVisibility(View.GONE);
            // 色チェンジ対応
            if(TextUtils.isEmpty(event.decoColorArgb) && TextUtils.isEmpty(event.decoColorId) && !Boolean.TRUE.equals(event.important) && !Boolean.TRUE.equals(event.complete) && EventAppearanceCache.hasWeatherFlag(event) == false) {
                eventColor = ThemeColors.blend(eventColor, colorSet.title_color, 7, 3);
            }
        } else if (EventAppearanceCache.isTask(event)  == false && colorType.equals(ColorTarget.COLOR_BOX.value())) {
            holder.colorBox.setColor(eventColor, 6);
            holder.colorBar.setVisibility(View.GONE);
            holder.colorBox.setVisibility(View.VISIBLE);
            // 色チェンジ対応
            if(TextUtils.isEmpty(event.decoColorArgb) && TextUtils.isEmpty(event.decoColorId) && !Boolean.TRUE.equals(event.important) && !Boolean.TRUE.equals(event.complete) && EventAppearanceCache.hasWeatherFlag(event) == false) {
                eventColor = ThemeColors.blend(eventColor, colorSet.title_color, 7, 3);
            }
        } else{
            // Tasks, and colour types other than bar or box, show no colour indicator.
            holder.colorBar.setVisibility(View.GONE);
            holder.colorBox.setVisibility(View.GONE);
        }

        if(hasRecurrence) {
            ThemeManager themeManager = ThemeManager.getInstance();
            CalendarColorSet colorSet2 = themeManager.getColorSet();
            // The countdown colour comes from the current theme manager's colour set looked up by
            // counterColorId, not from the colorSet argument.
            CharSequence countdown = QuatefenDateUtils.buildCountdownText(context, 30f, event.begin, event.expandBeginDay, event.beginMinute, event.end, event.expandEndDay, event.endMinute, event.counterDownSinceAgo, colorSet2.getColorByName(event.counterColorId), now, time);
            // An empty countdown hides the field, so it takes no space in the row.
            if(TextUtils.isEmpty(countdown)) {
                holder.countdown.setVisibility(View.GONE);
            } else {
                holder.countdown.setText(countdown);
                holder.countdown.setTextColor(eventColor);
                holder.countdown.setVisibility(View.VISIBLE);
            }
        } else {
            holder.countdown.setVisibility(View.GONE);
        }

        // When the title is empty, the text colour is left as the previous bind set it.
        if(TextUtils.isEmpty(title)) {
            holder.title.setText("");
        } else {
            holder.title.setText(title);
            holder.title.setTextColor(eventColor);
        }

        // カレンダー名情報
        ViewCalendar calendar = ViewCalendar.find(context,
                "google".equals(event.packageName) ? CalendarType.GOOGLE_CALENDARS.value() : event.calendarType,
                event.calendarId);
        CharSequence calendarName = "";
        if(calendar != null) {
            // The calendar's display name is passed only when showCalendarName is true. The last
            // argument flags diary entries. An unknown calendar leaves the name empty.
            calendarName = EventAppearanceCache.getDisplaySubtitle(event, (event.showCalendarName==true ? calendar.getDisplayName(context, false) : ""), EntryKind.DIARY.equals(EntryKind.valueOfSelf(event.kind)));
        }

        // With none of the three parts present, the header box is hidden.
        if(TextUtils.isEmpty(dateLabel) && TextUtils.isEmpty(secondaryText) && TextUtils.isEmpty(calendarName)) {
            holder.topLine.setVisibility(View.GONE);
        } else {
            // Slots are fixed: 0 is the date label, 1 the location, 2 the calendar name; an empty
            // part becomes null.
            Spannable[] extraText = new Spannable[]{
                    !TextUtils.isEmpty(dateLabel)        ? Spannable.Factory.getInstance().newSpannable(dateLabel)  : null,
                    !TextUtils.isEmpty(secondaryText)   ? Spannable.Factory.getInstance().newSpannable(secondaryText) : null,
                    !TextUtils.isEmpty(calendarName)    ? Spannable.Factory.getInstance().newSpannable(calendarName)   : null
            };

            int c;
            c = 0;
            if(!TextUtils.isEmpty(extraText[0])) {
                // Date and location use alpha 0xB4 (180 of 255). The calendar name below is
                // fainter, at 0x70 (112 of 255), and is shrunk to 0.8 of the text size.
                extraText[0].setSpan(new ForegroundColorSpan(ThemeColors.withAlpha(eventColor, 0xB4)), 0, extraText[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                c++;
            }
            if(!TextUtils.isEmpty(extraText[1])) {
                extraText[1].setSpan(new ForegroundColorSpan(ThemeColors.withAlpha(eventColor, 0xB4)), 0, extraText[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                c++;
            }
            if(!TextUtils.isEmpty(extraText[2])) {
                extraText[2].setSpan(new ForegroundColorSpan(ThemeColors.withAlpha(eventColor, 0x70)), 0, extraText[2].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                extraText[2].setSpan(new RelativeSizeSpan(0.8f), 0, extraText[2].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                c++;
            }
            // 項目の間に区切りの空白を挟む
            CharSequence[] values = new CharSequence[c + (c - 1)];
            c = 0;
            boolean isArabic = LocaleHelper.isArabic(context);
            for (CharSequence value : extraText) {
                if (value != null  &&  value.length() > 0) {
                    if (c > 0) {
                        // For Arabic the array is filled from the end. With three parts and five
                        // slots, the date goes to index 4, a space to 3, the location to 2, a
                        // space to 1 and the calendar name to 0, so the order is reversed.
                        values[isArabic ? values.length - 1 - c : c] = " ";
                        c++;
                    }
                    values[isArabic ? values.length - 1 - c : c] = value;
                    c++;
                }
            }
            CharSequence lines = TextUtils.concat(values);
            // BufferType.SPANNABLE keeps the colour and size spans set above.
            holder.topLineText.setText(lines, TextView.BufferType.SPANNABLE);
            holder.topLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void recycle() {
        // Clearing the cache makes the next bind read the settings again.
        this.scale = null;
        this.textSize = null;
        this.minHeight = null;
        this.colorType = null;
    }

    /**
     * イベントの日付を表すラベルを {@link EventData イベント}と {@link Bundle イベント表示オプション}をもとに生成する。
     *
     * @param context コンテキスト
     * @param params イベント表示オプション
     * @param event イベント
     * @return イベントを日付を表すラベル
     */
    protected String buildDateLabel(Context context, Bundle params, EventData event) {
        boolean hasDtstart = event.begin != null;
        boolean hasDtend = event.end != null;

        // A missing TARGET_DAY gives -1, which means no target day: null is passed on and the
        // current time becomes the reference instant.
        Integer targetDay = params.getInt(EventDisplayOption.TARGET_DAY.name(), -1);
        boolean withDate = params.getBoolean(EventDisplayOption.WITH_DATE.name());
        boolean withMonth = params.getBoolean(EventDisplayOption.WITH_MONTH.name());

        // 時刻表記を日付のみにするかどうかを判定
        boolean onlyDate = (!hasDtstart || !hasDtend || event.expandBeginDay.intValue() == event.expandEndDay.intValue())
                ? !withDate
                : false;

        // The final argument is the reference instant: either now, or the start of the target
        // Julian day in milliseconds.
        return QuatefenDateUtils.formatEventTimeRange(context,
                event.expandBeginDay, event.beginMinute, event.beginTimezone, event.expandEndDay, event.endMinute, event.endTimezone,
                params.getString(EventDisplayOption.MONTH_CHAR.name()),
                params.getString(EventDisplayOption.DAY_CHAR.name()),
                event.kind, (targetDay < 0 ? null : targetDay),
                onlyDate, withMonth,
                (targetDay < 0 ? System.currentTimeMillis() : QuatefenDateUtils.getTimeFromJulianDay(targetDay).toMillis(false)));
    }
}
