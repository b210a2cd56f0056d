/*
 * Binds event list rows on top of EventDetailAdapter2 and adjusts the title area after the base
 * binding. The title is hidden when an event has an icon, mark or colour name but no alternate
 * title. The title container and border are then shown only if the icon or the title is visible.
 */
package com.quatefen.open.events;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.quatefen.open.view.adapter.EventDetailAdapter2;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.util.EventAppearanceCache;

public class EventListItemView extends EventDetailAdapter2 implements Refreshable {

    public EventListItemView(Context context) {
        super(context);
        // refresh is empty, so this call has no effect.
        refresh();
    }

    @Override
    public void refresh() {
    }

    @Override
    protected void bindExtra(int position, View convertView, ViewHolder holder, EventData data) {
        // The base binding must run first, because the code below reads the icon visibility it
        // sets.
        super.bindExtra(position, convertView, holder, data);

        final EventAppearanceCache.EventAppearance appearance = data == null ? null : EventAppearanceCache.getAppearance(data);
        final boolean hasAlternateTitle = data != null && !TextUtils.isEmpty(data.altTitle);
        final boolean hasIconMark = appearance != null && (appearance.icon != null || appearance.mark != null);
        final boolean hasColorName = appearance != null && !TextUtils.isEmpty(appearance.colorName);

        if (holder.titleView != null) {
            // bind色やアイコンが設定されているだけの場合、代替タイトルが無ければ不表示にする。
            if (hasAlternateTitle || (!hasIconMark && !hasColorName)) {
                holder.titleView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }
        }
        if (holder.titleContainer != null || holder.titleBorder != null) {
            // An icon counts only when its view exists and is visible. The container and the
            // border share one visibility rule.
            final boolean hasIcon = holder.iconView != null && holder.iconView.getVisibility() == View.VISIBLE;
            // タイトル領域は、アイコンまたはタイトルが表示されていれば表示。
            final boolean hasDecoration = hasIcon || (holder.titleView != null && holder.titleView.getVisibility() == View.VISIBLE);
            if (holder.titleContainer != null) {
                holder.titleContainer.setVisibility(hasDecoration ? View.VISIBLE : View.GONE);
            }
            if (holder.titleBorder != null) {
                holder.titleBorder.setVisibility(hasDecoration ? View.VISIBLE : View.GONE);
            }
        }
    }
}
