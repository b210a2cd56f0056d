/*
 * Lists the user's personal news and opens a detail view on tap. onViewCreated takes the news list
 * from the login state and the read id list from PasonaSessionHelper. An empty news list shows the
 * error text instead of the list. Tapping an item marks it read on first open, lowering the unread
 * count and saving the ids. It then swaps in NewsDetailFragment with the item's id and position,
 * on the back stack.
 */
package com.quatefen.open.pasona.view.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.pasona.model.PasonaNews;
import com.quatefen.open.pasona.session.PasonaSessionHelper;
import com.quatefen.open.pasona.view.adapter.PasonaNewsAdapter;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 個別お知らせFragment
 *
 */
public class NewsFragment extends BaseFragment {

    private final static String logTag = "c";

    /** 個別お知らせリスト */
    private List<PasonaNews> newsList = new ArrayList<PasonaNews>();
    /** 既読済みIDリスト */
    private List<String> readIds = new ArrayList<String>();
    /** Adapter */
    private PasonaNewsAdapter adapter;
    /** 取得できなかった場合のエラー文 */
    private TextView errorText;
    /**
     * Hidden by showError when there is no news to list.
     */
    private RecyclerView recyclerView;

    /**
     * Takes no arguments; everything comes from the login state and PasonaSessionHelper.
     */
    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pasona_news, container, false);

        errorText = (TextView) view.findViewById(R.id.error_text);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        return view;
    }

    @Override
    public void onViewCreated(View v, final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        newsList = QuatefenApplication.getInstance().getLoginState().getNewsList();
        // Holds the CasesafeID values of news already opened, persisted through PasonaSessionHelper.
        readIds = PasonaSessionHelper.getInstance().getPersonalNews(getContext());

        // With no news, the adapter is never created and the list is replaced by the error text.
        if (newsList.size() == 0) {
            showError();
            return;
        }

        // The adapter receives the same read id list instance that the click handler below appends
        // to.
        adapter = new PasonaNewsAdapter(getContext(), newsList, readIds) {
            @Override
            protected void onItemClick(View view, int position) {
                super.onItemClick(view, position);

                String newsId = NewsFragment.this.newsList.get(position).CasesafeID;
                // Only the first open of an item counts: the id is added, the unread count is
                // decremented and the whole list is saved. Reopening a read item changes nothing,
                // so opening item A twice calls decrementUnreadCount once.
                if (!NewsFragment.this.readIds.contains(newsId)) {
                    NewsFragment.this.readIds.add(newsId);
                    QuatefenApplication.getInstance().getLoginState().decrementUnreadCount();
                    PasonaSessionHelper.getInstance().setPersonalNews(view.getContext(), NewsFragment.this.readIds);
                }
                // The detail fragment receives the position, which it uses to index the same login
                // state news list. addToBackStack lets back return to this list.
                NewsFragment.this.getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, NewsDetailFragment.newInstance(newsId, position))
                        .addToBackStack((String) null)
                        .commit();
            }
        };

        DividerItemDecoration divider = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.pasona_divider));
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * エラーの表示
     */
    private void showError() {
        errorText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }
    
}
