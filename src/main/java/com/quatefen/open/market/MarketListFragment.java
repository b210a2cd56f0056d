/*
 * Shows a market screen whose list switches between recommendations and rankings, each built from
 * a banner section and a product section merged into one ListView, beside a side drawer holding a
 * paged tool menu. Button clicks and the initial list type go through selectListType and
 * loadMarket to an async task that fetches on a background thread unless cached data exists,
 * merges the result into the cached fields and hands it to updateList. Cached data, list type,
 * drawer page and per-page menu selections go into the instance state bundle and come back in
 * onCreate before onCreateView reuses them. Subclasses supply menu page items, selection drawing
 * and the market header used for queries, and list taps and searches are forwarded to the hosting
 * activity, which must implement OnMarketRequestListener.
 */
package com.quatefen.open.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.api.PagedListApi;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.ToolmenuViewPager;
import com.quatefen.open.view.ToolmenuViewPager.PageCallback;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.data.market.RankingList;
import com.quatefen.sdk_common.http.data.market.ThemeCatalog;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.ProductDetail;
import com.quatefen.sdk_common.http.data.market.detail.RankingValue;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;
import com.quatefen.sdk_common.market.Gender;
import com.quatefen.sdk_common.market.ItemKind;
import com.quatefen.sdk_common.market.ListCategory;
import com.quatefen.sdk_common.market.MarketCategory;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * マーケットの一覧画面
 */
