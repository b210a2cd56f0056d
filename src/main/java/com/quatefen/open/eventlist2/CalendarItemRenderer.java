/*
 * Renders a row for an EventLink item. createView inflates the layout, fills a holder with its
 * child views and their unscaled text sizes, and tags the row with that holder. bindView reads the
 * holder back and lazily caches text scale, minimum height and colour type from the general
 * settings in fields that recycle clears. It then sets the status marker, the header line, an
 * HH:mm time and the title. The icon bitmap is fetched from IconCache on a background thread and
 * applied through a main-looper Handler, with the icon's tag holding the URL so that a result for
 * a row rebound since then is dropped.
 */
package com.quatefen.open.eventlist2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.EventViewRenderer.ViewRendererCallback;
import com.quatefen.sdk_ui.IconCache;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JColorButton;
import com.pasonatquila.pasonamypage.R;

import java.util.Locale;

/**
 * イベントリンク項目をレンダリングするRenderer
 */
public class CalendarItemRenderer implements ViewRendererCallback {
    /**
     * ViewHolder
     */
    protected class CalendarItemHolder {
        /** 背景 */
        ImageView rowImage;
        /** 写真 */
        public UniversalImageView image;
        /** 日付 */
        TextView dateText;
        /** 日付文字サイズ */
        float dateTextSize;
        /** タイトル */
        TextView title;
        /** ステータス */
        public TextView[] statusViews;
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
        View v = inflater.inflate(R.layout.item_list_pasona_event_calendar, parent, false);
        CalendarItemHolder holder = createHolder();
        initViews(v, holder);
        v.setTag(R.id.vtag_view_holder, holder);
        return v;
    }

    /**
     * ViewHolderの生成
     *
     * @return ViewHolder
     */
    protected CalendarItemHolder createHolder() {
        return new CalendarItemHolder();
    }

    /**
     * ViewHolder初期化
     *
     * @param v ビュー
     * @param holder ViewHolder
     */
    protected void initViews(View v, CalendarItemHolder holder) {
        holder.rowImage = (ImageView) v.findViewById(R.id.height);
        holder.title = (TextView) v.findViewById(com.salesforce.androidsdk.R.id.title);
        holder.dateText = (TextView) v.findViewById(R.id.dateText);
        holder.topLineText = (TextView) v.findViewById(R.id.topLineText);
        holder.topLine = v.findViewById(R.id.topLine);
        holder.icon = (ImageView) v.findViewById(com.salesforce.androidsdk.R.id.icon);
        // There are five status slots; bindView shows only the one whose index equals getStatus(),
        // so a status outside 0..4 hides them all.
        holder.statusViews = new TextView[5];
        holder.statusViews[0] = (TextView) v.findViewById(R.id.status_0);
        holder.statusViews[1] = (TextView) v.findViewById(R.id.status_1);
        holder.statusViews[2] = (TextView) v.findViewById(R.id.status_2);
        holder.statusViews[3] = (TextView) v.findViewById(R.id.status_3);
        holder.statusViews[4] = (TextView) v.findViewById(R.id.status_4);
        holder.image = (UniversalImageView) v.findViewById(R.id.image);
        holder.colorBar = v.findViewById(R.id.color_bar);
        holder.colorBox = (JColorButton) v.findViewById(R.id.color_box);
        // These are baseline sizes from the layout. bindView scales from them on every bind, so
        // repeated binds of a reused row do not compound the scale.
        holder.topLineTextSize = holder.topLineText.getTextSize();
        holder.titleTextSize = holder.title.getTextSize();
        holder.dateTextSize = holder.dateText.getTextSize();
    }

    /**
     * 画像表示を行う
     * @param image
     * @param bitmap
     */
    private void showImage(ImageView image, Bitmap bitmap){
        image.setImageBitmap(bitmap);
        image.setVisibility(View.VISIBLE);
    }

