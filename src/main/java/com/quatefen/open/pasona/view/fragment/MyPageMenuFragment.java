/*
 * Builds and drives the main menu screen: a login or logout button, tiles for event search, leave,
 * recommended jobs, job search, personal news and FAQ, a community list and a banner slider.
 * onCreateView binds the views and routes their clicks to onClick. onViewCreated builds the
 * community adapter, then calls updateView and loadBanners. updateView reads the application login
 * state and, based on the origin access token and account type, enables tiles and fills the count
 * texts. Clicks log a Flurry event, then open an activity, open a URL made from the mypage domain
 * plus a path, or swap MainFragment into the container.
 */
package com.quatefen.open.pasona.view.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.MainFragment;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.pasona.banner.BannerData;
import com.quatefen.open.pasona.banner.BannerLoader;
import com.quatefen.open.pasona.eventsearch.PasonaEventSearchActivity;
import com.quatefen.open.pasona.jobsearch.PasonaJobSearchActivity;
import com.quatefen.open.pasona.login.PasonaLoginActivity;
import com.quatefen.open.pasona.model.PasonaCommunity;
import com.quatefen.open.pasona.session.PasonaSessionHelper;
import com.quatefen.open.pasona.view.activity.PasonaNewsActivity;
import com.quatefen.open.pasona.view.adapter.PasonaCommunityAdapter;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_common.AppBuildConfig;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * メインメニューFragment
 *
 */
public class MyPageMenuFragment extends BaseFragment implements View.OnClickListener, com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener {

    /**
     * Log tag used only for the refresh message in onOptionsChanged, which is written only when
     * AppBuildConfig.debugEnabled is set.
     */
    private final static String logTag = "a";

    /** お知らせ画面のリクエストコード */
    private static final int REQUEST_SHOW = 1000;
    /** イベント検索画面のリクエストコード */
    private static final int REQUEST_ADD = 1001;

    /** ログイン中セッション */
    private QuatefenApplication.LoginState session;
    /** 掲示板リスト */
    private List<PasonaCommunity> communities = new ArrayList<PasonaCommunity>();
    /** 掲示板Adapter */
    private PasonaCommunityAdapter communityAdapter;

    /** スライダー */
    private SliderLayout slider;
    /** インジケーター */
    private PagerIndicator indicator;

    /** チュートリアル表示枠 */
    private RelativeLayout tutorialLayout;
    /** ログインボタン */
    private Button loginButton;
    /** イベント検索枠 */
    private RelativeLayout eventSearchLayout;
    /** 休暇枠 */
    private RelativeLayout leaveLayout;
    /** 紹介求人一覧枠 */
    private RelativeLayout jobListLayout;
    /** 求人検索枠 */
    private RelativeLayout jobSearchLayout;
    /** 個別お知らせ枠 */
    private RelativeLayout newsLayout;
    /** よくある質問枠 */
    private RelativeLayout faqLayout;
    /** 掲示板枠 */
    private LinearLayout communityLayout;

    /** 休暇残り時間 */
    private TextView leaveDetail;
    /** 求人数 */
    private TextView jobListDetail;
    /** 未読数 */
    private TextView newsDetail;

    /** 掲示板リスト */
    private RecyclerView recyclerView;

    /** フロートボタン */
    private FloatingActionButton calendarFab;

