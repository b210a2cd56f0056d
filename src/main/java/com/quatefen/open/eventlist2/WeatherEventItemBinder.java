/*
 * Builds and binds the weather row for an event. createView inflates the weather layout and tags
 * it with a holder for the spot, image and information views. bindView shows the event's location,
 * its decoration icon when a URL is present, and a line of the form "high / low precipitation"
 * with the high tinted red and the low blue. The forecast values come from EventAppearanceCache
 * for the same event, and a missing value is shown as "-" inside the temperature or probability
 * text. recycle keeps no state and does nothing.
 */
package com.quatefen.open.eventlist2;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_common.types.WeatherForecast;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.EventViewRenderer;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.pasonatquila.pasonamypage.R;

/**
 * 天候イベントの描画用アダプターです。
 */
public class WeatherEventItemBinder implements EventViewRenderer.ViewRendererCallback {

    private static final String logTag = "h";

    /**
     * {@inheritDoc}
     */
    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_list_weather, parent, false);
        WeatherViewHolder holder = createViewHolder();
        bindViews(v, holder);
        // bindView reads the holder from this tag and returns early when none is present.
        v.setTag(R.id.vtag_view_holder, holder);
        return v;
    }

    /**
     * サブクラスでViewHolderの生成処理を差し替えます。
     * @return ViewHolder
     */
    protected WeatherViewHolder createViewHolder() {
        return new WeatherViewHolder();
    }

    /**
     * サブクラスでのView取得処理を差し替えます。
     * @param v View
     * @param holder ViewHolder
     */
    protected void bindViews(View v, WeatherViewHolder holder) {
        holder.spotText = (TextView) v.findViewById(R.id.spot);
        holder.image = (UniversalImageView) v.findViewById(R.id.image);
        holder.informationText = (TextView) v.findViewById(R.id.information);
    }

    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle extra, BaseEntity entity, View view, CalendarColorSet colorSet, LongLongPair target) {
        if (entity instanceof EventData) {
            EventData event = (EventData)entity;
            // A focus range whose start is after its end is rejected before anything is drawn.
            if(target != null && target.first > target.second) {
                throw new IllegalArgumentException("Invalid focus time range.");
            }

            // ViewHolderを取得
            WeatherViewHolder holder = (WeatherViewHolder) view.getTag(R.id.vtag_view_holder);

            EventAppearanceCache.getAppearance(event);
            WeatherForecast ws = EventAppearanceCache.getWeatherSettings(event);

            // A view without a holder is left unchanged.
            if(holder == null) {
                return;
            } else {
                if (holder.spotText != null) {
                    holder.spotText.setText(TextUtils.isEmpty(event.location) ? "" : event.location);
                }
                // The image is cleared and hidden when there is no URL, because the view may be
                // recycled from a row that showed an icon.
                if(!TextUtils.isEmpty(event.decoIconUrl)) {
                    holder.image.setImageURI(Uri.parse(event.decoIconUrl));
                    holder.image.setVisibility(View.VISIBLE);
                } else {
                    holder.image.clearImage();
                    holder.image.setVisibility(View.GONE);
                }
                // A missing high or low becomes the temperature string filled with "-"; the
                // precipitation value is formatted into the probability string, or "-" when null.
                Spannable high = Spannable.Factory.getInstance().newSpannable(TextUtils.isEmpty(ws.high) ? context.getString(R.string.temperature, "-") : ws.high);
                Spannable low = Spannable.Factory.getInstance().newSpannable(TextUtils.isEmpty(ws.low) ? context.getString(R.string.temperature, "-") : ws.low);
                Spannable precip = Spannable.Factory.getInstance().newSpannable(ws.precip == null ? context.getString(R.string.probability, "-") : context.getString(R.string.probability, String.valueOf(ws.precip)));
                // Each span covers the whole of its own text and does not expand at its edges, so
                // the colors stay off the separators added by concat.
                high.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 79)), 0, high.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                low.setSpan(new ForegroundColorSpan(Color.rgb(  0, 127, 255)), 0, low.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The precipitation part keeps the view's default text color.
                holder.informationText.setText(TextUtils.concat(high, " / ", low, " ", precip), TextView.BufferType.SPANNABLE);
            }
        }
    }

    @Override
    public void recycle() {
    }

    /**
     * 天候イベントViewHolder
     */
    protected class WeatherViewHolder {
        TextView spotText;
        UniversalImageView image;
        TextView informationText;
    }


}
