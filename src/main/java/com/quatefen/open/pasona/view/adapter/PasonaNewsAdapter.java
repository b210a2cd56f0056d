package com.quatefen.open.pasona.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatefen.open.pasona.model.PasonaNews;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.pasonatquila.pasonamypage.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One row per news item, with no extra rows. An item counts as read when its CasesafeID is in
 * readIds.
 */
public class PasonaNewsAdapter extends RecyclerView.Adapter {

    private Context context;
    private SimpleDateFormat dateFormat;
    private List<PasonaNews> news = new ArrayList<>();
    private List<String> readIds = new ArrayList<>();

    /**
     * ids holds the CasesafeIDs to show as read.
     */
    public PasonaNewsAdapter(Context context, List<PasonaNews> news, List<String> ids) {
        this.context = context;
        this.news = news;
        this.readIds = ids;
        this.dateFormat = new SimpleDateFormat(context.getString(R.string.PASONA_mypage_notification_date_format));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNewsHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNewsHolder((NewsHolder) holder, position);
    }

    public NewsHolder createNewsHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_pasona_personal_news, parent, false);
        final NewsHolder holder = new NewsHolder(view);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the row read in the views only. readIds is not changed here.
                holder.unreadView.setVisibility(View.GONE);
                holder.mailIcon.setSelected(true);
                onItemClick(view, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    public void bindNewsHolder(NewsHolder holder, int position) {
        String casesafeId = news.get(position).CasesafeID;
        // contains() uses equals(), so an ID must match exactly to count as read.
        if(readIds.contains(casesafeId)){
            holder.unreadView.setVisibility(View.GONE);
            holder.mailIcon.setSelected(true);
        }

        // The date is written only when noticeOn is non-empty and date is non-null.
        if(!TextUtils.isEmpty(news.get(position).noticeOn) && news.get(position).date != null) {
            holder.dateView.setText(QuatefenDateUtils.formatWith(news.get(position).date, dateFormat));
        }
        holder.titleView.setText(!TextUtils.isEmpty(news.get(position).title) ? news.get(position).title : "");
    }

    @Override
    public int getItemCount() {
        // The count is exactly the list size, with no "view more" row.
        return this.news.size();
    }

    /**
     * Empty hook for subclasses, called after the row has been marked read on screen.
     */
    protected void onItemClick(View view, int position){

    }

    public class NewsHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public TextView dateView;
        public TextView unreadView;
        public TextView titleView;
        public ImageView mailIcon;

        public NewsHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.container);
            dateView = (TextView) view.findViewById(R.id.date);
            unreadView = (TextView) view.findViewById(R.id.unread);
            titleView = (TextView) view.findViewById(com.salesforce.androidsdk.R.id.title);
            mailIcon = (ImageView) view.findViewById(R.id.mail);
        }
    }

}
