/*
 * Draws a day cell's event icons. It first builds an ordered list of labels: deduplicated day
 * cells, an optional diary icon, an optional photo thumbnail at the front, and at most one flagged
 * label moved to index 0. It then sizes the icons to fit the cell, limits how many are shown and
 * places each one by the layout mode. The thumbnail is drawn as a cropped Bitmap, and every other
 * label goes through an EventIconDrawable. The image listener and render callback given to the
 * constructor are shared by every icon this drawer draws.
 */
package com.quatefen.sdk_ui.view.refill.decor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_ui.drawing.EventIconDrawable;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.BitmapCache;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.view.refill.cell.DensityUtil;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.eventlist.EventLabel;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * イベントアイコン描画
 */
public class EventIconDrawer implements CellDrawer {

    /**
     * Set as the callback on every EventIconDrawable that drawDrawableIcon creates.
     */
    private final EventIconDrawable.RenderCallback iconStyle;
    /**
     * Passed as the listener to every EventIconDrawable and to the thumbnail bitmap load in
     * drawBitmapIcon.
     */
    private final ImageLoader.ImageListener imageCache;

    public EventIconDrawer(ImageLoader.ImageListener imageCache, EventIconDrawable.RenderCallback iconStyle) {
        this.imageCache = imageCache;
        this.iconStyle = iconStyle;
    }

    @Override
    public boolean draw(Context context, Canvas canvas, DayBucket day, CalendarLayout layout, RectF rect, int julianDay) {
        // Reports success only when at least one icon was counted as drawn.
        return drawAll(context, canvas, day, layout, rect, julianDay) > 0;
    }

    public int drawAll(Context context, Canvas canvas, DayBucket day, CalendarLayout layout, RectF rect, int julianDay) {
        return drawIcons(context, canvas, day, layout, rect, julianDay, false);
    }

