/*
 * Builds and binds a list row for a Pasona event. createView inflates the layout, creates a holder
 * through an overridable factory, caches its child views and their base text sizes, and tags the
 * view with the holder. bindView then scales text and row height from the text-size setting, hides
 * the image, icon, color bar, color box and countdown, and fills the type label and display title
 * in a color taken from stored calendar preferences. The size-related settings are read once and
 * cached in fields until recycle clears them, so a settings change shows only after the next
 * recycle.
 */
package com.quatefen.open.eventlist2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatefen.open.define.ColorTarget;
import com.quatefen.open.define.LayoutSize;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_ui.EventViewRenderer;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JColorButton;
import com.pasonatquila.pasonamypage.R;

/**
 * 予定アイテムの描画用アダプターです。
 */
public class EventItemBinder implements EventViewRenderer.ViewRendererCallback {

    /**
     * {@inheritDoc}
     */
    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_list_item, parent, false);
        ItemViewHolder holder = createViewHolder();
        bindViews(v, holder);
        // bindView reads the holder back from this tag, so it must be set before the view is
        // handed out.
        v.setTag(R.id.vtag_view_holder, holder);
        return v;
    }

    /**
     * サブクラスでViewHolderの生成処理を差し替えます。
     * @return ViewHolder
     */
    protected ItemViewHolder createViewHolder() {
        return new ItemViewHolder();
    }

    /**
     * サブクラスでのView取得処理を差し替えます。
     * @param v View
     * @param holder ViewHolder
     */
    protected void bindViews(View v, ItemViewHolder holder) {
        holder.heightView = (ImageView) v.findViewById(R.id.height);
        holder.countdownText = (TextView) v.findViewById(R.id.countdown);
        holder.titleText = (TextView) v.findViewById(com.salesforce.androidsdk.R.id.title);
        holder.topLineText = (TextView) v.findViewById(R.id.topLineText);
        holder.topLine = v.findViewById(R.id.topLine);
        holder.icon = (ImageView) v.findViewById(com.salesforce.androidsdk.R.id.icon);
        holder.image = (UniversalImageView) v.findViewById(R.id.image);
        holder.colorBar = v.findViewById(R.id.color_bar);
        holder.colorBox = (JColorButton) v.findViewById(R.id.color_box);
        // Base text sizes are recorded once, in pixels, from the inflated layout, so repeated
        // binds scale from these originals instead of compounding on an already scaled size.
        holder.countdownTextSize = holder.countdownText.getTextSize();
        holder.topLineTextSize = holder.topLineText.getTextSize();
        holder.titleTextSize = holder.titleText.getTextSize();
    }

    /**
     * Filled lazily by bindView from general settings and cleared by recycle; null means not read
     * yet.
     */
    private Float scale = null;
    private Integer textSize = null;
    private Integer minHeight = null;
    private Integer colorType = null;


    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle extra, BaseEntity entity, View view, CalendarColorSet colorSet, LongLongPair target) {
        // The entity is cast without a type check, so only PasonaEvent entities may reach this
        // renderer; a focus range whose start is after its end is rejected.
        QuatefenContract.PasonaEvent event = (QuatefenContract.PasonaEvent)entity;
        if(target != null && target.first > target.second) {
            throw new IllegalArgumentException("Invalid focus time range.");
        }
        ItemViewHolder holder = (ItemViewHolder) view.getTag(R.id.vtag_view_holder);
        // textSize must be resolved first, since scale and minHeight are both derived from its
        // LayoutSize.
        if (textSize == null) {
            textSize = LayoutSize.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_text_size")).value();
        }
        if (scale == null) {
            scale = LayoutSize.valueOfSelf(textSize).getScale();
        }
        if (minHeight == null) {
            minHeight = LayoutSize.valueOfSelf(textSize).getMinHeight(new DimensionConverter(context));
        }
        if (colorType == null) {
            colorType = ColorTarget.valueOfSelf(GeneralSettings.getInstance().getInt("display_setting_event_color_type", 0)).value();
        }

        // Example: a title with base size 40 px and scale 1.25 becomes 50 px; fractional results
        // are truncated to whole pixels.
        if (scale != null) {
            float s = scale;
            applyTextScale(holder.countdownText, holder.countdownTextSize, s);
            applyTextScale(holder.titleText, holder.titleTextSize, s);
            applyTextScale(holder.topLineText, holder.topLineTextSize, s);
        }
        if (minHeight != null) {
            holder.heightView.setMinimumHeight(minHeight);
        }

        UniversalImageView image = holder.image;
        // Image and icon are reset on every bind because the view may be recycled from a row that
        // showed them.
        image.setVisibility(View.GONE);
        image.clearImage();
        ImageView icon = holder.icon;
        icon.setBackgroundDrawable(null);
        icon.setVisibility(View.GONE);

        String topLineText= PasonaEventUtils.getEventTypeLabel(context, event);
        String title = PasonaEventUtils.getEventDisplayText(context, event);

        holder.colorBar.setVisibility(View.GONE);
        holder.colorBox.setVisibility(View.GONE);
        holder.countdownText.setVisibility(View.GONE);

        ThemeColors values = new ThemeColors();
        SharedPreferences calendarSetPrefs = context.getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
        // The text color comes from the palette index stored under PASONA_COLOR in a private
        // preferences file, index 0 when none is stored.
        Integer textColor = values.getPaletteColor(calendarSetPrefs.getInt("PASONA_COLOR", 0));

        // An empty label clears the text and hides its line; otherwise the text and its color are
        // set and the line is shown.
        if(TextUtils.isEmpty(topLineText)) {
            holder.topLineText.setText("");
            holder.topLine.setVisibility(View.GONE);
        }else{
            holder.topLineText.setText(topLineText);
            holder.topLineText.setTextColor(textColor);
            holder.topLine.setVisibility(View.VISIBLE);
        }

        // An empty title clears the text but leaves whatever color the view already had.
        if (TextUtils.isEmpty(title)) {
            holder.titleText.setText("");
        } else {
            holder.titleText.setText(title);
            holder.titleText.setTextColor(textColor);
        }
    }

    @Override
    public void recycle() {
        // Dropping the cached values makes the next bindView read the settings again.
        scale = null;
        textSize = null;
        minHeight = null;
        colorType = null;
    }

    /**
     * TextViewの表示スケールを変更します。
     * @param textView TextView
     * @param baseSize 基準サイズ
     * @param scale 変更スケール
     */
    private void applyTextScale(TextView textView, float baseSize, float scale) {
        // A zero scale is skipped, so text is never set to size zero.
        if(scale != 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(baseSize*scale));
        }
    }

    /**
     * 予定アイテムViewHolder
     */
    protected class ItemViewHolder {
        ImageView heightView;
        TextView countdownText;
        TextView titleText;
        TextView topLineText;
        View topLine;
        public ImageView icon;
        public UniversalImageView image;
        View colorBar;
        JColorButton colorBox;

        float countdownTextSize;
        float topLineTextSize;
        float titleTextSize;

    }

}