    /**
     * 画像非表示を行う
     * @param image
     */
    private void hideImage(ImageView image){
        image.setVisibility(View.GONE);
    }

    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle params, BaseEntity item, View v, CalendarColorSet colorSet, LongLongPair focusRange) {
        // The cast is unchecked, so binding any item that is not an EventLink throws
        // ClassCastException.
        final EventLink eventLink = (EventLink)item;
        if(focusRange != null && focusRange.first > focusRange.second) {
            throw new IllegalArgumentException("Invalid focus time range.");
        }

        // This assumes the row came from createView; a row without the holder tag fails on the
        // first holder field access.
        CalendarItemHolder holder = (CalendarItemHolder)v.getTag(R.id.vtag_view_holder);

        // 文字サイズ調整
        if(textSize == null) {
            // textSize is resolved first because scale and minHeight are both derived from it. All
            // four values stay cached until recycle().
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
        // These null checks cover getScale or getMinHeight having produced null; in that case the
        // sizes from the previous bind are kept.
        if(this.scale != null) {
            final float scale = this.scale;
            setScaledTextSize(holder.topLineText, holder.topLineTextSize, scale);
            setScaledTextSize(holder.title, holder.titleTextSize, scale);
            setScaledTextSize(holder.dateText, holder.dateTextSize, scale);
        }
        if(this.minHeight != null) {
            holder.rowImage.setMinimumHeight(this.minHeight);
        }

        UniversalImageView image = holder.image;
        // Rows are reused, so the photo view is hidden and cleared on every bind.
        image.setVisibility(View.GONE);
        image.clearImage();

        ImageView icon = holder.icon;

        //画像をurlから読み込む
        final String url = eventLink.getIconUrl();
        // Posting through a main-looper Handler makes the icon updates from the loader thread run
        // on the UI thread.
        final Handler handler = new Handler(context.getMainLooper());
        // The tag is set before the thread starts, and is set even when the URL is null. This lets
        // a still-running load for the row's previous item detect that the row has moved on.
        icon.setTag(url);
        if(url != null){
            // Clearing the drawable keeps the previous item's icon from showing while the new
            // bitmap loads.
            icon.setImageDrawable(null);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // This cache lookup runs off the main thread; a null result hides the icon.
                    final Bitmap bitmap = IconCache.getBitmap(url);
                    if(bitmap == null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the row was rebound to another URL (or to none) in the
                                // meantime, this stale result is discarded.
                                if(!url.equals(icon.getTag())) {
                                    return;
                                }
                                hideImage(icon);
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!url.equals(icon.getTag())) {
                                    return;
                                }
                                // showImage also makes the icon visible, undoing the hide from an
                                // earlier bind.
                                showImage(icon, bitmap);
                            }
                        });
                    }
                }
            });
            thread.start();

        }else{
            icon.setVisibility(View.GONE);
        }

        //ステータス表示
        for(int i = 0;i < holder.statusViews.length;i++){
            // For example, with getStatus() == 2 only status_2 is visible and the other four are
            // GONE.
            holder.statusViews[i].setVisibility(
                    (i == eventLink.getStatus() ? View.VISIBLE : View.GONE)
            );
        }

        //トップライン表示
        String topline = eventLink.getTopLine();

        //タイトル表示
        String title = eventLink.getTitle();

        //日付(時刻のみ表示する)
        String dateText = null;
        // A time is shown only when getTime() is non-zero, getType() is -2 or -3, and hasTime() is
        // true; otherwise dateText stays null and the date field is emptied below.
        if(eventLink.getTime() != 0
                && (eventLink.getType() == -2 || eventLink.getType() == -3)
                && eventLink.hasTime()) {
            // The 24-hour pattern renders 9:05 pm as "21:05" in the default locale.
            dateText = QuatefenDateUtils.formatMillisWithPattern("HH:mm", eventLink.getTime(), Locale.getDefault());
        }

        //カラーバー・カラーボックスは非表示
        holder.colorBar.setVisibility(View.GONE);
        // Both colour indicators stay hidden for this item type, whatever the colour type setting
        // is.
        holder.colorBox.setVisibility(View.GONE);

        //topline
        holder.topLine.setVisibility(View.GONE);
        // The header box is hidden above and shown again here or below, so it appears when either
        // the header text or the time is non-empty.
        if(TextUtils.isEmpty(topline)) {
            holder.topLineText.setText("");
        } else {
            holder.topLineText.setText(topline);
            holder.topLine.setVisibility(View.VISIBLE);
        }

        //日付
        if(TextUtils.isEmpty(dateText)) {
            holder.dateText.setText("");
        } else {
            holder.dateText.setText(dateText);
            // The time alone is enough to show the header box, even when the header text is empty.
            holder.topLine.setVisibility(View.VISIBLE);
        }

        //title
        if(TextUtils.isEmpty(title)) {
            holder.title.setText("");
        } else {
            // The title colour is not set here, so it keeps whatever the layout or an earlier bind
            // gave it.
            holder.title.setText(title);
        }
    }

    @Override
    public void recycle() {
        // Clearing the cache makes the next bind read the settings again, so changes to text size
        // or colour type take effect.
        this.scale = null;
        this.textSize = null;
        this.minHeight = null;
        this.colorType = null;
    }

    /**
     * スケールに応じたTextSizeの動的設定
     *
     * @param target テキストフィールド
     * @param size 予め保持したオプションなしのtextSize
     * @param scale 倍率
     */
    private void setScaledTextSize(TextView target, float size, float scale) {
        // A zero scale leaves the current size as it is. Otherwise, for example, a 30 px baseline
        // at scale 1.25 becomes 37.5, which is truncated to 37 px.
        if(scale != 0) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (size * scale));
        }
    }
}