    /**
     * Returns the number of labels handled by the draw loop. With excludeSelected set, labels
     * marked selected are dropped first.
     */
    public int drawIcons(Context context, Canvas canvas, DayBucket day, CalendarLayout layout, RectF rect, int julianDay, boolean excludeSelected) {

        // Minimum icon edge of 12dp, used below to decide when to cap the number of icons.
        final float iconSize = layout.metrics.dpToPx(12);
        final float cellWidth = layout.getCellWidth();
        final float cellHeight = layout.getCellHeight();

        // A null day gets a fresh empty list. Labels are added to and removed from this list
        // further down.
        List<EventLabel> labels = day == null ? new ArrayList<EventLabel>() : EventLabel.removeDuplicates(day.cells);
        // The diary icon is appended only in ICON style, so it comes after the day's own labels.
        if (layout.iconStyle.equals(com.quatefen.sdk_common.model.IconStyle.ICON)) {
            if (day!= null && day.hasDiary) {
                labels.add(new EventLabel(new EventIcon("diary", layout.diaryIconColor)));
            }
        }

        // The list has been built by this point, but DISAPPEAR still draws nothing and returns 0.
        if (layout.titlePosition.equals(com.quatefen.sdk_common.model.TitlePosition.DISAPPEAR)) {
            //イベントタイトルタイプが非表示の場合、イベントアイコンを表示しない
            return 0;
        }

        int imageCellSize = 0;
        // The thumbnail goes to the front, and imageCellSize records it so the draw loop takes the
        // bitmap path for its index (1 when a flagged label is put before it, else 0).
        if (layout.imageMode.equals(com.quatefen.sdk_common.model.ImageMode.THUMBNAIL) && day != null && !TextUtils.isEmpty(day.label)) {
            // イベントアイコン描画（写真）写真イコンをリスト先頭に挿入する
            EventIcon photoIcon = new EventIcon(day.label);
            labels.add(0, new EventLabel(photoIcon));
            imageCellSize += 1;
        }

        // 必ず先頭に追加するアイテム初期化
        EventLabel removedLabel = null;
        // Every flagged label is removed from the list, and only the one with the lowest order is
        // put back at the front. For flagged orders 3 and 1, the order-1 label goes to index 0 and
        // the order-3 label is not drawn. On a tie, the first one found is kept. The i-- after
        // each removal re-reads the element that shifted into that slot.
        int removedFlagLevel = Integer.MAX_VALUE;
        for (int i = 0; i < labels.size(); i++) {
            EventLabel icon = labels.get(i);
            if (icon.selected && excludeSelected) {
                // 選択日を免除
                labels.remove(i);
                i--;
            } else if (icon.flagged) {
                // 必ず先頭に追加するアイテム検索
                if (icon.order < removedFlagLevel) {
                    removedFlagLevel = icon.order;
                    removedLabel = icon;
                }

                // リストから必ず先頭に追加するアイテムを削除
                labels.remove(i);
                i--;
            }
        }
        if (removedLabel != null) {
            // 必ず先頭に追加するアイテム追加
            labels.add(0, removedLabel);
        }
        // Counted after exclusions and the flagged reordering, so a day with only excluded or
        // extra flagged labels returns 0 here.
        int iconCount = labels.size();

        // セルが無ければ抜ける
        if (iconCount <= 0) return 0;

        // アイコンサイズの算出
        float iconGap = layout.metrics.dpToPx(2);
        float iconWidth = cellWidth - iconGap;
        float iconHeight = cellHeight - iconGap;
        // Each icon gets the shorter usable side divided by the icon count, but the divisor is at
        // least 1.8 (2.2 in compact mode). For a usable area of 58 by 48 px with 3 icons, that
        // gives 48 / 3 = 16 px.
        float newIconSize = Math.min(iconWidth, iconHeight) / Math.max(1.8f, (float) iconCount);
        if (layout.compactCells) {
            newIconSize = Math.min(iconWidth, iconHeight) / Math.max(2.2f, (float) iconCount);
        }
        int maxIcons = iconCount;
        // If the size falls under the 12dp minimum, only the width is divided. Counts are tried
        // from max(2, iconCount) down to 1, and the first that reaches the minimum becomes
        // maxIcons. With a 24 px minimum, width 58 and 4 icons, 14.5 and 19.3 fail and 29 passes,
        // so 2 icons of 29 px are drawn. If no count passes, the size ends as the full width and
        // maxIcons keeps its value.
        if (newIconSize < iconSize) {
            // 最小サイズより小さい場合、横幅のみによるアイコンサイズ調整
            for (int i=Math.max(2, iconCount); i>0; i--) {
                newIconSize = iconWidth / (float) i;
                if (newIconSize < iconSize) continue;
                maxIcons = i;
                break;
            }
        }

        // CENTER shows item names and CENTER_ONE shows a single circled icon. Both center the
        // icons instead of right-aligning them.
        boolean hasName = layout.titlePosition.equals(com.quatefen.sdk_common.model.TitlePosition.CENTER);
        boolean hasBadge = layout.titlePosition.equals(com.quatefen.sdk_common.model.TitlePosition.CENTER_ONE);

        // 各アイコンの描画
        int drawCount = 0;
        // Accumulates each drawn width plus the gap. In the default layout it moves the next icon
        // left from the right edge, and in centered layouts it moves the next icon right.
        float offset = 0f;
        for (int i=0; i<maxIcons; i++) {
            // maxIcons can exceed the list size, for example when one icon triggers the width
            // fallback starting at 2, so the loop stops at the end of the list.
            if (i >= labels.size()) break;
            try {
                EventLabel eventLabel = labels.get(i);

                // 描画位置及び、フラグ用マークを含めた描画アイコン調整
                float cellIconSize = newIconSize;
                // A label carrying a mark is capped at 45% of the usable width.
                if (eventLabel.hasMark()) {
                    cellIconSize = Math.min(cellIconSize, iconWidth * 0.45f);
                }
                float drawnIconSize = cellIconSize - iconGap;
                float iconUnitSize = cellWidth / maxIcons - iconGap;
                // By default an icon's right edge is measured from the cell's right edge, and the
                // icon sits on the cell bottom. isLeft later shifts it left by its own width.
                float iconX = rect.left + cellWidth - offset - iconGap;
                float iconY = rect.top + cellHeight - cellIconSize;
                if (layout.compactCells) {
                    // compactはアイコンを中央に配置する
                    iconX = rect.left + (cellWidth - (drawnIconSize * (float) maxIcons + iconGap * (float) (maxIcons - 1))) / 2 + offset;

                    // The vertical adjustment uses iconCount, not maxIcons. With a 20 px icon and
                    // a 2 px gap, two icons sit at top + height - 20 + 4 - 2. Three or more icons
                    // keep the bottom-aligned y.
                    if (iconCount == 1) {
                        iconY = rect.top + cellHeight - cellIconSize - iconGap;
                    } else if (iconCount == 2) {
                        // 2個の時は少し下にずらす
                        iconY = rect.top + cellHeight - cellIconSize + 0.2f * cellIconSize * (float) (iconCount - 1) - iconGap;
                    }
                } else if (hasName || hasBadge) {
                    // アイテム名・丸付き表示は中央に配置する
                    iconX = rect.left + (cellWidth - (drawnIconSize * (float) maxIcons + iconGap * (float) (maxIcons - 1))) / 2 + offset;
                    // The icon is centred vertically on the point 62.5% (1 / 1.6) down the cell.
                    iconY = rect.top + cellHeight / 1.6f - drawnIconSize / 2;
                    if (hasBadge) {
                        iconX = rect.left + cellWidth / 2 - drawnIconSize / 2;
                    }
                }
                // A null result means nothing was drawn, so the offset does not move, but
                // drawCount still goes up.
                Float drawnSize = 0f;

                if (0 < imageCellSize && i == (removedLabel != null ? 1 : 0)) {

                    // サムネイルはBitmapで描画
                    drawnSize = drawBitmapIcon(context, canvas, layout
                            , eventLabel
                            , iconX
                            , iconY
                            , (int) drawnIconSize
                            , iconUnitSize
                            , (!hasName && !hasBadge && !layout.compactCells));
                } else {
                    // メインスレッド以外の場合、アイコン画像を先読み
                    if (eventLabel.hasContent() && !Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                        // Off the main thread, a preset icon is loaded into BitmapCache by
                        // resource id and a custom icon by its name parsed as a Uri, both at 96x96
                        // with no listener, before the drawable draws.
                        if (eventLabel.icon.presetIcon != null) {
                            BitmapCache.getInstance().loadBitmapFromResourceDefault(eventLabel.icon.presetIcon.resourceId, 96, 96, Bitmap.Config.ARGB_8888, true, null);
                        } else if (eventLabel.icon.customIcon != null) {
                            BitmapCache.getInstance().loadBitmapFromUriDefault(Uri.parse(eventLabel.icon.customIcon.name), 96, 96, Bitmap.Config.ARGB_8888, true, null);
                        }
                    }
                    drawnSize = drawDrawableIcon(context, canvas, layout
                            , eventLabel
                            , iconX
                            , iconY
                            , (int) drawnIconSize
                            , iconUnitSize
                            , (!hasName && !hasBadge && !layout.compactCells));
                }

                // 描画数+1
                drawCount++;
                // 次のオフセット調整
                if (drawnSize != null) {
                    offset += drawnSize + iconGap;
                }
                // 丸付き表示は1個のみ描画
                if (hasBadge) {
                    // In circled mode, only the first label in the list is drawn.
                    break;
                }
            } catch (IndexOutOfBoundsException e) {
                // An index error skips that label without counting it, and the loop moves on.
                e.printStackTrace();
            }
        }
        // The count includes labels whose draw call returned null.
        return drawCount;
    }