    /**
     * Creates the fragment with an empty arguments Bundle; nothing in this class reads arguments,
     * since all shown data comes from the application login state.
     */
    public static MyPageMenuFragment newInstance() {
        Bundle args = new Bundle();
        MyPageMenuFragment fragment = new MyPageMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onOptionsChanged(ViewOptions options) {
        // Redraws the menu only when the new options ask for the menu to be shown; other option
        // changes are ignored. updateView writes to the views bound in onCreateView and to the
        // adapter made in onViewCreated.
        if (options.isShowMenu()) {
            if(AppBuildConfig.debugEnabled) Log.e(logTag, "####### refresh ######");
            updateView();
        }
    }

    /**
     * Inflates the menu layout and keeps in fields every view that updateView and onClick need.
     * The login button, each tile and the calendar button share this fragment as listener, so
     * onClick tells them apart by view id. The tutorial overlay gets its listener later, and only
     * when the tutorial is enabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_pasona_main, container, false);
        loginButton = (Button) layout.findViewById(R.id.login);
        loginButton.setOnClickListener(this);

        eventSearchLayout = (RelativeLayout) layout.findViewById(R.id.eventsearch);
        eventSearchLayout.setOnClickListener(this);

        leaveLayout = (RelativeLayout) layout.findViewById(R.id.leave);
        leaveLayout.setOnClickListener(this);

        jobListLayout = (RelativeLayout) layout.findViewById(R.id.joblist);
        jobListLayout.setOnClickListener(this);

        jobSearchLayout = (RelativeLayout) layout.findViewById(R.id.jobsearch);
        jobSearchLayout.setOnClickListener(this);

        newsLayout = (RelativeLayout) layout.findViewById(R.id.news);
        newsLayout.setOnClickListener(this);

        faqLayout = (RelativeLayout) layout.findViewById(R.id.faq);
        faqLayout.setOnClickListener(this);

        leaveDetail = (TextView) layout.findViewById(R.id.leave_detail);
        jobListDetail = (TextView) layout.findViewById(R.id.joblist_detail);
        newsDetail = (TextView) layout.findViewById(R.id.news_detail);

        communityLayout = (LinearLayout) layout.findViewById(R.id.community);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);

        tutorialLayout = (RelativeLayout) layout.findViewById(R.id.tutorial);

        slider = (SliderLayout) layout.findViewById(R.id.slider);
        indicator = (PagerIndicator) layout.findViewById(R.id.custom_indicator);

        calendarFab = (FloatingActionButton) layout.findViewById(R.id.top_bottom);
        calendarFab.setOnClickListener(this);

        return layout;
    }

    /**
     * Shows the tutorial if enabled, builds the community list and starts the banner load. The
     * adapter must exist before updateView runs, because updateView hands it the latest community
     * list and asks it to redraw.
     */
    @Override
    public void onViewCreated(View v, final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // チュートリアルの表示
        if (PasonaSessionHelper.getInstance().isTopTutorialEnabled()) {
            tutorialLayout.setVisibility(View.VISIBLE);
            tutorialLayout.setOnClickListener(this);
        }

        // Starts from the community list held by the login state. updateView replaces this field,
        // and the click handlers below read the field at click time, so a tap indexes the same
        // list the adapter was last given.
        communities = QuatefenApplication.getInstance().getLoginState().getCommunityList();
        communityAdapter = new PasonaCommunityAdapter(getContext(), communities) {
            @Override
            protected void onItemClick(View view, int position) {
                super.onItemClick(view, position);
                FlurryManager.getInstance().sendLogEvent("button_pasona_community");

                // The link is the mypage domain followed by the tapped community's relative url.
                // For example, a domain string D and an item url /x give D/x, and buildUrl then
                // finishes that string before it is parsed.
                String url =
                        PasonaSessionHelper.getInstance().getMypageDomain(view.getContext())
                                + MyPageMenuFragment.this.communities.get(position).url;
                url = PasonaSessionHelper.getInstance().buildUrl(view.getContext(), url);
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // No installed app may handle the view intent; the exception is caught and
                    // logged, so the tap does nothing instead of ending the screen.
                    try {
                        MyPageMenuFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("ActivityNotFound", "No activity found for URL");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onViewMoreClick(View view) {
                super.onViewMoreClick(view);
                FlurryManager.getInstance().sendLogEvent("button_pasona_community");

                String url =
                        PasonaSessionHelper.getInstance().getMypageDomain(view.getContext())
                                + MyPageMenuFragment.this.getResources().getString(R.string.PASONA_mypage_community_path);
                url = PasonaSessionHelper.getInstance().buildUrl(view.getContext(), url);
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Same ActivityNotFoundException handling as for an item tap.
                    try {
                        MyPageMenuFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("ActivityNotFound", "No activity found for URL");
                        e.printStackTrace();
                    }
                }
            }
        };

        // Vertical list with a custom divider drawable between rows. setHasFixedSize tells the
        // RecyclerView that changes to its content do not alter its own size.
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.pasona_divider));
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(communityAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // updateView fills the tiles and counts from the current login state; loadBanners then
        // fetches banners in the background and fills the slider when they arrive.
        updateView();
        loadBanners();
    }

    /**
     * Redraws the menu from the application's login state. Without an origin access token, the
     * button reads login, the leave, job list and news tiles are disabled, and the community block
     * is hidden. With a token, the button reads logout and the account type decides which tiles
     * are enabled. In both branches, the three count texts and the community list are refreshed
     * the same way. The method is synchronized so two refreshes on this fragment do not
     * interleave.
     */
    private synchronized void updateView() {
        // Read again on each refresh so the counts follow the latest login state, and cached in
        // the session field.
        session = QuatefenApplication.getInstance().getLoginState();

        if (!PasonaSessionHelper.getInstance().hasOriginAccessToken()) {
            loginButton.setText(getResources().getString(R.string.PASONA_mypage_login));
            leaveLayout.setEnabled(false);
            jobListLayout.setEnabled(false);
            newsLayout.setEnabled(false);
            communityLayout.setVisibility(View.GONE);
            // Each detail string resource is a format pattern taking one value: remaining leave
            // days, recommended job count or unread count. These texts are filled even while
            // logged out, though their tiles are disabled.
            leaveDetail.setText(String.format(
                    getResources().getString(R.string.PASONA_mypage_vacation_detail),
                    session.getRemainingLeaveDays()
            ));
            jobListDetail.setText(String.format(
                    getResources().getString(R.string.PASONA_mypage_recommend_detail),
                    session.getRecommendCount()
            ));
            newsDetail.setText(String.format(
                    getResources().getString(R.string.PASONA_mypage_notification_detail),
                    session.getUnreadCount()
            ));
            // The field and the adapter get the same list, so community taps index the rows that
            // are shown.
            communities = session.getCommunityList();
            communityAdapter.setCommunities(communities);
            communityAdapter.notifyDataSetChanged();
        } else {
            loginButton.setText(getResources().getString(R.string.PASONA_mypage_logout));
            // アカウント種別ごとに利用できるメニューを切り替える
            switch (session.getAccountType()) {
                case 0:
                    jobListLayout.setEnabled(false);
                    newsLayout.setEnabled(false);
                    leaveLayout.setEnabled(false);
                    communityLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    jobListLayout.setEnabled(true);
                    newsLayout.setEnabled(true);
                    leaveLayout.setEnabled(true);
                    communityLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    jobListLayout.setEnabled(true);
                    newsLayout.setEnabled(true);
                    leaveLayout.setEnabled(false);
                    communityLayout.setVisibility(View.GONE);
                    break;
            }
            // Same texts as the logged-out branch, written after the tile states are set.
            leaveDetail.setText(String.format(
                    getResources().getString(R.string.PASONA_mypage_vacation_detail),
                    session.getRemainingLeaveDays()
            ));
            jobListDetail.setText(String.format(
                    getResources().getString(R.string.PASONA_mypage_recommend_detail),
                    session.getRecommendCount()
            ));
            newsDetail.setText(String.format(
                    getResources().getString(R.string.PASONA_mypage_notification_detail),
                    session.getUnreadCount()
            ));
            communities = session.getCommunityList();
            communityAdapter.setCommunities(communities);
            communityAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs a BannerLoader and, in onPostExecute, builds one slider page per banner. A null or
     * empty banner map leaves the slider and indicator as the layout set them.
     */
    private void loadBanners() {
        new BannerLoader(getContext()) {
            @Override
            protected void onPostExecute(BannerData o) {
                showBanners(o);
            }
            protected void showBanners(BannerData bannerData) {
                try {
                    // Returns early for a null or empty map. Any exception while building pages,
                    // such as a null bannerData, is caught and printed, so the menu keeps working
                    // without banners.
                    if (bannerData.getBanners() == null || bannerData.getBanners().size() == 0) {
                        return;
                    }
                    HashMap<Integer, BannerData.Banner> banners = bannerData.getBanners();
                    // スライダーにインジケーターを指定
                    MyPageMenuFragment.this.slider.setCustomIndicator(MyPageMenuFragment.this.indicator);
                    // Banners are keyed by Integer. Keys 0 through size inclusive are probed, and
                    // missing keys are skipped. Example: keys 1, 2 and 3 give size 3, so i runs
                    // from 0 to 3; key 0 returns null and is skipped, and pages for 1, 2 and 3 are
                    // added in key order.
                    for (int i = 0; i <= banners.size(); i++) {
                        BannerData.Banner bd = banners.get(i);
                        if (bd != null) {
                            com.daimajia.slider.library.SliderTypes.TextSliderView textSliderView =
                                    new com.daimajia.slider.library.SliderTypes.TextSliderView(MyPageMenuFragment.this.getContext());
                            // Each page shows the banner image, scaled with FitCenterCrop, and
                            // reports taps to onSliderClick on this fragment.
                            textSliderView.image(bd.getImagePath())
                                    .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.FitCenterCrop)
                                    .setOnSliderClickListener(MyPageMenuFragment.this);
                            // The banner link is carried in the page's Bundle under the key url,
                            // which onSliderClick reads back.
                            textSliderView.bundle(new Bundle());
                            textSliderView.getBundle().putString("url", bd.getUrl());
                            MyPageMenuFragment.this.slider.addSlider(textSliderView);
                        }
                    }
                    // The slider and indicator are made visible once the loop finishes, even if no
                    // key matched and no page was added.
                    MyPageMenuFragment.this.slider.setPresetTransformer(SliderLayout.Transformer.Default);
                    MyPageMenuFragment.this.slider.setVisibility(View.VISIBLE);
                    MyPageMenuFragment.this.indicator.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Asks the login state to fetch user info each time the fragment resumes, before the base
     * class resume runs.
     */
    @Override
    public void onResume() {

        // ログインユーザーの情報を取得
        QuatefenApplication.getInstance().getLoginState().fetchUserInfo();

        super.onResume();
    }

    /**
     * Handles a banner tap: reads the url that showBanners stored and opens it with an ACTION_VIEW
     * intent. A null or empty url returns before the banner_top event is logged.
     */
    @Override
    public void onSliderClick(com.daimajia.slider.library.SliderTypes.BaseSliderView slider) {
        String url = (String) slider.getBundle().get("url");
        if (TextUtils.isEmpty(url)) return;
        FlurryManager.getInstance().sendLogEvent("banner_top");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Routes every click by view id; a null view maps to -1 and falls to default. Each menu entry
     * runs only when ActivityUtils.checkActivity accepts the current activity. The tutorial
     * overlay and calendar button skip that check.
     */
    @Override
    public void onClick(View view) {
        switch ((view == null) ? -1 : view.getId()) {
            case R.id.tutorial:
                // Hiding the overlay and storing false in PasonaSessionHelper keeps it from
                // reappearing, since onViewCreated shows it only while that flag is set.
                tutorialLayout.setVisibility(View.GONE);
                PasonaSessionHelper.getInstance().setTopTutorialEnabled(false);
                break;
            case R.id.login:
                if (ActivityUtils.checkActivity(getActivity())) {
                    // The same button logs in or out depending on whether an origin access token
                    // exists, matching the label that updateView set.
                    if (!PasonaSessionHelper.getInstance().hasOriginAccessToken()) {
                        // ログイン
                        FlurryManager.getInstance().sendLogEvent("pasonamenu_login");

                        Intent intent = new Intent(getContext(), PasonaLoginActivity.class);
                        getContext().startActivity(intent);
                    } else {
                        // ログアウト
                        FlurryManager.getInstance().sendLogEvent("pasonamenu_logout");
                        // Clears the stored login; updateView is not called here.
                        QuatefenApplication.getInstance().getLoginState().clearLogin(true);
                    }
                }
                break;
            case R.id.eventsearch:
                if (ActivityUtils.checkActivity(getActivity())) {
                    // イベント検索
                    FlurryManager.getInstance().sendLogEvent("pasonamenu_event_search");
                    Intent intent = new Intent(getContext(), PasonaEventSearchActivity.class);
                    // Started for a result under REQUEST_ADD. When it returns RESULT_OK,
                    // onActivityResult swaps in MainFragment and shows a toast.
                    startActivityForResult(intent, REQUEST_ADD);
                }
                break;
            case R.id.leave:
                if (ActivityUtils.checkActivity(getActivity())) {
                    // 有給休暇
                    FlurryManager.getInstance().sendLogEvent("pasonamenu_paid_holiday");

                    // The leave page URL is the mypage domain plus the vacation link resource,
                    // finished by buildUrl and opened through an ACTION_VIEW intent. Unlike the
                    // community links, this intent has no ActivityNotFoundException handling.
                    String url =
                            PasonaSessionHelper.getInstance().getMypageDomain(getContext())
                                    + getResources().getString(R.string.PASONA_mypage_vacation_link);
                    url = PasonaSessionHelper.getInstance().buildUrl(getContext(), url);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                break;
            case R.id.joblist:
                if (ActivityUtils.checkActivity(getActivity())) {
                    // 紹介求人一覧
                    FlurryManager.getInstance().sendLogEvent("pasonamenu_joblist");

                    // The recommended jobs page is built the same way, from the recommend link
                    // resource.
                    String url = PasonaSessionHelper.getInstance().getMypageDomain(getContext())
                            + getResources().getString(R.string.PASONA_mypage_recommend_link);
                    url = PasonaSessionHelper.getInstance().buildUrl(getContext(), url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                break;
            case R.id.jobsearch:
                if (ActivityUtils.checkActivity(getActivity())) {
                    // 求人検索
                    FlurryManager.getInstance().sendLogEvent("pasonamenu_job_search");

                    startActivity(new Intent(getContext(), PasonaJobSearchActivity.class));
                }
                break;
            case R.id.news:
                if (ActivityUtils.checkActivity(getActivity())) {
                    // 個別お知らせ
                    FlurryManager.getInstance().sendLogEvent("pasonamenu_personal");
                    Intent intent = new Intent(getContext(), PasonaNewsActivity.class);
                    // Started under REQUEST_SHOW, so onActivityResult redraws the counts when the
                    // news screen closes.
                    startActivityForResult(intent, REQUEST_SHOW);
                }
                break;
            case R.id.faq:
                if (ActivityUtils.checkActivity(getActivity())) {
                    // よくある質問(未登録ユーザーからの場合は、匿名のお問い合わせページへ遷移する)
                    FlurryManager.getInstance().sendLogEvent("pasonamenu_contact");

                    String url = PasonaSessionHelper.getInstance().getMypageDomain(getContext());
                    // Any account type other than 0 gets the contact link passed through buildUrl.
                    // Type 0 gets the signed-out contact path appended to the domain as is.
                    if (QuatefenApplication.getInstance().getLoginState().getAccountType() != 0) {
                        url += getResources().getString(R.string.PASONA_mypage_contact_link);
                        url = PasonaSessionHelper.getInstance().buildUrl(getContext(), url);
                    }
                    else {
                        url += getResources().getString(R.string.PASONA_mypage_contact_link_signed_out);
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                break;
            case R.id.top_bottom:
                // カレンダー表示へ戻る
                FlurryManager.getInstance().sendLogEvent("button_calendar_view");
                // Replaces the container with a new MainFragment. The transaction is not added to
                // the back stack.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, MainFragment.newInstance())
                        .commit();
                break;
            default:
        }
    }

    /**
     * REQUEST_SHOW redraws the menu whatever the result code. REQUEST_ADD acts only on RESULT_OK,
     * switching to a new MainFragment and showing the event search toast. Other request codes only
     * reach the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHOW) {
            updateView();
        } else if (requestCode == REQUEST_ADD && resultCode == Activity.RESULT_OK) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MainFragment.newInstance())
                    .commit();
            Toast.makeText(
                    getActivity(),
                    getString(R.string.PASONA_eventsearch_toast_txt),
                    Toast.LENGTH_SHORT
            ).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
