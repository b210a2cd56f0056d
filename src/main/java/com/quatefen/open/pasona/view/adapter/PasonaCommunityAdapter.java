/*
 * RecyclerView adapter that lists community posts followed by one trailing "view more" row.
 * getItemCount and getItemViewType both treat index size() as that extra row, so the count is the
 * list size plus one. Item taps go to onItemClick and the extra row's tap goes to onViewMoreClick;
 * both hooks do nothing here and are meant to be overridden. Dates use a pattern read from string
 * resources.
 */
package com.quatefen.open.pasona.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatefen.open.pasona.model.PasonaCommunity;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.pasonatquila.pasonamypage.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PasonaCommunityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private SimpleDateFormat dateFormat;
    private List<PasonaCommunity> communities = new ArrayList<>();

    public PasonaCommunityAdapter(Context context, List<PasonaCommunity> communities) {
        this.context = context;
        this.communities = communities;
        // The pattern is read once here and reused for every bound row.
        this.dateFormat = new SimpleDateFormat(context.getString(R.string.PASONA_mypage_community_date_format));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is an enum ordinal from getItemViewType; any value other than ITEM inflates the
        // view more row.
        if(viewType == ViewType.ITEM.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pasona_community, parent, false);
            final CommunityHolder holder = new CommunityHolder(view);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not when the holder is created,
                    // so it stays correct after rebinding or moves. It can be NO_POSITION (-1)
                    // while a layout is pending.
                    onItemClick(view, holder.getAdapterPosition());
                }
            });
            return holder;
        }else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pasona_view_more, parent, false);
            final ViewMoreHolder holder = new ViewMoreHolder(view);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onViewMoreClick(view);
                }
            });
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only item rows are bound, because the view more row has fixed content.
        if(holder instanceof CommunityHolder) {
            CommunityHolder uHolder = (CommunityHolder) holder;
            // A null or empty title is set to blank so a recycled row does not keep old text.
            uHolder.titleView.setText(!TextUtils.isEmpty(communities.get(position).title) ? communities.get(position).title : "");
            uHolder.communityTitleView.setText(!TextUtils.isEmpty(communities.get(position).communityTitle) ? communities.get(position).communityTitle : "");
            // The date is shown only when both the raw openOn string and the parsed date exist.
            // Otherwise it is cleared so no stale date remains.
            if(!TextUtils.isEmpty(communities.get(position).openOn) && communities.get(position).date != null) {
                uHolder.dateView.setText(QuatefenDateUtils.formatWith(communities.get(position).date, dateFormat));
            } else {
                uHolder.dateView.setText("");
            }
        }
    }

    // The last position shows the "view more" row
    @Override
    public int getItemViewType(int position) {
        // With 3 communities, positions 0 to 2 are ITEM and position 3 is HEADER, the view more
        // row.
        return (position == communities.size()) ? ViewType.HEADER.ordinal() : ViewType.ITEM.ordinal();
    }

    @Override
    public int getItemCount() {
        // The extra slot is the view more row, so an empty list still shows one row.
        if(this.communities != null)
            return this.communities.size() + 1;
        return 1;
    }

    protected void onViewMoreClick(View view) {}

    protected void onItemClick(View view, int position){

    }

    /**
     * Replaces only the list reference. The owner must call a notify method for the RecyclerView
     * to redraw.
     */
    public void setCommunities(List<PasonaCommunity> communities) {
        this.communities = communities;
    }

    enum ViewType {
        /**
         * HEADER marks the trailing view more row.
         */
        ITEM, HEADER
    }

    static class CommunityHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView titleView;
        public TextView communityTitleView;
        public TextView dateView;

        public CommunityHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.container);
            // The title view is found with the Salesforce SDK resource id, not the app's own R.
            titleView = (TextView) view.findViewById(com.salesforce.androidsdk.R.id.title);
            communityTitleView = (TextView) view.findViewById(R.id.communityTitle);
            dateView = (TextView) view.findViewById(R.id.date);
        }
    }

    static class ViewMoreHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView moreLabel;

        public ViewMoreHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.container);
            moreLabel = (TextView) view.findViewById(R.id.more);
        }
    }
}
