/*
 * Builds and binds a single-section list of the user's calendars, each row showing a display name,
 * an icon and a border when it is the active calendar. refresh runs five queries off the caller in
 * a ParallelAsyncTask and merges them into one EntityCursor in a fixed group order: main, other
 * own, the active Google calendar, invited, and the rest. bindView reads the entity behind each
 * cursor row and picks an icon from theme settings, a small resource cache, the theme font file or
 * a built-in drawable. The loading and reloadPending flags collapse refresh calls made during a
 * load into one follow-up load.
 */
package com.quatefen.open.view.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.calendarset.CalendarResourceHelper;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.market.content.kind.ColorSetMode;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.model.ThemeSettings;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.theme.FontFile;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.CursorAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * カレンダーリストを構築するためのアダプタです。
 *
 */
public class CalendarListAdapter extends CursorAdapterBase implements SectionIndexer, RowAdapter, SectionedAdapter {

	/**
	 * リソースキャッシュです。
	 */
	private final LinkedHashMap<Long, InternalContract.CalendarResource> resourceCache = new LinkedHashMap<Long, InternalContract.CalendarResource>(){
		private static final long serialVersionUID = 1L;

        @Override
		protected boolean removeEldestEntry(Map.Entry<Long, InternalContract.CalendarResource> eldest) {
			// Holds at most 10 icon resources; the map keeps insertion order, so putting an 11th
			// key drops the one inserted earliest, not the one used least recently.
			return size() > 10;
		}
	};

	/**
	 * リロード中フラグです。
	 */
	private boolean loading = false;
	/**
	 * リロード保留フラグです。
	 */
	private boolean reloadPending = false;

	/**
	 * コンストラクタです。
	 * @param context {@link Context}
	 */
	public CalendarListAdapter(Context context) {
		super(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent; the list attaches the row itself.
		return resolveInflater(context).inflate(R.layout.item_list_multi_choice, null, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		QuatefenContract.Calendar calendar = null;
		// Only rows whose cursor exposes a Calendar entity are bound; any other row is returned
		// untouched.
		if (cursor instanceof EntityCursor) {
			Object obj = ((EntityCursor)cursor).getEntity();
			if (obj instanceof QuatefenContract.Calendar) {
				calendar = (QuatefenContract.Calendar)obj;
			}
		}
		if (calendar == null) {
			return;
		}

		//タイトル
		TextView textView = (TextView) view.findViewById(R.id.name);
		if (textView != null) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(ViewCalendar.getDisplayName(context, calendar));
		}

        //アイコン
        UniversalImageView imageView = (UniversalImageView) view.findViewById(com.salesforce.androidsdk.R.id.icon);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);

            ThemeSettings themeSettings = null;
            // Theme settings are parsed only for QUATEFEN_CALENDARS calendars with a non-empty
            // extension, so other types always fall through to the resource lookup below.
            if (SourceType.QUATEFEN_CALENDARS.equals(SourceType.valueOfSelf(calendar.type)) &&
                    !TextUtils.isEmpty(calendar.extension)) {
                themeSettings = JsonUtils.fromJson(calendar.extension, ThemeSettings.class);
            }

            // Icon precedence is: theme style icon, then the calendar's icon resource, then the
            // theme's MY_CALENDAR font file, then the built-in diary drawable.
            String imagePath = themeSettings == null ? null : themeSettings.style == null ? null : themeSettings.style.icon;
	        if (TextUtils.isEmpty(imagePath)) {
				InternalContract.CalendarResource resource = resourceCache.get(calendar.rowId);
				if (resource != null) {
					// A cached entry is dropped when its local URI is empty or its file no longer
					// exists, forcing a fresh lookup through CalendarResourceHelper.
					File file = TextUtils.isEmpty(resource.localValue) ? null : new File(Uri.parse(resource.localValue).getPath());
					if (file == null || !file.exists()) {
						resource = null;
					}
				}
				if (resource == null) {
					resource = CalendarResourceHelper.getIconResource(context, calendar.rowId);
					resourceCache.put(calendar.rowId, resource);
				}
	            if (resource != null) {
	                imagePath = resource.localValue;
	            }
            }

	        if (TextUtils.isEmpty(imagePath)) {
		        ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
				Theme theme = themeSource.getCurrentTheme();
		        ThemeColors palette = themeSource.getPaletteHolder();

				FontFile fontFile = theme == null ? null : theme.findFontFile(MenuItem2.MY_CALENDAR.value());

				File file = fontFile == null ? null : fontFile.getFile();
				ColorSetMode colorSetMode = fontFile == null ? null : fontFile.getSource();
				if (file != null && file.exists()) {
					imageView.setImageFile(file);
					if (ColorSetMode.FOLLOW_COLORSET.equals(colorSetMode)) {
						// OR-ing 0xff000000 forces the title color fully opaque, e.g. 0x00336699
						// becomes 0xff336699, so the tint shows even when the palette value has
						// zero alpha.
						imageView.setColorFilter(0xff000000 | palette.getTitleColor(), PorterDuff.Mode.SRC_IN);
					} else {
						imageView.clearColorFilter();
					}
				} else {
					imageView.setImageResource(R.drawable.ic_toolbar_diary);
					imageView.setColorFilter(0xff000000 | palette.getTitleColor(), PorterDuff.Mode.SRC_IN);
				}

			} else {
				// A real image path is shown in its own colors, so any tint left on a reused view
				// is cleared.
				imageView.setImageURI(Uri.parse(imagePath));
				imageView.clearColorFilter();
			}
		}

