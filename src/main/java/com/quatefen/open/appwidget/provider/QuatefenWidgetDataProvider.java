/*
 * A content provider for home-screen widgets that stores per-widget settings through
 * WidgetSettingStore, returns file paths for cached or freshly drawn images, icons and marks, and
 * flattens a day-by-day event list into cursor rows. The static build*Uri helpers encode each
 * request as path segments plus query parameters, and query and openFile decode those same
 * parameter names, so both sides must change together. onCreate fills the static UriMatcher once
 * per process before any dispatch. The integer codes 101–301 tie each pattern to its branch in
 * query, insert, update, delete and openFile.
 */
package com.quatefen.open.appwidget.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.EventLoader;
import com.quatefen.open.EventManager;
import com.quatefen.open.appwidget.provider.settings.WidgetSettingStore;
import com.quatefen.open.content.cache.AnyCacheStore;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.types.MarkerShape;
import com.quatefen.sdk_common.image.BitmapSizer;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.drawing.EventIconDrawable;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.repository.EventRepository;
import com.quatefen.sdk_ui.util.BitmapCache;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuatefenWidgetDataProvider extends ContentProvider {
	/**
	 * Used as the logging tag and as the prefix of the task names given to runParallel.
	 */
	private static final String logTag = QuatefenWidgetDataProvider.class.getSimpleName();
	/**
	 * Static, so it is shared by every instance of the provider and keeps the shared matcher from
	 * getting the same patterns twice.
	 */
	private static boolean initialized = false;

	private static final Uri baseUri = Uri.parse("content://com.pasonatquila.pasonamypage.appwidget");
	/**
	 * Shared by all instances. A URI that fits no pattern yields NO_MATCH, which falls to the
	 * default branch of each dispatcher.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Stays null until onCreate succeeds; the settings branches of query, insert, update and
	 * delete dereference it without a check.
	 */
	private WidgetSettingStore dataSource = null;

	@Override
	public boolean onCreate() {
		// Double-checked: the outer test skips the lock on later calls, and the inner test stops a
		// second thread that was waiting on the lock from adding the patterns again.
		if(!isInitialized()) {
			synchronized (this) {
				if(!isInitialized()) {
					// 全UriをMatcherに追加する
					addUris(getUriMatcher());
				}
				markInitialized();
			}
		}
		// The result of onCreate is only whether the settings store could be built; it is false if
		// construction throws.
		boolean success = false;
		try {
			success = initDataSource();
		} catch(Exception e) {
		}
		return success;
	}
	
	private boolean initDataSource() {
		dataSource = new WidgetSettingStore();
		return true;
	}

	protected boolean isInitialized() {
		return initialized;
	}

	protected void markInitialized() {
		if(!initialized) {
			synchronized (this) {
				initialized = true;
			}
		}
	}

	protected void addUris(UriMatcher uriMatcher) {
		final String authority = getAuthority();
		uriMatcher.addURI(authority, "widgetsettings/get/*/*",	   101);
		uriMatcher.addURI(authority, "widgetsettings/get/*",	   102);
		uriMatcher.addURI(authority, "widgetsettings/put/*/*",	   103);
		uriMatcher.addURI(authority, "widgetsettings/del/*/*",	   104);
		uriMatcher.addURI(authority, "widgetsettings/del/*",	   105);
		uriMatcher.addURI(authority, "images",	   				   201);
		uriMatcher.addURI(authority, "icons",	   				   202);
		uriMatcher.addURI(authority, "marks",	   				   203);
		uriMatcher.addURI(authority, "events",	   				   301);
	}

	/**
	 * Hook that lets a subclass supply the matcher that onCreate fills.
	 */
	protected UriMatcher getUriMatcher() {
		return uriMatcher;
	}

	public enum UriOperation {
		READ, PUT, DELETE,
	}

	public static Uri buildWidgetSettingsUri(UriOperation method, int widgetId, String key) {
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT).authority("com.pasonatquila.pasonamypage.appwidget").appendPath("widgetsettings");
		switch (method) {
		case READ:
			builder.appendPath("get").appendPath(Integer.toString(widgetId));
			if (key != null) {
				builder.appendPath(key);
			}
			break;
		case PUT:
			builder.appendPath("put").appendPath(Integer.toString(widgetId));
			builder.appendPath(key);
			break;
		case DELETE:
			builder.appendPath("del").appendPath(Integer.toString(widgetId));
			if (key != null) {
				builder.appendPath(key);
			}
			break;
		}
		return builder.build();
	}

	/**
	 * The config travels as its enum ordinal, and query turns it back by indexing
	 * Bitmap.Config.values(). An empty account is left out, so query then reads null for it.
	 */
	public static Uri buildImageUri(Uri imageUri, String account, int maxWidth, int maxHeight, Bitmap.Config config) {
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT).authority("com.pasonatquila.pasonamypage.appwidget").appendPath("images");
		builder.appendQueryParameter("uri", imageUri.toString());
		if(!TextUtils.isEmpty(account)) {
			builder.appendQueryParameter("account", account);
		}
		builder.appendQueryParameter("maxWidth", Integer.toString(maxWidth));
		builder.appendQueryParameter("maxHeight", Integer.toString(maxHeight));
		builder.appendQueryParameter("config", String.valueOf(config.ordinal()));
		return builder.build();
	}

	/**
	 * Returns null when there is no icon URL, so callers must handle the lack of an icon URI.
	 */
	public static Uri buildIconUri(EventData item, int maxWidth, int maxHeight, Bitmap.Config config) {
		if(item == null || TextUtils.isEmpty(item.decoIconUrl)) {
			return null;
		}
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT).authority("com.pasonatquila.pasonamypage.appwidget").appendPath("icons");
		builder.appendQueryParameter("uri", item.decoIconUrl);
		builder.appendQueryParameter("maxWidth", Integer.toString(maxWidth));
		builder.appendQueryParameter("maxHeight", Integer.toString(maxHeight));
		builder.appendQueryParameter("config", String.valueOf(config.ordinal()));
		return builder.build();
	}

	/**
	 * Returns null unless mark text or a shape is present. Missing text is sent as "", so query
	 * always finds a text parameter.
	 */
	public static Uri buildMarkUri(EventData item, int maxWidth, int maxHeight, Bitmap.Config config) {
		if(item == null || (TextUtils.isEmpty(item.decoMarkText) && TextUtils.isEmpty(item.decoMarkShape))) {
			return null;
		}
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT).authority("com.pasonatquila.pasonamypage.appwidget").appendPath("marks");
		builder.appendQueryParameter("text", item.decoMarkText != null ? item.decoMarkText : "");
		builder.appendQueryParameter("shape", item.decoMarkShape);
		// colorFill is sent only together with colorId, which matches query reading colorFill only
		// inside its colorId check.
		if(!TextUtils.isEmpty(item.decoMarkColorId)) {
			builder.appendQueryParameter("colorId", item.decoMarkColorId);
			builder.appendQueryParameter("colorFill", Boolean.toString(item.decoMarkColorFill));
		}
		if(!TextUtils.isEmpty(item.decoMarkColorArgbFrame) || !TextUtils.isEmpty(item.decoMarkColorArgbBackground) || !TextUtils.isEmpty(item.decoMarkColorArgbForeground)) {
			// ARGB文字列をそのまま入れる(#は読み出し側で付加する)
			if (!TextUtils.isEmpty(item.decoMarkColorArgbFrame)) {
				builder.appendQueryParameter("colorArgbFrame", item.decoMarkColorArgbFrame);
			}
			if (!TextUtils.isEmpty(item.decoMarkColorArgbBackground)) {
				builder.appendQueryParameter("colorArgbBackground", item.decoMarkColorArgbBackground);
			}
			if (!TextUtils.isEmpty(item.decoMarkColorArgbForeground)) {
				builder.appendQueryParameter("colorArgbForeground", item.decoMarkColorArgbForeground);
			}
		}
		// Size and config come last and use the same encoding as the image and icon URIs.
		builder.appendQueryParameter("maxWidth", Integer.toString(maxWidth));
		builder.appendQueryParameter("maxHeight", Integer.toString(maxHeight));
		builder.appendQueryParameter("config", String.valueOf(config.ordinal()));
		return builder.build();
	}

	/**
	 * イベント取得のためのURIを構築する
	 * @param day 対象日
	 * @param days 対象日数
	 * @param count 取得件数上限
	 * @param showEvents イベントを表示対象とするならtrue
	 * @param showTasks タスクを表示対象とするならtrue
	 * @param showImportants 重要なイベントを表示対象とするならtrue
	 * @param showKinds 表示対象とするイベント種別
	 * @return イベント取得用のURI
	 */
	public static Uri buildEventsUri(int day,
									 int days,
									 int count,
									 boolean showEvents,
									 boolean showTasks,
									 boolean showImportants,
									 EntryKind... showKinds) {
		// Each kind becomes a separate repeated "kind" parameter, which query collects with
		// getQueryParameters. With no kinds, no parameter is written and query treats that as
		// allowing every kind.
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT).authority("com.pasonatquila.pasonamypage.appwidget").appendPath("events");
		builder.appendQueryParameter("day", Integer.toString(day));
		builder.appendQueryParameter("days", Integer.toString(days));
		builder.appendQueryParameter("count", Integer.toString(count));
		builder.appendQueryParameter("event", Boolean.toString(showEvents));
		builder.appendQueryParameter("task", Boolean.toString(showTasks));
		builder.appendQueryParameter("important", Boolean.toString(showImportants));
		if(showKinds != null) {
			for (EntryKind kind : showKinds) {
				builder.appendQueryParameter("kind", kind.value());
			}
		}
		return builder.build();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the three bitmap codes are served as files. openFileHelper queries this provider
		// for the _data column (MediaStore.Images.Media.DATA) and opens that path, so it goes
		// through the 2xx branches of query. If the cursor has no row, openFileHelper throws
		// FileNotFoundException.
		switch (uriMatcher.match(uri)) {
			case 201: // Images
			case 202: // Icons
			case 203: // Marks
				return openFileHelper(uri, mode);
			default:
				return super.openFile(uri, mode);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
	                    String sortOrder) {
	    // Only the two settings branches assign this; every other branch returns directly.
	    Cursor cursor = null;
		switch (uriMatcher.match(uri)) {
			// Widget id plus key; the cursor is tied to the request URI so changes signalled on it
			// reach observers.
			case 101: {
				cursor = dataSource.queryByKey(getContext(), uri, projection, selection, selectionArgs, sortOrder);
		        // Make sure that potential listeners are getting notified
		        cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			}
			case 102: {
				cursor = dataSource.queryByWidget(getContext(), uri, projection, selection, selectionArgs, sortOrder);
		        // Make sure that potential listeners are getting notified
		        cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			}
			// A single-column cursor holding at most one file path: first a file already in the
			// bitmap cache, otherwise one the loader writes.
			case 201: {
				// イメージを取得して一時ファイルのパスを返すラッパーとしてコール
				final Uri imageUri = Uri.parse(uri.getQueryParameter("uri"));
				final String account = uri.getQueryParameter("account");
				final int maxWidth = Integer.parseInt(uri.getQueryParameter("maxWidth"));
				final int maxHeight = Integer.parseInt(uri.getQueryParameter("maxHeight"));
				// A missing or non-numeric config throws NumberFormatException, and an ordinal
				// outside Bitmap.Config.values() throws ArrayIndexOutOfBoundsException.
				final Bitmap.Config config = Bitmap.Config.values()[Integer.valueOf(uri.getQueryParameter("config"))];
				// A final list so the anonymous Runnable can hand its result back; a local
				// variable could not be reassigned from inside it.
				final List<File> files = new ArrayList<File>();

				// ローカルのみリソースを参照する
				final File cacheFile = BitmapCache.getInstance().resolveFileFromUri(imageUri, account, maxWidth, maxHeight, config);
				if(cacheFile != null && cacheFile.exists()) {
					files.add(cacheFile);

				} else {
					final Runnable loader = new Runnable() {
						@Override
						public void run() {
							File cacheFile = BitmapCache.getInstance().cacheToFileFromUri(imageUri, account, maxWidth, maxHeight, config);
							if(cacheFile != null && cacheFile.exists()) {
								files.add(cacheFile);
							}
						}
					};
					// The path is reported only if the loader has added a file by the time the
					// cursor is built below; otherwise the cursor is empty.
					ActivityUtils.runParallel(logTag, logTag + "/images", new Runnable[] {loader});
				}

				MatrixCursor result = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
				if(!files.isEmpty()) {
					result.addRow(new Object[] {files.get(0).getAbsolutePath()});
				}
				return result;
			}
			// Same flow as images, except that no account is passed to either cache call.
			case 202: {
				// アイコンを取得して一時ファイルのパスを返すラッパーとしてコール
				final Uri imageUri = Uri.parse(uri.getQueryParameter("uri"));
				final int maxWidth = Integer.parseInt(uri.getQueryParameter("maxWidth"));
				final int maxHeight = Integer.parseInt(uri.getQueryParameter("maxHeight"));
				final Bitmap.Config config = Bitmap.Config.values()[Integer.valueOf(uri.getQueryParameter("config"))];
				final List<File> files = new ArrayList<File>();

				// ローカルのみリソースを参照する
				final File cacheFile = BitmapCache.getInstance().resolveFileFromUri(imageUri, null, maxWidth, maxHeight, config);
				if(cacheFile != null && cacheFile.exists()) {
					files.add(cacheFile);

				} else {
					final Runnable loader = new Runnable() {
						@Override
						public void run() {
							File cacheFile = BitmapCache.getInstance().cacheToFileFromUri(imageUri, null, maxWidth, maxHeight, config);
							if(cacheFile != null && cacheFile.exists()) {
								files.add(cacheFile);
							}
						}
					};
					ActivityUtils.runParallel(logTag, logTag + "/icons", new Runnable[] {loader});
				}

				MatrixCursor result = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
				if(!files.isEmpty()) {
					result.addRow(new Object[] {files.get(0).getAbsolutePath()});
				}
				return result;
			}
			// Always draws the mark again and writes it to a cache file whose name comes from the
			// mark's contents and size, so the same mark and size reuse one path.
			case 203: {
				// マーク画像を生成して一時ファイルのパスを返すラッパーとしてコール
				final WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
				final int maxWidth = Integer.parseInt(uri.getQueryParameter("maxWidth"));
				final int maxHeight = Integer.parseInt(uri.getQueryParameter("maxHeight"));
				final Bitmap.Config config = Bitmap.Config.values()[Integer.valueOf(uri.getQueryParameter("config"))];
				final EventMark mark = new EventMark();
				final Set<String> qnames = uri.getQueryParameterNames();
				mark.name = uri.getQueryParameter("text");
				// The shape string is turned back into a MarkerShape here, and getMarkCacheFile
				// keys on its ordinal, or -1 when it is null.
				mark.type = MarkerShape.valueOfSelf(uri.getQueryParameter("shape"));
				if(qnames.contains("colorId")) {
					mark.colorCode = new EventMark.ColorCode();
					mark.colorCode.code = uri.getQueryParameter("colorId");
					if(qnames.contains("colorFill")) {
						mark.colorCode.enabled = Boolean.parseBoolean(uri.getQueryParameter("colorFill"));
					}
				}
				if(qnames.contains("colorArgbFrame") || qnames.contains("colorArgbBackground") || qnames.contains("colorArgbForeground")) {
					mark.colorArgb = new EventMark.ColorArgb();
					if(qnames.contains("colorArgbFrame")) {
						// The builder sends the ARGB text without '#', so it is added back here.
						// Color.parseColor throws IllegalArgumentException on malformed text. The
						// frame, background and foreground colours go into the alpha, red and
						// green fields, and getMarkCacheFile reads them back in that same pairing.
						mark.colorArgb.alpha = Color.parseColor("#" + uri.getQueryParameter("colorArgbFrame"));
					}
					if(qnames.contains("colorArgbBackground")) {
						mark.colorArgb.red = Color.parseColor("#" + uri.getQueryParameter("colorArgbBackground"));
					}
					if(qnames.contains("colorArgbForeground")) {
						mark.colorArgb.green = Color.parseColor("#" + uri.getQueryParameter("colorArgbForeground"));
					}
				}
				final List<File> files = new ArrayList<File>();

				final Runnable loader = new Runnable() {
					@Override
					public void run() {
						Context context = contextRef.get();
						if(context == null) {
							return;
						}
						// Width and height come straight from the URI; createBitmap throws
						// IllegalArgumentException if either is zero or negative.
						Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, config);
						Canvas canvas = new Canvas(bitmap);
						// Clears the canvas to fully transparent, so only the mark itself is
						// opaque in the PNG.
						canvas.drawColor(0);
						EventIconDrawable drawable = new EventIconDrawable(context);
						drawable.setBounds(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
						drawable.setInsetDisabled(true);
						drawable.setDrawBackground(false);
						drawable.setMark(mark);
						drawable.draw(canvas);
						// A new cache store is made for each render; the file path depends only on
						// the mark fields and the size.
						File file = new MarkImageCache(context).getMarkCacheFile(context, mark, maxWidth, maxHeight);
						try {
							// The cache subdirectory may not exist yet, and the PNG write would
							// fail without it.
							if(!file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
							// PNG is lossless, so Android ignores the quality value 90. Any
							// failure is swallowed, and the cursor then has no row.
							BitmapSizer.compressToFile(bitmap, Bitmap.CompressFormat.PNG, 90, file);
							files.add(file);
						} catch (Exception e) {
						}
					}
				};
				// Runs on the calling thread, unlike the image and icon loaders, so the file is
				// written before the cursor is built.
				loader.run();

				MatrixCursor result = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
				if(!files.isEmpty()) {
					result.addRow(new Object[] {files.get(0).getAbsolutePath()});
				}
				return result;
			}
			// Rows use the EventDataDao column set. For each day there is a header row and then
			// either a placeholder or that day's matching events. The important-event and task
			// blocks follow the first day's rows, or stand alone when events are hidden.
			case 301: {
				// イベントを取得して結果データを返すラッパーとしてコール
				final int day = Integer.parseInt(uri.getQueryParameter("day"));
				final int days = Integer.parseInt(uri.getQueryParameter("days"));
				// Decremented across all days, so it caps the total number of real events, not the
				// number per day.
				int count = Integer.parseInt(uri.getQueryParameter("count"));
				final boolean showEvents = Boolean.parseBoolean(uri.getQueryParameter("event"));
				final boolean showTasks = Boolean.parseBoolean(uri.getQueryParameter("task"));
				final boolean showImportants = Boolean.parseBoolean(uri.getQueryParameter("important"));
				final List<String> showKinds = uri.getQueryParameters("kind");
				final Set<EntryKind> kinds;
				// A null set means no kind filter, so every kind passes the checks below.
				if(showKinds != null && !showKinds.isEmpty()) {
					kinds = new HashSet<EntryKind>();
					for (String kind : showKinds) {
						kinds.add(EntryKind.valueOfSelf(kind));
					}
				} else {
					kinds = null;
				}
				// Only passed through to addSpecialEvents.
				ObjectMapper mapper = new ObjectMapper();
				final MatrixCursor result = new MatrixCursor(EventDataDao.projection);
				final EventManager eventManager = EventManager.getInstance(EventManager.ManagerScope.WIDGET);
				// Resets the widget-scoped manager before its refill cache is read.
				eventManager.reset();
				final EventListCache cache = eventManager.getRefillManager();
				if(showEvents) {
					// Example: day=100, days=3 visits days 100, 101 and 102, and stops early once
					// count runs out.
					for (int i = 0; i < days; i++) {
						int pday = day + i;
						// 対象日の行を追加
						addEventRow(result, EventItem.createAfter(pday).event);
						DayBucket bucket = cache.requestEntry(pday, Math.max(days - 1, 0), false, false);
						if(bucket != null) {
							// 指定種別のイベントが1件以上あるかを調べる
							boolean emptyDay = true;
							// The first pass only decides whether the day has any event of an
							// allowed kind. The second pass below adds the rows.
							for (SortableItem item : bucket.getItemList()) {
								if(item instanceof PasonaEventItem) {
									continue;
								}
								EventItem event = (EventItem)item;
								if(kinds == null || kinds.contains(EntryKind.valueOfSelf(event.event.kind))) {
									// 実イベントが1件以上ある場合はinvisible-eventを追加しない
									emptyDay = false;
									break;
								}
							}
							if(emptyDay) {
								// 予定が無い場合はダミーのイベントを追加
								if(days > 1 || showImportants || showTasks) {
									// 複数日表示か、重要イベント/タスクが有効な場合に限り、
									// イベントが無くてもサマリ表示用のinvisible-eventを追加
									addEventRow(result, EventItem.createSynthetic(0).event);
								}
							}
							// Same filter as the first pass, so the rows added here are exactly
							// the events that made emptyDay false.
							for (SortableItem item : bucket.getItemList()) {
								// ExternalEventItemは飛ばす
								if(item instanceof PasonaEventItem) {
									continue;
								}
								EventItem event = (EventItem)item;
								// 指定種別外はスキップ
								if(kinds != null && !kinds.contains(EntryKind.valueOfSelf(event.event.kind))) {
									continue;
								}
								addEventRow(result, event.event);
								// The decrement comes after the add, so at least one event is
								// written even when count starts at 0. Example: count=2 with three
								// matching events writes two, reaches 0, and stops this day.
								if(--count <= 0) {
									// 取得上限値に達したら終了
									break;
								}
							}
						}
						// Checked before the count limit, so the special blocks are still added
						// when day 0 used up the count, and only once because they are tied to the
						// first day.
						if(i == 0) {
							// 重要イベント(1ヶ月先まで)とタスクを追加する
							addSpecialEvents(result, cache, mapper, showEvents, showTasks, showImportants, kinds);
						}
						// Stops before the next day's header row, so no empty day headers follow
						// once the limit is reached.
						if(count <= 0) {
							// 取得上限値に達したら以降の日は処理しない
							break;
						}
					}
				} else {
					// イベント非表示の場合でも重要イベントとタスクは追加する
					addSpecialEvents(result, cache, mapper, showEvents, showTasks, showImportants, kinds);
				}
				return result;
			}
			default:
				// Settings URIs with a put or del segment and unknown URIs give no cursor.
				return null;
		}

		// Reached only from the two settings branches.
		return cursor;
	}
	
	private void addEventRow(MatrixCursor result, EventData item) {
		// The placeholder rows (day headers, invisible events) leave "important" unset, and
		// EventDataDao.toValueArray writes that column without a null check: unset means false,
		// as a NULL column reads back.
		if(item.important == null) {
			item.important = false;
		}
		// One slot per cursor column, filled by the DAO in the order of its projection, which is
		// the cursor's column set.
		Object[] values = new Object[result.getColumnCount()];
		((EventDataDao)DaoManager.getDao(EventData.class)).toValueArray(item, values);
		result.addRow(values);
	}

	/**
	 * 「重要な予定」とタスクを参照して結果に追加する
	 * @param result 追加結果
	 * @param cache イベント情報
	 * @param mapper マッパー(未使用)
	 * @param showEvents 未使用
	 * @param showTasks タスクを追加するならtrue
	 * @param showImportants 重要な予定参照を実行するならtrue
	 * @param kinds 未使用
	 */
	private void addSpecialEvents(MatrixCursor result, EventListCache cache, ObjectMapper mapper, boolean showEvents, boolean showTasks, boolean showImportants, Set<EntryKind> kinds) {
		// Writes a header row flagged important, then the sorted events from today through the
		// same date next month. Calendar clamps the month end, so Jan 31 plus one month is the
		// last day of February.
		if(showImportants) {
			EventItem sum = EventItem.createAfter(0);
			sum.event.important = true;
			addEventRow(result, sum.event);
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MONTH, 1);
			Collection<SortableItem> items = cache.getSortedEvents(QuatefenDateUtils.getTodayJulianDay(), QuatefenDateUtils.toJulianDay(c));
			if(items != null) {
				for (SortableItem p : items) {
					// Only EventItem entries become rows; other SortableItem types are passed
					// over.
					if(p instanceof EventItem) {
						addEventRow(result, ((EventItem) p).event);
					} else if(p instanceof PasonaEventItem) {
					}
				}
			}
		}
		// Writes a header row of kind TASK, then the task records loaded through a recurring
		// selection, newest _id first. These rows are not filtered by kinds or limited by count.
		if(showTasks) {
			EventItem sum = EventItem.createAfter(0);
			sum.event.kind = EntryKind.TASK.value();
			addEventRow(result, sum.event);
			// タスクを抽出して追加する
			EventLoader loader = new EventLoader(getContext(), EventManager.ManagerScope.WIDGET);
			EventRepository.QueryBuilder<?> builder = loader.createQueryBuilder();
			builder.orderByNames(EntryKind.TASK.value());
			builder.setRecurring(true);
			EventRepository.Selection selectionRecurring = builder.buildSelection(getContext());
			EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
			Uri uri = dao.getIgnoreTimelineUri();
			for (EventData p : dao.query(getContext(), uri, selectionRecurring.selection, selectionRecurring.selectionArgs, "events._id DESC").getEntities(true)) {
				addEventRow(result, p);
			}
		}
	}

	/**
	 * Only put URIs (103) are accepted, and any other URI throws. A negative id from the store
	 * means failure and yields null. The returned URI is authority/id, not a settings path, and no
	 * change notification is sent here.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		switch (uriMatcher.match(uri)) {
		case 103:
			id = dataSource.insertByKey(getContext(), uri, values);
			if (id < 0) {
				return null;
			}
			break;
		default:
			throw new UnsupportedOperationException("This provider is read only!!");
		}
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.authority("com.pasonatquila.pasonamypage.appwidget")
				.appendPath(String.valueOf(id)).build();
	}

	/**
	 * Only put URIs (103) can update. Observers of that same URI are notified only when at least
	 * one row changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows;
		switch (uriMatcher.match(uri)) {
		case 103:
			rows = dataSource.updateByKey(getContext(), uri, values, selection, selectionArgs);
			if (rows > 0) {
				// Use the Android framework to notify possible listeners
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		default:
			throw new UnsupportedOperationException("This provider is read only!!");
		}
		return rows;
	}

	/**
	 * Deletes by widget id plus key (104) or by widget id alone (105); other URIs throw. A
	 * notification goes out only when rows were removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = 0;
		switch (uriMatcher.match(uri)) {
		case 104: // by Widget Id + Key
			rows = dataSource.deleteByKey(getContext(), uri, selection, selectionArgs);
			if (rows > 0) {
				// Use the Android framework to notify possible listeners
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case 105: // by Widget Id
			rows = dataSource.deleteByWidget(getContext(), uri, selection, selectionArgs);
			if (rows > 0) {
				// Use the Android framework to notify possible listeners
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		default:
			throw new UnsupportedOperationException("This provider is read only!!");
		}
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI.
		return null;
	}

	/**
	 * Must stay equal to the literal authority used by every build*Uri helper, or the URIs they
	 * build will not match the registered patterns.
	 */
	protected String getAuthority() {
    	return "com.pasonatquila.pasonamypage.appwidget";
	}
	
	/**
	 * A cache store that keeps rendered mark PNGs in a dedicated subdirectory of the base cache
	 * directory.
	 */
	protected static class MarkImageCache extends AnyCacheStore {
		private File cacheDir = null;

		public MarkImageCache(Context context) {
			super(context);
		}

		@Override
		protected File getCacheDir(Context context) {
			// Computed lazily and once per instance; the lock on the instance keeps two threads
			// from building the path twice.
			if(cacheDir == null) {
				synchronized (MarkImageCache.this) {
					if(cacheDir == null) {
						cacheDir = new File(super.getCacheDir(context), "quatefen/appwidget/cache");
					}
				}
			}
			return cacheDir;
		}

		/**
		 * Example: name "A", no shape and no colours gives the key "  t=A, s=-1, cc.c=null,
		 * cc.f=null, ca.f=null, ca.bg=null, ca.fg=null". Its MD5 is read as a signed BigInteger,
		 * made non-negative and written in base 36, and the file is named
		 * jawc_mark_<hash>_<w>x<h>, so each size of one mark gets its own file.
		 */
		public File getMarkCacheFile(Context context, EventMark eventMark, int maxWidth, int maxHeight) {
			String key = "";
			key += "  t=" + eventMark.name;
			key += ", s=" + (eventMark.type == null ? -1 : eventMark.type.ordinal());
			if(eventMark.colorCode != null) {
				key += ", cc.c=" + eventMark.colorCode.code;
				key += ", cc.f=" + eventMark.colorCode.enabled;
			} else {
				key += ", cc.c=" + null;
				key += ", cc.f=" + null;
			}
			if(eventMark.colorArgb != null) {
				key += ", ca.f=" + eventMark.colorArgb.alpha;
				key += ", ca.bg=" + eventMark.colorArgb.red;
				key += ", ca.fg=" + eventMark.colorArgb.green;
			} else {
				key += ", ca.f=" + null;
				key += ", ca.bg=" + null;
				key += ", ca.fg=" + null;
			}
			String hex = new BigInteger(AppUtils.md5(key.getBytes())).abs().toString(36);
			return new File(getCacheDir(context), cacheName() + "_" + hex + "_" + maxWidth + "x" + maxHeight);
		}

		@Override
		protected String cacheName() {
			return "jawc_mark";
		}
	}
}
