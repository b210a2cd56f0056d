/*
 * Hosts a refill model (RefillView2) and its view inside a container from the subclass, with an
 * optional DataListView beside it. resolveRefillKind picks the mode, ensureRefill builds the
 * matching model on the draw executor, and applyRefillKind creates, reuses or removes the views
 * and lays them out by screen orientation. onCreate builds two executors and onDestroy stops them:
 * a cached pool for drawing that is passed to each model, and a single thread for the data list.
 * Callbacks from the refill view set the list's selected date and range. Item selections open a
 * detail activity or an external URI.
 */
package com.quatefen.open.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quatefen.open.EventManager;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.pasona.session.PasonaSessionHelper;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.view.datalist.DataListView;
import com.quatefen.open.view.refill.MonthlyRefill;
import com.quatefen.open.view.refill.RefillTimeviewFragment;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.view.CalendarHostView;
import com.quatefen.sdk_ui.view.CalendarView2;
import com.quatefen.sdk_ui.view.SelectableRefillView;
import com.quatefen.sdk_ui.view.SimpleRefillView;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.RefillView;
import com.quatefen.sdk_ui.view.refill.RefillView2;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.pasonatquila.pasonamypage.R;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 再配置機能を持つFragmentの基底クラス
 *
 */
public abstract class AbstractRefillFragment extends BaseFragment implements
		View.OnKeyListener,
		DataListView.ItemSelectionListener,
		DataListView.ScrollOffsetProvider,
		SelectableRefillView.RefillSelectionListener,
		SelectableRefillView.RefillListener,
		SelectableRefillView.RefillMarker,
		SelectableRefillView.RefillActionListener {

	/**
	 * Returned by resolveRefillKind only when valueOfSelf gives null both for the stored last-used
	 * setting and for "monthly".
	 */
	private static final ViewMode DEFAULT_REFILL_KIND = ViewMode.TIMEVIEW;

	// ------------------------
	//  再配置モード
	// ------------------------
	/** 再配置モード */
	private ViewMode refillKind;

	// ------------------------
	//  ビュー
	// ------------------------
	/** 再配置 */
	private SelectableRefillView refillView;
	/** データリスト */
	private DataListView dataListView;

	// ------------------------
	//  再配置モデル
	// ------------------------
	/** 再配置モデル */
	private RefillView2 refill;


	// ------------------------
	//  データ・スレッド
	// ------------------------
	/** ロガー用タグ */
	private final String logTag = getClass().getSimpleName();
	/** スレッドプール */
	private ExecutorService drawExecutor;
	/** データリスト用スレッドプール */
	private ExecutorService dataListExecutor;


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// On recreation the mode comes from "arg_refill_kind", written by onSaveInstanceState.
		// Otherwise it stays null and resolveRefillKind falls back to settings.
		super.onCreate(savedInstanceState);

		// 再配置モードを保存状態から読み込む
		refillKind = null;
		if (savedInstanceState != null && savedInstanceState.containsKey("arg_refill_kind")) {
			refillKind = ViewMode.valueOfSelf(savedInstanceState.getString("arg_refill_kind"));
		}

		// スレッドプールを生成
		drawExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				// Threads are named after the concrete subclass, so each fragment's draw threads
				// can be told apart in logs.
				Thread t = new Thread(r, logTag + ":drawRefill");
				t.setPriority(Thread.NORM_PRIORITY);
				t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						if(AppBuildConfig.debugEnabled) {
							// Uncaught exceptions on pool threads are logged only in debug builds.
							Log.e(logTag, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", thread.getId(), thread.getName()), ex);
						}
					}
				});
				AppUtils.attachCrashHandler(t);
				return t;
			}
		});
		// スレッドプールを生成
		dataListExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				// A fixed pool of one thread runs data list tasks one at a time, in the order they
				// are submitted.
				Thread t = new Thread(r, logTag + ":dataList");
				t.setPriority(Thread.NORM_PRIORITY);
				t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						if(AppBuildConfig.debugEnabled) {
							Log.e(logTag, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", thread.getId(), thread.getName()), ex);
						}
					}
				});
				AppUtils.attachCrashHandler(t);
				return t;
			}
		});
	}

    @Override
    public void onStart() {
        super.onStart();

        RefillView2 refill = getRefill();
        // onStart tells the model a page change happened. onStop scrolls the model back to today.
        if (refill != null) refill.onPageChanged();
    }

    @Override
	public void onResume() {
		super.onResume();

        RefillView2 refill = getRefill();
        // The model reloads its data on every resume.
        if (refill != null) refill.reloadData();
	}

    @Override
    public void onStop() {
        super.onStop();

		RefillView2 refill = getRefill();
		if (refill != null) refill.scrollToToday();
    }

    @Override
	public void onPause() {
		super.onPause();

		RefillView2 refill = getRefill();
		if(refill != null) {
            // Cell selection does not survive a pause.
            refill.clearSelection();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (refillKind != null) {
			// Saves value(), which ViewMode.valueOfSelf turns back into the mode in onCreate. If
			// no mode was ever applied, nothing is saved.
			outState.putString("arg_refill_kind", refillKind.value());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// スレッドプールを停止
		dataListExecutor.shutdown();
		try {
			// A timeout of zero does not wait. If tasks are still running, shutdownNow interrupts
			// them at once, so onDestroy never blocks. The same applies to the draw pool below.
			if(!dataListExecutor.awaitTermination(0, TimeUnit.MILLISECONDS)) {
				dataListExecutor.shutdownNow();
			}
		} catch (InterruptedException ignored) {
			dataListExecutor.shutdownNow();
		}
		// スレッドプールを停止
		drawExecutor.shutdown();
		try {
			if(!drawExecutor.awaitTermination(0, TimeUnit.MILLISECONDS)) {
				drawExecutor.shutdownNow();
			}
		} catch (InterruptedException ignored) {
			drawExecutor.shutdownNow();
		}

		// クリア
		if(this.refill != null) {
			// The model's cells are invalidated after both pools have been told to stop.
			this.refill.invalidateCells();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// The back key first closes an open data list, then clears a selected cell. Each consumes
		// the event. If neither applies, false is returned and normal handling goes on.
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// 戻るキー
				DataListView dataListView = this.dataListView;
				if(dataListView != null && dataListView.isOpen()) {
					// リストを閉じる
					dataListView.toggle();
					return true;
				}
				SelectableRefillView refillView = this.refillView;
				if(refillView != null && refillView.getSelection() != null) {
					// セル選択を解除
					refillView.setSelection(null);
					return true;
				}
			}
		}
		return false;
	}

	// ************************
	//  再配置の操作
	// ************************
	/**
	 * 再配置の種類適用し、再配置を生成する
	 * @param refillKind 再配置の種類
	 */
	protected synchronized void applyRefillKind(final ViewMode refillKind) {
		// The mode is stored before ensureRefill so that resolveRefillKind returns it. The model
		// is built or replaced even when the container check below fails.
		this.refillKind = refillKind;

		final RefillView2 refill = ensureRefill();
		final ViewGroup refillContainer = getRefillContainer();
		if(refillContainer == null) {
			if(AppBuildConfig.debugEnabled) Log.e(logTag, "refill container view is not exist.");
			return;
		}

		final Context subContext = refillContainer.getContext();
		// ビューの生成と配置
		int orientationState = subContext.getResources().getConfiguration().orientation;
		// Whether the data list is shown depends only on the model's isLoading().
		final boolean hasDataList = refill.isLoading();
		// Existing views are found by fixed ids, so repeated calls reuse them instead of stacking
		// new ones.
		SelectableRefillView refillView = (SelectableRefillView) refillContainer.findViewById(R.id.refill_view);
		DataListView dataListView = (DataListView) refillContainer.findViewById(R.id.datalist_view);
		// カレンダー
		if(refill instanceof RefillView) {
			CalendarHostView calendarView = null;
			// A view of the right type is reused. One of the wrong type is removed and replaced by
			// a new CalendarView2.
			if(refillView instanceof CalendarHostView) {
				calendarView = (CalendarHostView)refillView;
			} else {
				if(refillView != null) {
					// ビューを破棄
					refillContainer.removeView((View) refillView);
					refillView = null;
				}
				calendarView = new CalendarView2(subContext);
			}
			// Without a list the view fills the container. With a list in landscape it wraps its
			// width and the list takes the rest of the width. In portrait it wraps its height and
			// the list takes the rest of the height.
			calendarView.setLayoutParams(!hasDataList ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
					: orientationState == Configuration.ORIENTATION_LANDSCAPE ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
					: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			calendarView.setId(R.id.refill_view);
			calendarView.setOnStateChangedListener(this);
			calendarView.setOnCellClickedListener(this);
			calendarView.setOnHeaderClickedListener(this);
			calendarView.setOnChangeCurrentPositionListener(this);
			calendarView.setRefill(refill);
			// refillView is null here only if no view existed or the old one was just removed, so
			// only then is the new view added. A reused view keeps its place.
			if(refillView == null) {
				// 初めての生成ならビューを追加
				refillContainer.addView((View) calendarView);
			}
			refillView = calendarView;
		} else {
			// シンプルビュー
			SimpleRefillView simpleRefillView = null;
			if(refillView instanceof SimpleRefillView) {
				simpleRefillView = (SimpleRefillView)refillView;
			} else {
				if(refillView != null) {
					// ビューを破棄
					refillContainer.removeView((View) refillView);
					refillView = null;
				}
				simpleRefillView = new SimpleRefillView(subContext);
			}
			// Unlike the calendar view, the simple view gets no listeners from this fragment.
			simpleRefillView.setId(R.id.refill_view);
			simpleRefillView.setLayoutParams(!hasDataList ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
					: orientationState == Configuration.ORIENTATION_LANDSCAPE ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
					: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			simpleRefillView.setRefill(refill);
			if(refillView == null) {
				// 初めての生成ならビューを追加
				refillContainer.addView(simpleRefillView);
			}
			refillView = simpleRefillView;
		}

		if(hasDataList) {
			// リスト
			final boolean isNewDataList = dataListView == null;
			if(isNewDataList) {
				dataListView = new DataListView(subContext);
			}
			dataListView.setId(R.id.datalist_view);
			// Weight 1 with zero size along the container's axis lets the list fill whatever space
			// the refill view leaves.
			dataListView.setLayoutParams(orientationState == Configuration.ORIENTATION_LANDSCAPE ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
			dataListView.setTargetFragment(this);
			// List work runs on the single-thread executor owned by this fragment.
			dataListView.setExecutorService(dataListExecutor);
			if(isNewDataList) {
				// 初めての生成ならビューを追加
				refillContainer.addView(dataListView);
			}
		} else if(dataListView != null) {
			// ビューを破棄
			refillContainer.removeView(dataListView);
			dataListView = null;
		}
		// The fields are written only at the end, so an early return leaves the previous views in
		// them.
		this.refillView = refillView;
		this.dataListView = dataListView;
	}

	// ************************
	//  内部的ユーティリティ
	// ************************
	/**
	 * 現在の設定から再配置の種類を解決
	 * @return 再配置の種類
	 */
	protected ViewMode resolveRefillKind() {
		// The order is: explicit or restored mode, then the "last_used_refill_kind" setting, then
		// "monthly", then DEFAULT_REFILL_KIND.
		if(refillKind != null) {
			return refillKind;
		}
		// 前回使用した再配置の種類を取得
		ViewMode lastUsedRefillKind = ViewMode.valueOfSelf(GeneralSettings.getInstance().getStringSetting("last_used_refill_kind"));
		if(lastUsedRefillKind != null) {
			return lastUsedRefillKind;
		}
		ViewMode refillKind = ViewMode.valueOfSelf("monthly");
		if(refillKind != null) {
			return refillKind;
		}
		return DEFAULT_REFILL_KIND;
	}

	/**
	 * 再配置モデルを用意し、そのモデルを返却。
	 * @return 再配置モデル
	 */
	protected synchronized RefillView2 ensureRefill() {
		ViewMode refillKind = resolveRefillKind();
		// The model is rebuilt when there is none or when the resolved mode differs from
		// refill.getEventStore(). The old model's cells are invalidated before it is dropped.
		if(refill == null || !refillKind.equals(refill.getEventStore())) {
			if(refill != null) {
				refill.invalidateCells();
				refill = null;
			}
			// 再配置の種類に応じて生成を分岐
			switch(refillKind) {
				case MONTHLY: {
					refill = new MonthlyRefill(drawExecutor, EventManager.getDefault());
					break;
				}
				case TIMEVIEW: {
					refill = new RefillTimeviewFragment(drawExecutor, EventManager.getDefault());
					((RefillTimeviewFragment)refill).setHost(this);
					break;
				}
				default: {
					// サポートしないモード
					throw new IllegalArgumentException("Unsupported refill : " + refillKind);
				}
			}
		}
		return refill;
	}

	/**
	 * Replacing the model invalidates the previous model's cells first.
	 */
	protected synchronized void setRefill(RefillView2 refill) {
		if (this.refill != null) {
			this.refill.invalidateCells();
			this.refill = null;
		}
		this.refill = refill;
	}

	protected synchronized RefillView2 getRefill() {
		return this.refill;
	}

	protected ExecutorService getDrawExecutor() {
		return drawExecutor;
	}

	@Override
	public int getScrollOffset() {
		RefillView2 refill = this.refill;
		if(refill != null && refill.isLoading()) {
			// 再配置ビューの幅の5/7をオフセットとする
			SelectableRefillView refillView = this.refillView;
			View view = refillView instanceof View ? (View) refillView : null;
			int width = view != null ? view.getWidth() : 0;
			// The offset is five sevenths of the refill view's width. For a width of 700 px this
			// gives 700 / 7 × 5 = 500. A missing or not yet measured view gives 0.
			return width > 0 ? Math.round(width / 7f * 5f) : width;
		}
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSelected(EventItem item) {
		FragmentActivity activity = getActivity();
		if (activity == null || item == null) {
			return;
		}

		// A non-empty alternativeUri takes priority and is opened with ACTION_VIEW. A missing
		// handler is only logged.
		if(item.event != null && !TextUtils.isEmpty(item.event.alternativeUri)) {
			// イベントURLが指定されていれば、それ優先でURLを開く
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.addCategory(Intent.CATEGORY_DEFAULT);
			myIntent.setData(Uri.parse(item.event.alternativeUri));
			try {
				startActivity(myIntent);
			} catch (ActivityNotFoundException ex) {
				Log.e("ActivityNotFound", "No activity found for URI:" + item.event.alternativeUri);
			}
		} else if(item.event != null && item.event.id != null && item.event.id >= 0){
			// イベント詳細を開く
			Intent myIntent = new Intent(activity, EventDetailActivity.class);
			// The detail screen gets the event's package as "service_type", its id, and its begin
			// time when present. It is opened with request code 19.
			myIntent.putExtra("service_type", item.event.packageName);
			myIntent.putExtra("id", item.event.id.longValue());
			if(item.event.begin != null) {
				myIntent.putExtra("selected_date", item.event.begin);
			}
			startActivityForResult(myIntent, 19);
		}
	}

    @Override
    public void onItemSelected(QuatefenContract.PasonaEvent item) {
        FragmentActivity activity = getActivity();
        if (activity == null || item == null) {
            return;
        }
        // Only rows with a non-negative rowId open the detail screen, tagged with the WORK_TIME
        // source.
        if(item != null && item.rowId != null && item.rowId >= 0){
            // イベント詳細を開く
            Intent myIntent = new Intent(activity, EventDetailActivity.class);
            myIntent.putExtra("service_type", CalendarSource.WORK_TIME.value());
            myIntent.putExtra("id", item.rowId.longValue());
            startActivityForResult(myIntent, 19);
        }
    }

    @Override
    public void onItemSelected(EventLink e) {
        // e must be non-null. A non-empty URL is passed through buildSsoUrl before it is opened.
        final String url = e.getUrl();
        if (!TextUtils.isEmpty(url)) {
            final String ssoUrl = PasonaSessionHelper.getInstance().buildSsoUrl(getContext(), url, e.getLinkType());
            final Uri uri = Uri.parse(ssoUrl);
            if (uri != null) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e("ActivityNotFound", "No activity found for URL:" + url);
                    ex.printStackTrace();
                }
            }
        } else if (e.getLinkType() == -3 && !TextUtils.isEmpty(e.getLocation())) {
            // 場所のリンクは地図アプリで開く
            final Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(e.getLocation()));
            if (uri != null) {
                // The intent is limited to the Google Maps package. If Maps is not installed, the
                // ActivityNotFoundException is caught and logged.
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.google.android.apps.maps");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e("ActivityNotFound", "No activity found for URI:" + uri);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public void onSelectionChanged(SelectableRefillView calendarView, RefillView2 refill, Point2 point) {
		// The thread check only logs, and only in debug builds. Execution continues off the main
		// thread too.
		if(AppBuildConfig.debugEnabled && !ActivityUtils.isMainThread()) {
			Log.e(calendarView.getClass().getSimpleName(), "RefillView.onCellClicked, Please call from the UI thread!!");
		}

		// Only in list mode with a MONTHLY model: tapping the cell that is already selected opens
		// the list if it is closed.
		if(refill.isLoading() && ValueUtils.containsAny(refill.getEventStore(), new ViewMode[]{ViewMode.MONTHLY})) {
			if(point != null && ValueUtils.equalsNullable(calendarView.getSelection(), point)) {
				DataListView dataListView = this.dataListView;
				if(dataListView != null && !dataListView.isOpen()) {
					// リストを表示
					dataListView.toggle();
				}
			}
		}
	}

	@Override
	public void onAction(SelectableRefillView calendarView, int action, Bundle extras) {
		if(AppBuildConfig.debugEnabled && !ActivityUtils.isMainThread()) {
			Log.e(calendarView.getClass().getSimpleName(), "CalendarView.onStateChanged, Please call from the UI thread!!");
		}

		// Actions other than 2 and 5 are ignored.
		switch(action) {
			case 2: {
				// 再配置モデルの無効化
				SelectableRefillView refillView = (SelectableRefillView) calendarView;
				// ensureRefill may rebuild the model if the mode changed. The view is then bound
				// to whichever model is current.
				refillView.setRefill(ensureRefill());
				break;
			}
			case 5: {
				// 選択セルの変更
				Integer selectedDate = !extras.containsKey("date") ? null : extras.getInt("date");
				if(selectedDate != null) {
					final DataListView dataListView = this.dataListView;
					if(dataListView != null) {
						// 選択セル日を選択
						if(selectedDate.equals(dataListView.getSelectedDate())) {
							// 同じセルが再度選択された場合
							setRefillViewMode(dataListView.getSelectedDate());
						} else {
							// 異なるセルが選択された場合、リスト側の表示も変える
							RefillView2 refill = this.refill;
							// If the model is a RefillView, the second argument is the inverse of
							// isFinished(): true while the model is unfinished, false after. Any
							// other model always passes true.
							if(refill != null && refill.isLoading()) {
								if(refill instanceof RefillView) {
									// リストのデータ選択と選択範囲検索の制御は、リフィルの読み込み状態で判断する
									dataListView.setSelectedDate(selectedDate, !((RefillView)refill).isFinished());
								} else {
									dataListView.setSelectedDate(selectedDate, true);
								}
							}
						}
					}
				} else {
					// 選択セルを未選択にする
					RefillView2 refill = this.refill;
					final DataListView dataListView = this.dataListView;
					// The selection is cleared only while the model is in list mode. The flag
					// follows the same rule as for setSelectedDate.
					if(dataListView != null && refill != null && refill.isLoading()) {
						if(refill instanceof RefillView) {
							// リストのデータ選択と選択範囲検索の制御は、リフィルの読み込み状態で判断する
							dataListView.clearSelectedDate(!((RefillView)refill).isFinished());
						} else {
							dataListView.clearSelectedDate(true);
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public void onRefill(CalendarDate2 date) {
		// Null dates are ignored.
		if(date != null) {
			// リストの対象範囲を更新
			updateDataListRange(date);
		}
	}

	private void updateDataListRange(CalendarDate2 date) {
		RefillView2 refill = this.refill;
		DataListView dataListView = this.dataListView;
		// Only a date equal to the model's selected date updates the list, so refills for other
		// dates leave the range as it is.
		if(refill != null && date.equals(refill.getSelectedDate()) && dataListView != null) {
			// 表示データの範囲を読み込み
			LongLongPair labelRange = refill.createStyle(getActivity());
			// The important range starts today at 00:00:00.000 in the default time zone. It ends
			// one calendar month later minus 1 ms, which is 23:59:59.999 on the previous day.
			final Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long start = calendar.getTimeInMillis();
			calendar.add(Calendar.MONTH, 1);
			long end = calendar.getTimeInMillis() - 1L;
			// 重要リストの範囲を設定
			dataListView.setImportantRange(new LongLongPair(start, end));
			// 雑務リストの範囲を設定
			dataListView.setTaskRange(labelRange);
			// リストのデータを更新
			dataListView.reloadData();
		}
	}

	/**
	 * 選択されている日付を出力。再配置ごとの形式からYYYYDDDに変更する
	 * @return YYYYDDDの選択日付、取得できない場合null
	 */
	protected Integer getSelectedDayNumber() {
		RefillView2 refill = this.refill;
		Integer selectedDate = null;
		// In list mode the day number comes from the data list. Otherwise it is the model's
		// selected date converted by toDayNumber. With no model the result is null.
		if(refill == null) {
			// no-op
		} else if(refill.isLoading()) {
			final DataListView dataListView = this.dataListView;
			if(dataListView != null) {
				selectedDate = dataListView.getSelectedDate();
			}
		} else {
			CalendarDate2 calDate = refill.getSelectedDate();
			if(calDate != null) {
				selectedDate = calDate.toDayNumber();
			}
		}
		return selectedDate;
	}

	/**
	 * 選択されている日付データを出力
	 * @return 選択日付、再配置モデルがない場合null
	 */
	protected CalendarDate2 getRefillData() {
		RefillView2 refill = this.refill;
		return refill == null ? null : refill.getSelectedDate();
	}

	/**
	 * 再配置のモードを変更する
	 * @param position セルの開始位置（YYYYDDD形式）
	 */
	protected abstract void setRefillViewMode(int position);

	/**
	 * 再配置の表示位置を変更する
	 * @param position セルの開始位置（YYYYDDD形式）
	 */
	protected void setRefillPosition(int position) {
		// This does nothing until applyRefillKind has created a view.
		if(refillView != null) {
			refillView.setPositionToDay(position);
		}
	}

	/**
	 * 再配置の表示の設定更新と再描画を行う
	 * @param clearSelection 選択セルのクリア
	 * @param animation アニメーション再生
	 */
	public void refreshViews(boolean clearSelection, boolean animation) {
		SelectableRefillView refillView = this.refillView;
		DataListView dataListView = this.dataListView;
		if(refillView != null) {
			// Updates the refill view's states, then reloads the data list. Each step is skipped
			// if its view does not exist.
			refillView.setStates(clearSelection, animation);
		}
		if(dataListView != null) {
			dataListView.reloadData();
		}
	}

	/**
	 * 再配置を再読み込み、表示を再生成する。
	 */
	public void refresh() {
		// Keeps the current selection and skips animation.
		refreshViews(false, false);
	}

	/**
	 * セルの選択をクリアする
	 */
	protected void clearRefillSelection() {
		if (refillView != null){
			// Does nothing before a refill view exists.
			refillView.reset();
		}
	}

	/**
	 * 再配置の格納するViewGroupを返す。
	 * @return 再配置のViewGroup
	 */
	protected abstract ViewGroup getRefillContainer();
}