    /**
     * EventIconDrawableを用いたアイコン描画
     * @param context コンテキスト
     * @param canvas 描画キャンバス
     * @param layout カレンダーレイアウト
     * @param eventLabel カレンダーセルのラベル
     * @param iconX アイコンx座標
     * @param iconY アイコンy座標
     * @param iconSize アイコンサイズ
     * @param iconUnitSize アイコンユニットサイズ
     * @param isLeft 描画位置(左・右)
     * @return 描画後のサイズ
     */
    public Float drawDrawableIcon(Context context
            , Canvas canvas
            , CalendarLayout layout
            , final EventLabel eventLabel
            , float iconX
            , float iconY
            , float iconSize
            , float iconUnitSize
            , boolean isLeft) {

        // Returning null tells drawIcons not to move the offset.
        if (eventLabel == null) {
            return null;
        }
        DimensionConverter converter = new DimensionConverter(context);
        // A marked label is shrunk by twice a 1.5dp offset and moved down by that same amount. At
        // density 2 a 20 px icon becomes 14 px with its top 6 px lower, so it is not vertically
        // centred in the original box.
        final float iconOffset = eventLabel.hasMark() ? converter.dpToPx(1.5f) : 0f;
        final float iconPadding = iconOffset * 2;
        final float drawnSize = iconSize - iconPadding;
        final float drawnY = iconY + iconPadding;
        // With isLeft, iconX is the icon's right edge, and the icon is moved left so it ends
        // there.
        if (isLeft) {
            iconX -= drawnSize;
        }

        // A new drawable is made for each icon, using the current theme source and the layout's
        // colours. Its bounds are truncated to whole pixels.
        final EventIconDrawable icon = new EventIconDrawable(context, ThemeManager.getInstance().getThemeSource(), layout.colorSet);
        icon.setBounds((int) iconX, (int) drawnY, (int) (iconX + drawnSize), (int) (drawnY + drawnSize));
        icon.setListener(imageCache);
        icon.setCallback(iconStyle);

        // A mark takes precedence over icon content. A label with neither draws nothing and
        // returns null.
        if (eventLabel.hasMark()) {
            // Mark描画
            DensityUtil.getTextOffset(context, new Paint(), LocaleHelper.isEastAsian(context));
            icon.setInsetDisabled(true);
            icon.setDrawBackground(false);
            icon.setMark(eventLabel.mark);

            icon.draw(canvas);
            return drawnSize;
        } else if (eventLabel.hasContent()) {
            // ドローワブル描画
            icon.setInsetDisabled(true);
            icon.setDrawBackground(false);
            icon.setIcon(eventLabel.icon);
            icon.draw(canvas);
            return drawnSize;
        }

        return null;
    }