		//　アクティブ情報
		CalendarId activeId = GeneralSettings.getInstance().getActiveCalendarId();
		ToolbarBinder.bind(view, null, null, null, null, true);

		Drawable bgDrawable = view.getBackground();
		if (bgDrawable instanceof CellStateDrawable) {
			CellStateDrawable cellDrawable = (CellStateDrawable) bgDrawable;
			// The border is set on every bind, so a reused row loses it unless this calendar
			// equals the active one.
			cellDrawable.bordered = activeId != null && activeId.equals(new CalendarId(calendar));
		}
	}

	@Override
	public Object[] getSections() {
		// The adapter is its own only section, so every position maps to section 0 and back.
		return new Object[] {this};
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public RowType getRowType(int position) {
		return RowType.CAPTION;
	}

	@Override
	public boolean isRowEnabled(int position) {
		return true;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
		}
		TextView text = SectionViews.findTextView(convertView);
		if (text != null) {
			text.setText(R.string.calendar);
		}
        ToolbarBinder.bindDefault(convertView);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Every position returns the same id, so all rows share the one calendar header.
		return this.hashCode();
	}

	@Override
	public void refresh() {
		// A refresh during a load only sets the pending flag; any number of such calls yields one
		// extra load after the current one finishes.
		if (isLoading()) {
			markReloadPending();
			return;
		}
		beginLoading();

		// Weak references keep the task from holding the context or adapter alive; if the context
		// is gone, compute returns a null cursor.
		final WeakReference<Context> contextRef = this.getContextRef();
		final WeakReference<CalendarListAdapter> adapterRef = new WeakReference<>(this);
		new ParallelAsyncTask<Void, Void, EntityCursor>(){
			@Override
			protected EntityCursor compute(Void... voids) {
				Context context = contextRef.get();
				if (context == null) {
					return null;
				}
				List<Cursor> cursors = new ArrayList<>();
				CalendarDao calendarDao = DaoManager.getDao(QuatefenContract.Calendar.class);

				// 自分のメインカレンダー
				List<Object> mainArgs = new ArrayList<Object>();
				mainArgs.add(SourceType.NATIONAL_HOLIDAY.value());
				mainArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
				mainArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
				// The three leading placeholders bind to the first three values in mainArgs;
				// inClause appends the writable type values after them, so their order must stay
				// this way. mine<>false with main<>false selects the user's main calendar.
				String selection = "type<>? AND mine<>? AND main<>? AND "
						+ SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, mainArgs);
				cursors.add(calendarDao.query(context,
						calendarDao.getContentUri(),
						selection, SqlUtils.toStringArray(mainArgs), "referred"));

				// 自分のその他のカレンダー
				List<Object> ownArgs = new ArrayList<Object>();
				ownArgs.add(SourceType.NATIONAL_HOLIDAY.value());
				ownArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
				ownArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
				// Same filter with main=false, giving the user's non-main calendars sorted by
				// referred descending.
				selection = "type<>? AND mine<>? AND main=? AND "
						+ SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, ownArgs);
				cursors.add(calendarDao.query(context,
						calendarDao.getContentUri(),
						selection, SqlUtils.toStringArray(ownArgs), "referred DESC"));

				// Googleカレンダー
				if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
					GcalContract.Calendar googleCalendar = null;
					CalendarId activeId = GeneralSettings.getInstance().getActiveGoogleCalendarId();
					if (activeId != null && activeId.calendarValue != null) {
						googleCalendar = CalendarLoader.loadCalendar(context, activeId.calendarValue);
					}
					if (googleCalendar != null) {
						// The synthetic row uses the DAO's columns so MergeCursor sees the same
						// shape as the query cursors; its name column holds the account type and
						// its extension is null, so bindView takes the resource path for its icon.
						MatrixCursor matrixCursor = new MatrixCursor(CalendarDao.columns);
						matrixCursor.addRow(buildRow(googleCalendar.rowId, googleCalendar.accountType,
								null, CalendarType.GOOGLE_CALENDARS.value(), Arrays.asList(CalendarDao.columns)));
						cursors.add(matrixCursor);
					}
				}

				// 招待カレンダー
				List<Object> invitedArgs = new ArrayList<Object>();
				invitedArgs.add(SourceType.NATIONAL_HOLIDAY.value());
				invitedArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
				invitedArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
				// mine=false with invited<>false selects calendars shared to the user by
				// invitation.
				selection = "type<>? AND mine=? AND invited<>? AND "
						+ SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, invitedArgs);

				cursors.add(calendarDao.query(context, calendarDao.getContentUri(),
						selection, SqlUtils.toStringArray(invitedArgs), "referred DESC"));

				// その他のカレンダー
				List<Object> otherArgs = new ArrayList<Object>();
				otherArgs.add(SourceType.NATIONAL_HOLIDAY.value());
				otherArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
				otherArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
				// The remaining non-owned, non-invited writable calendars complete the list.
				selection = "type<>? AND mine=? AND invited=? AND "
						+ SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, otherArgs);
				cursors.add(calendarDao.query(context, calendarDao.getContentUri(),
						selection, SqlUtils.toStringArray(otherArgs), "referred DESC"));

				// Cursor order in the list fixes the display order of the groups; wrapping with
				// the DAO handler lets bindView read each row as a Calendar entity.
				return EntityCursor.wrap(new MergeCursor(cursors.toArray(new Cursor[cursors.size()])), calendarDao.getHandler());
			}

			@Override
			protected void onPostExecute(EntityCursor entityCursor) {
				super.onPostExecute(entityCursor);
				CalendarListAdapter adapter = adapterRef.get();
				if (adapter != null) {
					// changeCursor receives null when compute bailed out, which clears the list.
					adapter.changeCursor(entityCursor);
					adapter.notifyDataSetChanged();
					adapter.endLoading();
					// This runs after endLoading so the follow-up refresh starts a real load
					// instead of being deferred again.
					if (adapter.isReloadPending()) {
						// The flag is cleared before refresh so the new load does not see it and
						// chain yet another reload.
						adapter.clearReloadPending();
						adapter.refresh();
					}
				} else if (entityCursor != null) {
					// With no adapter to take it, the cursor would never be closed, so it is
					// released here.
					entityCursor.close();
				}
			}

			// Fills only the id, name, extension and type columns and leaves the rest null;
			// columns must contain all four names, since indexOf returning -1 would fail the array
			// store.
			private Object[] buildRow(long id, String name, String description, String type, List<String> columns) {
				Object[] ret = new Object[columns.size()];
				ret[columns.indexOf("_id")] = id;
				ret[columns.indexOf("name")] = name;
				ret[columns.indexOf("extension")] = description;
				ret[columns.indexOf("type")] = type;
				return ret;
			}
		}.execute();
	}

	private boolean isLoading() {
		// True from beginLoading until onPostExecute calls endLoading, and read by refresh to
		// defer overlapping loads.
		return loading;
	}

	/**
	 * ロード開始します。
	 */
	private void beginLoading() {
		this.loading = true;
	}

	/**
	 * ロードを完了します。
	 */
	private void endLoading() {
		this.loading = false;
	}

	/**
	 * リロード保留フラグを取得します。
	 * @return リロード保留フラグ
	 */
	private boolean isReloadPending() {
		// Set only by refresh during a load and checked once the load has ended.
		return reloadPending;
	}

	/**
	 * リロード保留フラグを設定します。
	 */
	private void markReloadPending() {
		this.reloadPending = true;
	}

	/**
	 * リロード保留フラグをクリアします。
	 */
	private void clearReloadPending() {
		this.reloadPending = false;
	}
}
