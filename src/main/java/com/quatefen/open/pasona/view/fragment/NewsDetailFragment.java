/*
 * Shows one personal news item: its date, title, body and a tappable link. newInstance stores a
 * news id and a list position in the arguments, and onCreateView reads them back and binds the
 * views. onViewCreated looks the item up by position in the news list held by the application
 * login state. The link text is rendered from an HTML anchor, and a tap opens the item's url in a
 * viewer.
 */
package com.quatefen.open.pasona.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.pasona.model.PasonaNews;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.pasonatquila.pasonamypage.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * お知らせ詳細Fragment
 *
 */
public class NewsDetailFragment extends BaseFragment {

    private final static String logTag = "b";

    /**
     * Argument keys for the news id and for its position in the login state's news list.
     */
    private static final String ARG_ID = "com.quatefen.open.pasona.view.fragment.PasonaNewsDetailFragment.ARG_ID";
    private static final String ARG_POSITION = "com.quatefen.open.pasona.view.fragment.PasonaNewsDetailFragment.ARG_POSITION";

    /** お知らせリスト */
    private List<PasonaNews> newsList = new ArrayList<PasonaNews>();
    private String newsId;
    private int position;

    private TextView dateView;
    private TextView titleView;
    private TextView bodyView;
    private TextView downloadView;

    private SimpleDateFormat dateFormat;
    /**
     * Anchor template filled with the item's url and then its url name. For example, url u and
     * name n give <a href="u">n</a>, which Html.fromHtml turns into styled link text.
     */
    private String linkFormat = "<a href=\"%s\">%s</a>";

    public static NewsDetailFragment newInstance(String newsId, int position) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, newsId);
        args.putInt(ARG_POSITION, position);
        NewsDetailFragment fragment = new NewsDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pasona_news_detail, container, false);

        // Arguments are optional; a missing position leaves the field at 0, the first item.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_ID)) {
                newsId = args.getString(ARG_ID);
            }
            if (args.containsKey(ARG_POSITION)) {
                position = args.getInt(ARG_POSITION);
            }
        }

        dateView = (TextView) view.findViewById(R.id.date);
        // The title id is taken from the Salesforce SDK resource class rather than the app's own
        // R.
        titleView = (TextView) view.findViewById(com.salesforce.androidsdk.R.id.title);
        bodyView = (TextView) view.findViewById(R.id.body);
        downloadView = (TextView) view.findViewById(R.id.download);

        // The date pattern comes from a string resource. It is built here, before onViewCreated
        // formats the item date with it.
        dateFormat = new SimpleDateFormat(getActivity().getString(R.string.PASONA_mypage_notification_date_format));

        return view;
    }

    @Override
    public void onViewCreated(View v, final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        newsList = QuatefenApplication.getInstance().getLoginState().getNewsList();

        // Position must be within the current news list; otherwise nothing is shown.
        if (newsList == null || position < 0 || position >= newsList.size()) {
            return;
        }
        PasonaNews news = newsList.get(position);

        dateView.setText(QuatefenDateUtils.formatWith(news.date, dateFormat));
        titleView.setText(news.title);
        bodyView.setText(news.content);

        downloadView.setText(Html.fromHtml(String.format(linkFormat, news.url, news.urlName)));

        // The tap reads the url again from the list entry at the already checked position. It
        // catches ActivityNotFoundException so a missing viewer app does not end the screen.
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (newsList != null && newsList.size() != 0) {
                    String url = newsList.get(position).url;
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