    /**
     * Bitmapを用いたアイコン描画
     * @param context コンテキスト
     * @param canvas 描画キャンバス
     * @param layout カレンダーレイアウト
     * @param eventLabel カレンダーセルのラベル
     * @param x アイコンx座標
     * @param y アイコンy座標
     * @param iconSize アイコンサイズ
     * @param lineHeight アイコンユニットサイズ
     * @param isLeft 描画位置(左・右)
     * @return 描画後のサイズ
     */
    public Float drawBitmapIcon(Context context
            , Canvas canvas
            , CalendarLayout layout
            , final EventLabel eventLabel
            , float x
            , float y
            , float iconSize
            , float lineHeight
            , boolean isLeft) {

        // Marked labels are never drawn as bitmaps and return null.
        if (eventLabel == null || eventLabel.hasMark()) {
            return null;
        }
        // 画像の調整
        float drawnSize = iconSize;
        float iconOffset = 0f;
        drawnSize -= iconOffset;
        float drawnY = y + iconOffset;
        if (isLeft) {
            x -= drawnSize;
        }
        int iconLeft = (int) x;
        int iconTop = (int) drawnY;
        int iconRight = (int) (x + drawnSize);
        int iconBottom = (int) (drawnY + drawnSize);
        int iconWidth = iconRight - iconLeft;
        int iconHeight = iconBottom - iconTop;

        if (eventLabel.hasContent()) {
            // The bitmap is requested at twice the on-screen pixel size, in RGB_565, using the
            // label's key parsed as a Uri.
            int imageSizeWidth = Math.round(iconWidth * 2f);
            int imageSizeHeight = Math.round(iconHeight * 2f);

            // 画像読み込み
            Bitmap bitmap = BitmapCache.getInstance().loadBitmapFromUriDefault(Uri.parse(eventLabel.getKey()), imageSizeWidth, imageSizeHeight, Bitmap.Config.RGB_565, true, imageCache);
            // A missing or recycled bitmap draws nothing and returns null, so the caller does not
            // move its offset.
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }

            // 画像の調整
            float iconScale = (float) Math.min(iconWidth, iconHeight) / (float) Math.min(bitmap.getWidth(), bitmap.getHeight());
            int scaledWidth = Math.round(bitmap.getWidth() * iconScale);
            int scaledHeight = Math.round(bitmap.getHeight() * iconScale);

            // 描画処理
            canvas.save();
            try {
                // canvasクリップ
                canvas.clipRect(iconLeft, iconTop, iconRight, iconBottom);
                // スケール調整
                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.postScale(iconScale, iconScale);
                matrix.postTranslate(iconLeft + Math.round((iconWidth - scaledWidth) / 2f), Math.round(iconTop + (iconHeight - scaledHeight) / 2f));
                // Middle：Bitmap描画
                Paint eventCellTextPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                canvas.drawBitmap(bitmap, matrix, eventCellTextPaint);
            } finally {
                // キャンバスバックアップから戻す
                canvas.restore();
            }
            // Returns the requested float size, not the truncated integer box width.
            return drawnSize;
        }
        return null;
    }

}