public abstract class MarketListFragment extends MarketFragmentBase
		implements ViewPager.OnPageChangeListener, DrawerLayout.DrawerListener, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, ProductAdapter.OnShowMoreListener, MarketSearchFragment.OnMarketSearchListener, ToolmenuViewPager.PageCallback {

	/** おすすめボタン・テーブル */
	private JButton recommendButton;

	/** ランキングボタン・テーブル */
	private JButton rankingButton;

	/** メニューボタン・テーブル */
	private JButton menuButton;

	/** 「検索」ボタン */
	private ImageView searchView;

	/** リストビュー（おすすめ・ランキング） */
	private ListView listView;

	/** バナーリスト */
	private BannerAdapter bannerAdapter;

	/** 商品リスト */
	private ProductAdapter rankAdapter;

	/** メニュー：ドロワーレイアウト */
	private DrawerLayout drawerLayout;

	/** メニュー：コンテナ */
	private FrameLayout toolmenuContainer;

	/** メニュー：ビューページ */
	private ViewPager toolmenuPager;

	/** メニューの選択状態 */
	private final Map<Integer, Integer> toolmenuSelections = new HashMap<Integer, Integer>();

	/** リストの種別 */
	private ListCategory listType;

	/** おすすめデータ */
	private ThemeCatalog recommendData;

	/** ランキングデータ */
	private RankingList rankingData;

	/** メニューの表示ページ */
	private Integer menuPageNo;

	/** ログ */
	private static final String TAG = "a";

	/**
	 * Restores what onSaveInstanceState wrote; any missing key leaves its field null, so the
	 * matching list is fetched again on the next load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// メニューの選択状態の復元
			if (savedInstanceState.containsKey("arg_toolmenu_selection_key") && savedInstanceState.containsKey("arg_toolmenu_selection_value")) {
				List<Integer> keys = savedInstanceState.getIntegerArrayList("arg_toolmenu_selection_key");
				List<Integer> values = savedInstanceState.getIntegerArrayList("arg_toolmenu_selection_value");
				// Keys and values are paired by index, so they are applied only when both lists
				// have the same length; a mismatch drops all saved selections.
				if (keys.size() == values.size()) {
					for (int i=0; i<keys.size(); i++) {
						toolmenuSelections.put(keys.get(i), values.get(i));
					}
				}
			}

			// おすすめデータの復元
			this.recommendData = !savedInstanceState.containsKey("arg_api_recommend")
					? null : (ThemeCatalog)savedInstanceState.getSerializable("arg_api_recommend");

			// ランキングデータの復元
			this.rankingData = !savedInstanceState.containsKey("arg_api_ranking")
					? null : (RankingList)savedInstanceState.getSerializable("arg_api_ranking");

			// リストの種別を復元
			this.listType = !savedInstanceState.containsKey("arg_list_type")
					? null : ListCategory.valueOfSelf(savedInstanceState.getString("arg_list_type"));

			// メニューの表示ページを復元
			this.menuPageNo = savedInstanceState.containsKey("arg_api_menu_page_no")
					? savedInstanceState.getInt("arg_api_menu_page_no") : null;
		}
	}

	/**
	 * Binds views and listeners, builds both adapters and starts the first load; selectListType
	 * touches the button fields bound here, so it cannot run before this method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_market_list, container, false);
		Bundle args = getArguments();

		listView = (ListView)view.findViewById(R.id.list);
		recommendButton = (JButton)view.findViewById(R.id.recommend);
		rankingButton = (JButton)view.findViewById(R.id.ranking);
		menuButton = (JButton)view.findViewById(R.id.menu);
		searchView = (ImageView)view.findViewById(R.id.search);
		drawerLayout = (DrawerLayout)view.findViewById(R.id.toolmenu);
		toolmenuContainer = (FrameLayout)view.findViewById(R.id.toolmenu_container);
		toolmenuPager = (ViewPager)view.findViewById(R.id.toolmenu_pager);

		// リスナの登録
		recommendButton.setOnClickListener(this);
		rankingButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		drawerLayout.setDrawerListener(this);
		// The search icon is optional in the layout, so tinting and its click listener are skipped
		// when it is absent.
		if (searchView != null) {
			ThemeColors themeColors = ThemeManager.getInstance().getColorSetHolder();
			CalendarColorSet calendarColor = themeColors.getPalette();
			// Uses the palette's button text color when set and falls back to the title color
			// otherwise.
			int foreColor = (calendarColor.button_text_color == null ? themeColors.getTitleColor() : calendarColor.button_text_color);
			// OR-ing in 0xff000000 forces full opacity, e.g. 0x336699 becomes 0xff336699, so a
			// color stored without alpha still shows.
			searchView.setColorFilter(foreColor | 0xff000000, PorterDuff.Mode.SRC_IN);
			searchView.setBackgroundDrawable(DrawableFactory.createStrongDrawable(getActivity(), null, null));
			searchView.setOnClickListener(this);
		}

		// リストの生成
		listView.setAdapter(createAdapter());
		listView.setOnItemClickListener(this);

		// メニューの生成
		toolmenuPager.setAdapter(createPagerAdapter(getActivity(), menuPageNo, this));
		toolmenuPager.setOnPageChangeListener(this);

		// メニューの選択状態をクリア
		if (savedInstanceState == null) {
			this.toolmenuSelections.clear();
		}

		// マーケットの表示
		if (savedInstanceState == null && args != null && this.listType == null) {
			this.listType = !args.containsKey("arg_list_type") ? null : ListCategory.valueOfSelf(args.getString("arg_list_type"));
		}
		selectListType(this.listType);

		return view;
	}

	/**
	 * The key and value lists come from the same unmodified HashMap, so their iteration orders
	 * match and onCreate can pair them by index.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntegerArrayList("arg_toolmenu_selection_key", new ArrayList<Integer>(toolmenuSelections.keySet()));
		outState.putIntegerArrayList("arg_toolmenu_selection_value", new ArrayList<Integer>(toolmenuSelections.values()));
		if (this.listType != null) {
			outState.putString("arg_list_type", this.listType.value());
		}

		if (this.recommendData != null) {
			outState.putSerializable("arg_api_recommend", this.recommendData);
		}

		if (this.rankingData != null) {
			outState.putSerializable("arg_api_ranking", this.rankingData);
		}

		if (this.menuPageNo != null) {
			outState.putInt("arg_api_menu_page_no", this.menuPageNo);
		}
	}

	/**
	 * A null view maps to -1, which matches no id, so the call does nothing.
	 */
	@Override
	public void onClick(View v) {
		int vid = v == null ? -1 : v.getId();
		if (vid == R.id.menu) {
			if (isDrawerOpen()) {
				closeDrawer();
			} else {
				openDrawer();
			}
		} else if (vid == R.id.search) {
			MarketSearchFragment dialog = MarketSearchFragment.newInstance(this, getMarketCategory());
			ActivityUtils.showDialog(getActivity(), dialog);
		} else if (vid == R.id.recommend) {
			// Clearing the cache forces a network fetch, since the load task returns early without
			// a request while data is cached.
			this.recommendData = null;
			selectListType(ListCategory.RECOMMEND);
		} else if (vid == R.id.ranking) {
			this.rankingData = null;
			selectListType(ListCategory.RANKING);
		}
	}

	/**
	 * Back is consumed only while the drawer is open: it steps the menu back one page, or closes
	 * the drawer on page 0; otherwise it falls through to default handling.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if (isDrawerOpen()) {
				// ページを1つ戻す。最初のページの場合はツールメニュー全体を閉じる
				if (popPage() == false) {
					closeDrawer();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Routes a tap to either the product detail screen or a market request on the host activity;
	 * row types other than banners and products are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Object item = adapterView.getItemAtPosition(position);

		ItemKind kind = null;
		String next = null;
		if (item instanceof BannerValue) {
			// バナークリック時
			BannerValue banner = (BannerValue)item;
			kind = (banner.action == null ? null : ItemKind.valueOfSelf(banner.action.type));
			next = (banner.action == null ? null : banner.action.value);
			// Only banners whose action kind is ITEM open the detail screen directly; other
			// banners fall through to the market request with their action value.
			if (ItemKind.ITEM.equals(kind)) {
				// 商品の場合は商品詳細画面へ遷移
				Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
				intent.putExtra("product_id", next);

				// 起動
				getActivity().startActivityForResult(intent, 13);
				return;
			}

		} else if (item instanceof ProductDetail) {
			// ランキング、おすすめクリック時
			ProductDetail product = (ProductDetail)item;
			// A product that is itself item info opens the detail screen regardless of its
			// subtype.
			if (product.isItemInfo()) {
				// 商品情報そのものの場合は商品詳細画面へ遷移
				Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
				intent.putExtra("product_id", product.getProductId());

				// 起動
				getActivity().startActivityForResult(intent, 13);
				return;
			}

			if (item instanceof RecommendValue) {
				RecommendValue recommend = (RecommendValue)item;
				kind = (recommend.action == null ? null : ItemKind.valueOfSelf(recommend.action.type));
				next = (recommend.action == null ? null : recommend.action.value);
			} else if (item instanceof RankingValue) {
				RankingValue ranking = (RankingValue)item;
				kind = ItemKind.ITEM;
				next = ranking.productId;
			}
		} else {
			return;
		}
		// Kind maps to list category: CP to CP, GROUP to GROUP, anything else including null to
		// DEFAULT, with the action value passed as the next key.
		FragmentActivity activity = getActivity();
		if (activity instanceof OnMarketRequestListener) {
			((OnMarketRequestListener)activity).onMarketRequested(null, (ItemKind.CP.equals(kind) ? ListCategory.CP : (ItemKind.GROUP.equals(kind) ? ListCategory.GROUP : ListCategory.DEFAULT)), next, null, getMarketCategory());
		} else {
			throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
		}
	}

	/**
	 * Fetches the next ranking page with the stored page parameter and the subclass header,
	 * appends it to the cached ranking, and redraws the whole list.
	 */
	@Override
	public void onShowMore() {
		final Gender gender = Gender.valueOfSelf(GeneralSettings.getInstance().getInt("recommend_gender", Gender.BOTH.value()));
		// The task holds the activity weakly and returns null when it has been collected, which
		// leaves the cached list unchanged.
		final WeakReference<Activity> weak = new WeakReference<Activity>(getActivity());
		new DialogAsyncTask<Void, Void, RankingList>(getActivity(), this) {
			@Override
			protected RankingList doInBackground(Void... params) {
				Activity activity = weak.get();
				if (activity == null) {
					return null;
				}
				PagedListApi api = null;
				try {
					api = new PagedListApi(
							new AccountContext(activity, new AccountHttpTransport(activity, AndroidHttp.newCompatibleTransport(), new ObjectMapper())),
							QuatefenApplication.getInstance().getAccountId());
					return api.getRankings(getMarketHeader(), gender, null, null, rankingData.nextPageParm);

				} catch (IOException e) {
					if (AppBuildConfig.debugEnabled) {
						Log.e(TAG, "Failed to query market. (Ranking onShowMore)", e);
					}
					return null;

				} finally {
					if (api != null) {
						try {
							api.close();
						} catch (IOException e) {
							// 閉じれない場合もある
						}
					}
				}
			}

			@Override
			protected void onPostExecute(RankingList rankingList) {
				super.onPostExecute(rankingList);

				// バナーと商品の読み込み
				if (rankingData == null) {
					rankingData = new RankingList();
				}
				if (rankingData.banners == null) {
					rankingData.banners = new ArrayList<BannerValue>();
				}
				if (rankingData.rank == null) {
					rankingData.rank = new ArrayList<>();
				}
				// A null response from a failed request skips the merge, so the list is redrawn
				// from cached data alone.
				if (rankingList != null) {
					if (rankingList.banners != null) {
						rankingData.banners.addAll(rankingList.banners);
					}
					if (rankingList.rank != null) {
						rankingData.rank.addAll(rankingList.rank);
					}
					// The parameter is kept only when the response sets nextPage true; e.g.
					// nextPage false with parameter "p" stores null, so nextPage becomes false and
					// updateList gets null.
					rankingData.nextPageParm = rankingList.nextPage != null && rankingList.nextPage ? rankingList.nextPageParm : null;
					rankingData.nextPage = !TextUtils.isEmpty(rankingData.nextPageParm);
				}
				List<BannerValue> banners = new ArrayList<BannerValue>();
				List<ProductDetail> products = new ArrayList<ProductDetail>();
				if (rankingData.banners != null) {
					for (BannerValue banner : rankingData.banners) {
						banners.add(banner);
					}
				}
				String nextPageParm = null;
				if (rankingData.rank != null) {
					for (ProductDetail product : rankingData.rank) {
						products.add(product);
					}
					nextPageParm = rankingData.nextPageParm;
				}
				updateList(banners, products, nextPageParm);
			}
		}.execute();
	}

	/**
	 * Posts the request through a Handler on the calling thread's looper, so navigation runs after
	 * the current search callback returns instead of inside it.
	 */
	@Override
	public void onSearch(final String word) {
		final WeakReference<Activity> weak = new WeakReference<Activity>(getActivity());
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Activity activity = weak.get();
				if (activity != null) {
					// The activity is rechecked when the message runs, and nothing happens if it
					// has been collected meanwhile.
					if (activity instanceof MarketFragmentBase.OnMarketRequestListener) {
						((MarketFragmentBase.OnMarketRequestListener)activity).onMarketRequested(getString(R.string.markets__search_text), ListCategory.DEFAULT, null, word, getMarketCategory());
					} else {
						throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
					}
				}
			}
		});
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	/**
	 * Reapplies the first page's selection with width -1, since page 0 has no earlier page, and
	 * records page 0 as shown.
	 */
	@Override
	public void onDrawerOpened(View drawerView) {
		ListAdapter adapter = getPageAdapter(0);
		if (adapter != null) {
			// 選択状態を維持
			applySelection(adapter, 0, -1);
		}
		this.menuPageNo = 0;
	}

	/**
	 * Returning to page 0 and clearing menuPageNo means a closed drawer saves no page and
	 * recreates with no page pre-filled.
	 */
	@Override
	public void onDrawerClosed(View drawerView) {
		if (toolmenuPager != null) {
			toolmenuPager.setCurrentItem(0);
		}
		this.menuPageNo = null;
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Reapplies the selection using the row chosen on the previous page; e.g. after picking row 3
	 * on page 0, selecting page 1 calls applySelection with width 3.
	 */
	@Override
	public void onPageSelected(int position) {
		ListAdapter adapter = getPageAdapter(position);
		if (adapter != null) {
			// 選択状態を維持
			applySelection(adapter, position, getPageWidth(position));
		}
		this.menuPageNo = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Returns the row selected on the page before pageIndex, or -1 when none is stored; page 0
	 * always yields -1 because no page -1 is ever stored.
	 */
	@Override
	public int getPageWidth(int pageIndex) {
		Integer widthWeight = toolmenuSelections.get(pageIndex - 1);
		return widthWeight == null ? -1 : widthWeight;
	}

	/**
	 * Called by menu row clicks; records the tapped row as the selection for its page, replacing
	 * any earlier one, and ignores the row text and width.
	 */
	@Override
	public void onPageScrolled(int pageIndex, int pageMember, Object pageObject, int pageWidth) {
		toolmenuSelections.put(pageIndex, pageMember);
	}

	/**
	 * Banner rows come first and product rows follow in the merged list; the two parts are kept in
	 * fields so updateList can refill them in place.
	 */
	protected BaseAdapter createAdapter() {
		MergeAdapter adapter = new MergeAdapter();
		bannerAdapter = new BannerAdapter(getActivity());
		adapter.addAdapter(bannerAdapter);
		rankAdapter = new ProductAdapter(getActivity());
		rankAdapter.setFragment(this);
		adapter.addAdapter(rankAdapter);
		return adapter;
	}

	/**
	 * Any category other than RANKING, including null, loads recommendations.
	 */
	protected void loadMarket(MarketCategory market, ListCategory list) {
		if (ListCategory.RANKING.equals(list)) {
			loadRanking(market);
		} else {
			loadRecommend(market);
		}
	}

	/**
	 * おすすめの読み込み
	 * @param market マーケットカテゴリ
	 */
	protected void loadRecommend(final MarketCategory market) {
		final Gender gender = Gender.valueOfSelf(GeneralSettings.getInstance().getInt("recommend_gender", Gender.BOTH.value()));
		new DialogAsyncTask<Void, Void, ThemeCatalog>(getActivity(), this) {
			@Override
			protected ThemeCatalog doInBackground(Void... params) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return null;
				}
				PagedListApi api = null;
				try {
					// Cached data skips the request; the null result then makes onPostExecute
					// rebuild the list from the cache without merging.
					if (recommendData != null) {
						return null;
					}
					api = new PagedListApi(
							new AccountContext(activity, new AccountHttpTransport(activity, AndroidHttp.newCompatibleTransport(), new ObjectMapper())),
							QuatefenApplication.getInstance().getAccountId());
					return api.getRecommendations(market, gender);

				} catch (IOException e) {
					if (AppBuildConfig.debugEnabled) {
						Log.e(TAG, "Failed to query market. (Recommend)", e);
					}
					return null;

				} finally {
					if (api != null) {
						try {
							api.close();
						} catch (IOException e) {
							// 閉じれない場合もある
						}
					}
				}
			}

			@Override
			protected void onPostExecute(ThemeCatalog themeCatalog) {
				super.onPostExecute(themeCatalog);

				// バナーと商品の読み込み
				if (recommendData == null) {
					recommendData = new ThemeCatalog();
				}
				if (recommendData.banners == null) {
					recommendData.banners = new ArrayList<BannerValue>();
				}
				if (recommendData.recommendations == null) {
					recommendData.recommendations = new ArrayList<>();
				}
				if (themeCatalog != null) {
					if (themeCatalog.banners != null) {
						recommendData.banners.addAll(themeCatalog.banners);
					}
					if (themeCatalog.recommendations != null) {
						recommendData.recommendations.addAll(themeCatalog.recommendations);
					}
				}

				List<BannerValue> banners = new ArrayList<BannerValue>();
				List<ProductDetail> products = new ArrayList<ProductDetail>();
				if (recommendData.banners != null) {
					for (BannerValue banner : recommendData.banners) {
						banners.add(banner);
					}
				}
				if (recommendData.recommendations != null) {
					for (ProductDetail recommend : recommendData.recommendations) {
						products.add(recommend);
					}
				}
				// Recommendations are shown as a single page, so no next-page parameter is passed.
				updateList(banners, products, null);
			}
		}.execute();
	}

	/**
	 * ランキングの読み込み
	 * @param market マーケットカテゴリ
	 */
	protected void loadRanking(final MarketCategory market) {
		final Gender gender = Gender.valueOfSelf(GeneralSettings.getInstance().getInt("recommend_gender", Gender.BOTH.value()));
		new DialogAsyncTask<Void, Void, RankingList>(getActivity(), this) {
			@Override
			protected RankingList doInBackground(Void... params) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return null;
				}
				PagedListApi api = null;
				try {
					// A cached ranking, e.g. one restored after recreation, is redrawn without a
					// request.
					if (rankingData != null) {
						return null;
					}
					api = new PagedListApi(
							new AccountContext(activity, new AccountHttpTransport(activity, AndroidHttp.newCompatibleTransport(), new ObjectMapper())),
							QuatefenApplication.getInstance().getAccountId());
					return api.getRankings(market, gender, null, null, null);

				} catch (IOException e) {
					if (AppBuildConfig.debugEnabled) {
						Log.e(TAG, "Failed to query market. (Ranking)", e);
					}
					return null;

				} finally {
					if (api != null) {
						try {
							api.close();
						} catch (IOException e) {
							// 閉じれない場合もある
						}
					}
				}
			}

			@Override
			protected void onPostExecute(RankingList rankingList) {
				super.onPostExecute(rankingList);

				// バナーと商品の読み込み
				if (rankingData == null) {
					rankingData = new RankingList();
				}
				if (rankingData.banners == null) {
					rankingData.banners = new ArrayList<BannerValue>();
				}
				if (rankingData.rank == null) {
					rankingData.rank = new ArrayList<>();
				}
				if (rankingList != null) {
					if (rankingList.banners != null) {
						rankingData.banners.addAll(rankingList.banners);
					}
					if (rankingList.rank != null) {
						rankingData.rank.addAll(rankingList.rank);
					}
					// nextPage is recomputed from whether a parameter was kept, so both fields
					// stay consistent for onShowMore.
					rankingData.nextPageParm = rankingList.nextPage != null && rankingList.nextPage ? rankingList.nextPageParm : null;
					rankingData.nextPage = !TextUtils.isEmpty(rankingData.nextPageParm);
				}
				List<BannerValue> banners = new ArrayList<BannerValue>();
				List<ProductDetail> products = new ArrayList<ProductDetail>();
				if (rankingData.banners != null) {
					for (BannerValue banner : rankingData.banners) {
						banners.add(banner);
					}
				}
				String nextPageParm = null;
				if (rankingData.rank != null) {
					for (ProductDetail product : rankingData.rank) {
						products.add(product);
					}
					nextPageParm = rankingData.nextPageParm;
				}
				updateList(banners, products, nextPageParm);
			}
		}.execute();
	}

	/**
	 * リストデータの更新
	 */
	protected void updateList(List<BannerValue> banners, List<ProductDetail> products, String nextPageParm) {
		ListAdapter adapter = listView == null ? null : listView.getAdapter();
		if (!(adapter instanceof MergeAdapter)) {
			return;
		}
		BannerAdapter bannerAdapter = this.bannerAdapter;
		ProductAdapter rankAdapter = this.rankAdapter;
		if (bannerAdapter != null) {
			bannerAdapter.clear();
			if (banners != null) {
				bannerAdapter.addAll(banners);
			}
			bannerAdapter.notifyDataSetChanged();
		}
		if (rankAdapter != null) {
			rankAdapter.clear();
			// The product adapter receives the paging parameter together with its rows; null is
			// passed when there is no further page.
			rankAdapter.nextPageParm = nextPageParm;
			if (products != null) {
				rankAdapter.addAll(products);
			}
			rankAdapter.notifyDataSetChanged();
		}
		((MergeAdapter)adapter).notifyDataSetChanged();
	}

	/**
	 * 指定のページから選択されたリストの取得
	 */
	protected ListAdapter getPageAdapter(int pageIndex) {
		// Looks up the pager child by position and returns its list's adapter, or null when the
		// pager is unbound, the index is out of range, or the child holds no ListView.
		View pageView = toolmenuPager == null || pageIndex < 0 || pageIndex >= toolmenuPager.getChildCount()
				? null : toolmenuPager.getChildAt(pageIndex);
		View listView = pageView == null ? null : pageView.findViewById(R.id.list);
		return listView instanceof ListView ? ((ListView)listView).getAdapter() : null;
	}

	/**
	 * ページに表示する項目を返す。
	 */
	protected abstract Object[] getPageItems(int pageIndex);

	/**
	 * 選択状態を反映させる
	 */
	protected abstract void applySelection(ListAdapter adapter, int pageIndex, int widthWeight);

	/**
	 * マーケットカテゴリ（ヘッダ）を返す。
	 */
	protected abstract MarketCategory getMarketHeader();

	/**
	 * 検索ドロワーが開いているか？
	 * @return 開いている場合はtrue
	 */
	protected boolean isDrawerOpen() {
		// Returns false until the drawer views are bound, so key and click handlers are safe to
		// call early.
		return drawerLayout != null && toolmenuContainer != null ? drawerLayout.isDrawerOpen(toolmenuContainer) : false;
	}

	/**
	 * 検索ドロワーを開く
	 */
	protected void openDrawer() {
		if (drawerLayout != null && toolmenuContainer != null) {
			drawerLayout.openDrawer(toolmenuContainer);
		}
	}

	/**
	 * 検索ドロワーを閉じる
	 */
	protected void closeDrawer() {
		if (drawerLayout != null && toolmenuContainer != null) {
			drawerLayout.closeDrawer(toolmenuContainer);
		}
	}

	/**
	 * リストを選択
	 */
	protected void selectListType(ListCategory list) {
		// Exactly one of the two buttons ends up selected; the type is stored before loading so
		// onSaveInstanceState saves the new choice.
		recommendButton.setSelected(false);
		rankingButton.setSelected(false);
		if (ListCategory.RANKING.equals(list)) {
			rankingButton.setSelected(true);
		} else {
			recommendButton.setSelected(true);
		}
		this.listType = list;
		loadMarket(getMarketHeader(), list);
	}

	/**
	 * 現在表示しているツールメニューのページを戻して選択
	 *
	 * @return 戻す場合はtrue（最初のページで無い場合）
	 */
	protected boolean popPage() {
		// Drops the current page's selection before stepping back, so the page it fed is no longer
		// pre-selected; on page 0 it returns false so the caller closes the drawer.
		if (toolmenuPager == null) {
			return false;
		}

		int position = toolmenuPager.getCurrentItem();
		if (position > 0) {
			toolmenuSelections.remove(position);
			toolmenuPager.setCurrentItem(position - 1);
			return true;
		}

		return false;
	}

	/**
	 * ツールメニューの各ページのアダプタを生成する
	 *
	 * @param context コンテキスト
	 * @param menuPageNo ツールメニューのページ番号
	 * @param pageCallback ページコールバックリスナ
	 */
	protected PagerAdapter createPagerAdapter(Context context, Integer menuPageNo, ToolmenuViewPager.PageCallback pageCallback) {
		// Subclasses can override this to build a different pager; the default gives the initial
		// page and the callback to ToolmenuPagerAdapter.
		return new ToolmenuPagerAdapter(context, menuPageNo, pageCallback);
	}

	/**
	 * ツールメニューの内容を生成するアダプタを生成する
	 * @param context コンテキスト
	 * @param pageIndex ページ
	 * @param listener ページ選択リスナ
	 */
	protected ListAdapter createToolmenuAdapter(Context context, int pageIndex, ToolmenuViewPager.PageCallback listener) {
		// Called once per page from ToolmenuPagerAdapter; items are filled only when the adapter
		// is an ArrayAdapter, as the default one is.
		return new ToolmenuListAdapter(context, pageIndex, listener);
	}

	/**
	 * ツールメニューページのアダプタ
	 */
	protected class ToolmenuPagerAdapter extends PagerAdapter {

		/**
		 * Held weakly so the adapter does not keep the fragment alive through the callback.
		 */
		private final WeakReference<PageCallback> listenerRef;

		private final Integer initialPage;

		private LayoutInflater inflater;

		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param initialPage 初期表示ページ
		 * @param listener ページ選択リスナ
		 */
		public ToolmenuPagerAdapter(Context context, Integer initialPage, PageCallback listener) {
			this.inflater = LayoutInflater.from(context);
			this.listenerRef = new WeakReference<PageCallback>(listener);
			this.initialPage = initialPage;
		}

		@Override
		public int getCount() {
			// The pager always reports ten pages, whether or not a page has items.
			return 10;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// リストを生成
			View pageView = inflater.inflate(R.layout.item_market_toolmenu_page, null, false);
			ListView listView = (ListView)pageView.findViewById(R.id.list);
			ListAdapter adapter = createToolmenuAdapter(listView.getContext(), position, listenerRef.get());
			// Only the initial page is filled from getPageItems here; the other pages start empty.
			if (initialPage != null && initialPage == position) {
				if (adapter instanceof ArrayAdapter<?>) {
					((ArrayAdapter<Object>)adapter).addAll(getPageItems(position));
				}
			}
			listView.setAdapter(adapter);

			// コンテナに追加
			container.addView(listView);
			// The page view is returned and later removed as the list view itself, so destroyItem
			// and isViewFromObject compare against that object.
			ToolbarBinder.bindDefault(pageView);
			return listView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object instanceof View) {
				container.removeView((View)object);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches by equality against the list view returned from instantiateItem.
			return view.equals(object);
		}
	};

	/**
	 * ツールメニュー項目のアダプタ
	 */
	protected class ToolmenuListAdapter extends ArrayAdapter<String> {

		private final int pageIndex;

		private final WeakReference<PageCallback> listenerRef;

		/**
		 * コンストラクタ
		 */
		public ToolmenuListAdapter(Context context, int pageIndex, PageCallback listener) {
			// Each row uses the menu item layout and its text view to show the string items.
			super(context, R.layout.item_market_toolmenu, com.salesforce.androidsdk.R.id.text);
			this.pageIndex = pageIndex;
			this.listenerRef = new WeakReference<PageCallback>(listener);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// アイテムを生成
			View view = super.getView(position, convertView, parent);

			// テキストビューにリスナを設定
			final int pageIndex = this.pageIndex;
			// A fresh weak reference per row keeps the click handler from holding the callback
			// strongly.
			final WeakReference<PageCallback> listener = new WeakReference<PageCallback>(this.listenerRef.get());
			TextView textView = (TextView)view.findViewById(com.salesforce.androidsdk.R.id.text);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PageCallback ref = listener.get();
					if (ref != null) {
						// Reports the page index, the tapped row and its text; onPageScrolled in
						// the fragment stores the row as that page's selection.
						ref.onPageScrolled(pageIndex, position, ((TextView)v).getText(), ref.getPageWidth(position));
					}
				}
			});

			ToolbarBinder.bindDefault(view);
			return view;
		}
	}

}
