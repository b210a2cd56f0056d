/*
 * Builds and shows the sectioned list of calendars that the user can show, hide, recolor or open
 * for one target calendar set through setCalendar. refresh starts a task whose compute reads each
 * calendar's visibility and color from the alert records stored under the target. It then lists
 * the partner row, local calendars in several flag-ordered groups, device Google calendars,
 * subscribed PEC calendars and fixed derived sources, recording where each section starts.
 * onPostExecute swaps in the rows, sections, hidden ids and excluded ids. onActionComplete keeps
 * the current rows and only reloads their checked state and color. getView binds each row and
 * forwards taps to the host fragment through whichever listener interfaces it implements.
 */
package com.quatefen.open.view.adapter;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.command.ActionRequest;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.pasona.calendar.CalendarEventCache;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapters.model.CalendarItem;
import com.quatefen.open.view.adapters.model.SectionItem;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.EntryType;
import com.quatefen.sdk_common.model.ServiceType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract.Calendar;
import com.quatefen.sdk_db.QuatefenContract.StrayCalendar;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_provider.AlertRecordDao;
import com.quatefen.sdk_provider.alarm.AlertRecord;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JColorButton;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * カレンダーリストのアダプタ
 */
public class CalendarSetAdapter extends ListAdapterBase<CalendarItem> implements RowAdapter, SectionIndexAdapter, Refreshable, ActionCompletable {
    /**
     * ホスト
     */
    private android.support.v4.app.Fragment host = null;
    /**
     * ロード中フラグ
     */
    private boolean loading = false;
    /**
     * リロード待ちフラグ
     */
    private boolean reloadPending = false;
    /**
     * 非表示カレンダーID
     */
    private final Set<CalendarId> hiddenCalendars = Collections.synchronizedSet(new HashSet<CalendarId>());
    /**
     * 除外カレンダーID
     */
    private final Set<CalendarId> excludedCalendars = Collections.synchronizedSet(new HashSet<CalendarId>());
    /**
     * カレンダーのタイプ
     */
    private String calendarType;
    /**
     * カレンダーのID
     */
    private Long calendarId;
    /**
     * セクション開始位置
     */
    private int[] sectionPositions = null;
    /**
     * セクションタイトル
     */
    private CalendarItem[] sectionItems = null;
    /**
     * セクションオフセット
     */
    private int sectionOffset = 0;

    /**
     * プリファレンス
     */
    private SharedPreferences prefs;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public CalendarSetAdapter(Context context) {
        super(context);
    }

    /**
     * 管理ホストを設定する
     * @param host
     */
    public void setHost(android.support.v4.app.Fragment host) {
        // The host is held strongly and every click listener reads it through getHost at tap time,
        // so a host set or replaced after a row was bound is the one that receives that row's
        // callbacks.
        this.host = host;
    }
    /**
     * 管理ホストを取得する
     * @return 管理ホスト
     */
    public final android.support.v4.app.Fragment getHost() {
        return host;
    }

    /**
     * Opens the private preferences file on first use and caches it in the prefs field; getView
     * reads the partner row's visibility and color from it on every bind.
     */
    private SharedPreferences getPrefs() {
        if(prefs==null) {
            prefs = getContext2().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Binds one calendar row: title, check state, indent, detail button and color button, plus
     * click and long-click handlers. Because convertView may be a row last bound to a different
     * item, each branch below sets visibility explicitly instead of relying on inflated defaults.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if(row == null) {
            // Inflation happens only when no recycled view is offered; otherwise the old row's
            // child views are rebound below.
            row = getInflater().inflate(R.layout.item_list_calendar_set, null, false);
        }
        final CalendarItem item = getItem(position);

        // パソナの表示・非表示、色のプリファレンスを取得
        SharedPreferences prefs = getPrefs();
        // If these keys have never been written, the partner row counts as visible and uses color
        // code 0. They are read on every bind, so the partner row always reflects the latest
        // stored values rather than what the last load produced.
        boolean pasonaVisible = prefs.getBoolean("PASONA_VISIBLE", true);
        int pasonaColor = prefs.getInt("PASONA_COLOR", 0);

        // Listeners hold the adapter only weakly and resolve it at tap time; if the adapter has
        // already been collected, a tap does nothing.
        final WeakReference<CalendarSetAdapter> adapterRef = new WeakReference<CalendarSetAdapter>(this);

        // チェックボックス
        if(item.type.equals(CalendarItem.CalendarType.PASONA)) {
            // 表示・非表示はパソナだけ別管理
            item.checked = pasonaVisible;
        } else if(item.type.equals(CalendarItem.CalendarType.PEC)) {
            // 関連カレンダーの表示・非表示はCalendarEventCacheから取得
            item.checked = CalendarEventCache.isVisible(item.pecCode);
        }

        // カレンダーのタイトル
        TextView text = ((TextView)row.findViewById(R.id.name));
        // A null or empty title becomes an empty string, so a recycled row never keeps the
        // previous item's title.
        if(text!=null) {
            text.setText(TextUtils.isEmpty(item.title) ? "" : item.title);
        }

        // 選択のチェックボックス
        JCheckBox check = (JCheckBox)row.findViewById(R.id.check);
        if(check!=null) {
            // For partner and PEC rows, item.checked was just replaced above, so those rows show
            // the stored preference or cache state rather than the value the last load set.
            check.setChecked(item.checked);
            DimensionConverter dc = new DimensionConverter(getContext2());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)check.getLayoutParams();
            // Margins are given in dp and converted to pixels: tag rows get 20 dp and every other
            // row 6 dp, so a tag sits indented under its calendar's ALL row. The cast assumes the
            // check box is laid out inside a RelativeLayout.
            if(CalendarItem.CalendarType.TAG.equals(item.type)) {
                // タグは引き続きのカレンダーより少しだけ字下げしたい
                params.leftMargin = (int)dc.dpToPx(20);
            } else {
                params.leftMargin = (int)dc.dpToPx(6);
            }
            // The margin is written for every row, so a recycled row that was a tag loses its
            // indent when bound to a non-tag item.
            check.setLayoutParams(params);
        }

        // 詳細ボタン
        JToolbarButton detail = (JToolbarButton) row.findViewById(R.id.detail);
        if(detail!=null) {
            // The five derived sources and tag rows have no event list, so the button is hidden;
            // every other row, including ALL, holiday, Google and PEC rows, gets a list button.
            if(CalendarItem.CalendarType.ROKUYO.equals(item.type)
                    || CalendarItem.CalendarType.OLDCAL.equals(item.type)
                    || CalendarItem.CalendarType.ISLAMICCAL.equals(item.type)
                    || CalendarItem.CalendarType.WEEKNUM.equals(item.type)
                    || CalendarItem.CalendarType.MOONAGE.equals(item.type)) {
                // 六曜、旧暦、イスラム暦、週番号、月齢はリスト表示しない
                detail.setVisibility(View.GONE);
            } else if(CalendarItem.CalendarType.TAG.equals(item.type)) {
                // タグは表示しない
                detail.setVisibility(View.GONE);
            } else {
                // その他のリスト詳細はリスト表示する
                detail.setVisibility(View.VISIBLE);
                // The button is shown as the selected list tool, using the side-list icon and the
                // list label.
                detail.setToolbarInfo(new ToolbarItem(MenuItem2.LIST, R.string.toolbar_list, R.drawable.ic_toolbar_sidelist).withSelected(true));
                // The icon tint is the current theme's title color with alpha 180, read at bind
                // time, so a theme change shows after the next rebind.
                detail.setIconColor(ThemeColors.withAlpha(ThemeManager.getInstance().getColorSet().title_color, 180));
                // The new listener captures this bind's item, so it has to replace the one left by
                // the item this recycled row showed before.
                detail.setOnClickListener(null);
                detail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CalendarSetAdapter adapter = adapterRef.get();
                        if(adapter==null) {
                            return;
                        }
                        android.support.v4.app.Fragment host = adapter.getHost();
                        // Hosts that are not an ActionListener ignore the tap. PEC rows send a
                        // CalendarId built from the pec type value and the interned PEC code;
                        // every other row sends its linkedId unchanged, both with
                        // SHOW_CALENDAR_EVENT_LIST.
                        if(!(host instanceof ActionRequest.ActionListener)) {
                            return;
                        }
                        // 詳細アイコンが押された
                        if(CalendarItem.CalendarType.PEC.equals(item.type)) {
                            // 関連カレンダーはIDを変換して投げる
                            ((ActionRequest.ActionListener)host).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_CALENDAR_EVENT_LIST, new CalendarId(CalendarId.pec.type.value(), CalendarEventCache.internString(item.pecCode))));
                        } else {
                            // それ以外はリンクIDをそのまま投げる
                            ((ActionRequest.ActionListener)host).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_CALENDAR_EVENT_LIST, item.linkedId));
                        }
                    }
                });
            }
        }

        // カラーボタン
        JColorButton color = (JColorButton)row.findViewById(R.id.color);
        if(color!=null) {
            if(item.type.equals(CalendarItem.CalendarType.PASONA)) {
                // パソナ
                color.setVisibility(View.VISIBLE);
                // The partner color comes from the preference read above, not from item.priority.
                color.setColorCode(pasonaColor);
                // pasonaColor is captured as it was at bind time, so the host receives the color
                // stored when the row was last drawn. The partner id constant is passed as both
                // the calendar and the linked id, with no title.
                color.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CalendarSetAdapter adapter = adapterRef.get();
                        if(adapter==null) {
                            return;
                        }
                        android.support.v4.app.Fragment host = adapter.getHost();
                        // Only hosts implementing CalendarPairIntListener receive color taps;
                        // other hosts make the button inert.
                        if(!(host instanceof ViewCallbacks.CalendarPairIntListener)) {
                            return;
                        }
                        // カラーボタンが押された
                        ((ViewCallbacks.CalendarPairIntListener)host).onCalendarPair(CalendarId.pasona, CalendarId.pasona, null, pasonaColor);
                    }
                });
            } else if(CalendarItem.CalendarType.ROKUYO.equals(item.type)
                    || CalendarItem.CalendarType.OLDCAL.equals(item.type)
                    || CalendarItem.CalendarType.ISLAMICCAL.equals(item.type)
                    || CalendarItem.CalendarType.WEEKNUM.equals(item.type)
                    || CalendarItem.CalendarType.HOLIDAY.equals(item.type)
                    || CalendarItem.CalendarType.MOONAGE.equals(item.type)
                    || CalendarItem.CalendarType.PEC.equals(item.type)) {
                // 非表示カレンダータイプなのでカラーボタンは非表示
                color.setVisibility(View.GONE);
            } else if(CalendarType.QUATEFEN_HOLIDAY.equals(item.linkedId.type)) {
                // Jorte定義の祝日カレンダーの色も非表示
                color.setVisibility(View.GONE);
            } else if(hiddenCalendars.contains(item.linkedId)) {
                // 非表示カレンダーの色も非表示
                color.setVisibility(View.GONE);
            } else if(CalendarType.GOOGLE_CALENDARS.equals(item.linkedId.type)
                    && GeneralSettings.getInstance().getBoolean("display_setting_google_calendar_color", false)) {
                // Googleカレンダーと同じ色にするか？
                ViewCalendar vc = ViewCalendar.find(getContext2(), CalendarType.GOOGLE_CALENDARS.value(), item.linkedId.calendarValue);
                // This branch is reached only when the display setting asks for Google colors. If
                // the calendar is found with a color, the button shows that color and gets no
                // click handler, so it cannot be changed from this list. If the lookup fails or
                // has no color, the button is hidden.
                if(vc!=null && vc.color != null) {
                    // Google色設定ONなのでGoogleの色で色を設定する。ダイアログなどは表示しない
                    color.setVisibility(View.VISIBLE);
                    // setColor takes the resolved color value, whereas other rows use setColorCode
                    // with a stored color code.
                    color.setColor(vc.color);
                    color.setOnClickListener(null);
                } else {
                    color.setVisibility(View.GONE);
                    color.setOnClickListener(null);
                }
            } else {
                // 通常のカレンダーなのでカラーボタンを表示する
                color.setVisibility(View.VISIBLE);
                // item.priority holds the color code loaded from the calendar's style, which is 0
                // when no style record exists.
                color.setColorCode(item.priority);
                color.setOnClickListener(null);
                color.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CalendarSetAdapter adapter = adapterRef.get();
                        if(adapter==null) {
                            return;
                        }
                        android.support.v4.app.Fragment host = adapter.getHost();
                        if(!(host instanceof ViewCallbacks.CalendarPairIntListener)) {
                            return;
                        }
                        // カラーボタンが押された
                        if(item instanceof SectionItem) {
                            // Section items are ignored before any callback is made.
                            return;
                        }
                        ViewCallbacks.CalendarPairIntListener listener = (ViewCallbacks.CalendarPairIntListener) host;
                        // Every branch passes the same calendar id, linked id and color code. Only
                        // the final catch-all branch, which covers tag rows among others, also
                        // passes the title; ALL, derived-source, holiday and Google rows send a
                        // null title.
                        if(CalendarItem.CalendarType.ALL.equals(item.type)) {
                            // カラー変更
                            listener.onCalendarPair(item.calendarId, item.linkedId, null, item.priority);
                        } else if(CalendarItem.CalendarType.ROKUYO.equals(item.type)
                                || CalendarItem.CalendarType.OLDCAL.equals(item.type)
                                || CalendarItem.CalendarType.ISLAMICCAL.equals(item.type)
                                || CalendarItem.CalendarType.WEEKNUM.equals(item.type)
                                || CalendarItem.CalendarType.MOONAGE.equals(item.type)) {
                            listener.onCalendarPair(item.calendarId, item.linkedId, null, item.priority);
                        } else if(CalendarItem.CalendarType.HOLIDAY.equals(item.type)) {
                            // カラー変更
                            listener.onCalendarPair(item.calendarId, item.linkedId, null, item.priority);
                        } else if(CalendarItem.CalendarType.GOOGLE.equals(item.type)) {
                            listener.onCalendarPair(item.calendarId, item.linkedId, null, item.priority);
                        } else {
                            // カラー変更
                            listener.onCalendarPair(item.calendarId, item.linkedId, item.title, item.priority);
                        }
                    }
                });
            }
        }


        // チェックUIの背景
        row.setBackgroundDrawable(new CellStateDrawable(getContext2()));

        // セル全体
        row.setOnClickListener(null);
        // Both listeners are cleared first. The long-click reset matters because the handler below
        // is always installed but can return false, letting the press fall through.
        row.setOnLongClickListener(null);
        // Sends the toggled value !item.checked to the host, then flips the check box and
        // item.checked locally, so the row changes without waiting for a reload.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                CalendarSetAdapter adapter = adapterRef.get();
                if(adapter==null) {
                    return;
                }
                android.support.v4.app.Fragment host = adapter.getHost();
                // Without a CalendarPairBoolListener host the tap is ignored entirely, including
                // the local flip of the check box.
                if(!(host instanceof ViewCallbacks.CalendarPairBoolListener)) {
                    return;
                }
                // セルが押された
                if(!(item instanceof SectionItem)) {
                    ViewCallbacks.CalendarPairBoolListener listener = (ViewCallbacks.CalendarPairBoolListener) host;
                    // The partner and PEC rows send fixed id constants, and PEC rows also pass
                    // their code in the title slot. ALL, derived, holiday and Google rows send
                    // null, and all remaining rows send their title.
                    if(CalendarItem.CalendarType.ALL.equals(item.type)) {
                        // チェックの表示・非表示を切り替え
                        listener.onCalendarPairToggled(item.calendarId, item.linkedId, null, !item.checked);
                    } else if(CalendarItem.CalendarType.PASONA.equals(item.type)) {
                        // パソナ
                        listener.onCalendarPairToggled(CalendarId.pasona, CalendarId.pasona, null, !item.checked);
                    } else if(CalendarItem.CalendarType.PEC.equals(item.type)) {
                        listener.onCalendarPairToggled(CalendarId.pec, CalendarId.pec, item.pecCode, !item.checked);
                    } else if(CalendarItem.CalendarType.ROKUYO.equals(item.type)
                            || CalendarItem.CalendarType.OLDCAL.equals(item.type)
                            || CalendarItem.CalendarType.ISLAMICCAL.equals(item.type)
                            || CalendarItem.CalendarType.WEEKNUM.equals(item.type)
                            || CalendarItem.CalendarType.MOONAGE.equals(item.type)) {
                        listener.onCalendarPairToggled(item.calendarId, item.linkedId, null, !item.checked);
                    } else if(CalendarItem.CalendarType.HOLIDAY.equals(item.type)) {
                        // 表示非表示を切り替え
                        listener.onCalendarPairToggled(item.calendarId, item.linkedId, null, !item.checked);
                    } else if(CalendarItem.CalendarType.GOOGLE.equals(item.type)) {
                        // 表示非表示を切り替え
                        listener.onCalendarPairToggled(item.calendarId, item.linkedId, null, !item.checked);
                    } else {
                        // 表示非表示を切り替え
                        listener.onCalendarPairToggled(item.calendarId, item.linkedId, item.title, !item.checked);
                    }
                }
                // This runs outside the SectionItem guard. item.checked is flipped only if the row
                // contains a check box, so a row without one sends the toggle but keeps its old
                // state.
                JCheckBox view = (JCheckBox)v.findViewById(R.id.check);
                if(view!=null) {
                    // Example: with item.checked true, the host has just received false; the box
                    // now shows unchecked and item.checked becomes false, so the next tap sends
                    // true.
                    view.setChecked(!item.checked);
                    item.checked = !item.checked;
                }
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                CalendarSetAdapter adapter = adapterRef.get();
                if(adapter==null) {
                    return false;
                }
                android.support.v4.app.Fragment host = adapter.getHost();
                // Calendars marked as excluded by the last refresh go to CalendarNameListener
                // first. If the host lacks that interface or the calendar is not excluded, a
                // CalendarTitleListener host gets the title. Returning false lets the long press
                // fall through to default handling.
                if(host instanceof ViewCallbacks.CalendarNameListener) {
                    ViewCallbacks.CalendarNameListener listener = (ViewCallbacks.CalendarNameListener)host;
                    // Excluded ids come from profile-passport stray calendars, so only those
                    // calendars take the name path.
                    if(adapter.isExcluded(item.linkedId)) {
                        // 除外カレンダーから指定しているか
                        listener.onCalendarName(item.linkedId, item.title);
                        return true;
                    }
                }
                if(host instanceof ViewCallbacks.CalendarTitleListener) {
                    ViewCallbacks.CalendarTitleListener listener = (ViewCallbacks.CalendarTitleListener)host;
                    listener.onCalendarTitle(item.linkedId, item.title);
                    return true;
                }
                return false;
            }
        });

        ToolbarBinder.bindDefault(row);

        return row;
    }

    // ====================================================================
    // SectionIndexAdapter
    // ====================================================================

    @Override
    public Object[] getSections() {
        // Before the first load, or after updateSections found a size mismatch, this returns an
        // empty array.
        return sectionItems==null? new Object[0] : (Object[]) sectionItems;
    }

    @Override
    public int getPositionForSection(int section) {
        // With no sections, every section index maps to the offset itself.
        if(sectionPositions==null || sectionPositions.length == 0) {
            return sectionOffset;
        }
        // The section index is clamped into range, then sectionOffset is added. Example: starts
        // [0,1,4], offset 2, section 5 is clamped to 2, giving 4+2=6; section -3 is clamped to 0,
        // giving 2.
        if (section >= sectionPositions.length) {
            section = sectionPositions.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return sectionPositions[section] + sectionOffset;
    }

    @Override
    public int getSectionForPosition(int position) {
        if(sectionPositions==null) return 0;
        // Finds the first start greater than the offset-adjusted position and returns the section
        // before it. Example: starts [0,1,4], offset 0: position 3 meets 3<4 at i=2 and gives 1;
        // position 7 passes every start and gives 2; position -1 gives -1.
        for (int i = 0; i < sectionPositions.length; i++) {
            // The comparison is strict, so when two sections share a start because the first is
            // empty, both are passed over and the later one is returned for that position.
            if (position - sectionOffset < sectionPositions[i]) {
                return i - 1;
            }
        }
        return sectionPositions.length - 1;
    }

    // ====================================================================
    // RowAdapter
    // ====================================================================

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with a calendar across reloads.
        return position;
    }

    @Override
    public boolean isRowEnabled(int position) {
        // Position is ignored: every row is enabled once at least one section exists, and none
        // before that.
        return !(sectionPositions==null || sectionPositions.length <= 0);
    }

    @Override
    public RowAdapter.RowType getRowType(int position) {
        // Every position reports CAPTION.
        return RowType.CAPTION;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if(row == null) {
            row = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        }

        // The header shows the section that contains this position, found through
        // getSectionForPosition.
        final CalendarItem item = getItemForPosition(position);
        TextView text = ((TextView)row.findViewById(R.id.section_title));
        if(text!=null) {
            if (item == null) {
                // This happens when the position comes before the first start or no sections are
                // set.
                text.setText("");
            } else if (item.titleRes != null) {
                text.setText(item.titleRes);
                text.setTag(R.id.vtag_string_resource_id, item.titleRes);
            } else {
                text.setText(TextUtils.isEmpty(item.title) ? "" : item.title);
            }
        }
        ToolbarBinder.bindDefault(row);

        return row;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows in one section return the same section item, so they share a header id equal to its
        // hashCode; positions with no section return 0.
        CalendarItem section = getItemForPosition(position);
        return section == null ? 0 : section.hashCode();
    }

    // ====================================================================
    // Other
    // ====================================================================

    /**
     * 指定された位置のアイテムを取得する
     * @param position
     * @return
     */
    public CalendarItem getItemForPosition(int position) {
        // This returns the title item of the section containing the position, not the row at that
        // position. A result of -1 or any out-of-range section gives null.
        int section = getSectionForPosition(position);
        if(sectionItems==null) return null;
        if (section < 0 || section >= sectionItems.length) {
            return null;
        }
        return sectionItems[section];
    }

    /**
     * カレンダー情報を設定する
     * @param type カレンダーのタイプ
     * @param id カレンダーID
     */
    public void setCalendar(String type, Long id) {
        // This only stores the target; nothing reloads until refresh or onActionComplete runs. A
        // null type or id makes both loads produce no rows.
        this.calendarType = type;
        this.calendarId = id;
    }

    /**
     * 再描画
     */
    @Override
    public void refresh() {
        // Only one load runs at a time. A call during a load sets reloadPending, and the finishing
        // task then runs refresh once more. Several calls during one load therefore collapse into
        // a single extra reload.
        if(isLoading()) {
            markReloadPending();
            return;
        }

        // The flag is cleared only in the task's onPostExecute, so any path that skips it would
        // leave later refresh calls pending forever.
        startLoading();

        // The target is captured now, so a setCalendar call made during the load affects only the
        // next load.
        final CalendarId target = new CalendarId(this.calendarType, this.calendarId);
        // Weak references let the task run without keeping the context or adapter alive. If the
        // context is gone, compute returns null; if the adapter is gone, the result is dropped.
        final WeakReference<Context> contextRef = new WeakReference<Context>(getContext2());
        final WeakReference<CalendarSetAdapter> adapterRef = new WeakReference<CalendarSetAdapter>(this);

        new ParallelAsyncTask<Void, Void, List<CalendarItem>>() {
            // Section starts and titles are collected in two parallel lists and handed to
            // updateSections afterwards; index i of each describes the same section.
            private final List<Integer> sectionStarts = new ArrayList<Integer>();
            private final List<CalendarItem> sectionTitles = new ArrayList<CalendarItem>();
            // hiddenIds receives weather stray calendars and excludedIds receives profile-passport
            // ones. Both replace the adapter's sets only after compute finishes.
            private final Set<CalendarId> hiddenIds = new HashSet<CalendarId>();
            private final Set<CalendarId> excludedIds = new HashSet<CalendarId>();

            @Override
            protected List<CalendarItem> compute(Void... values) {
                Context context = contextRef.get();
                if(context==null) {
                    return null;
                }
                // Returning null still reaches onPostExecute, which clears the rows and sets
                // zero-length section arrays, because both section lists are still empty at that
                // point.
                if(target.type==null || target.calendarValue==null) {
                    // 対象のカレンダーが未設定なのでアイテムなし
                    return null;
                }

                // styles maps a calendar id to its visibility and color; childStyles maps the same
                // id to per-tag styles keyed by tag text.
                Map<CalendarId, CalendarStyle> styles = new HashMap<CalendarId, CalendarStyle>();
                Map<CalendarId, Map<String, CalendarStyle>> childStyles = new HashMap<CalendarId, Map<String, CalendarStyle>>();
                // One AlertRecord is reused as the write target for every cursor row, so values
                // must be copied out before the next moveToNext.
                AlertRecord record = new AlertRecord();
                AlertRecordDao alerts = (AlertRecordDao) DaoManager.getDao(AlertRecord.class);
                EntityCursor<AlertRecord> cursor = null;
                try {
                    // All style records stored under the target calendar's URI are read, with no
                    // selection or sort order.
                    cursor = alerts.query(context, alerts.getContentUri(target.type.value(), target.calendarValue), (String) null, (String[]) null, (String) null);
                    while(cursor!=null && cursor.moveToNext()) {
                        cursor.writeEntity(record);
                        // The record's location and endTime fields form the id of the calendar the
                        // style applies to, and location also gives its type.
                        CalendarId id = new CalendarId(record.location, record.endTime);
                        CalendarType type = CalendarType.valueOfSelf(record.location);
                        // Records that fail the compareNullable check against DISPLAYABLE are
                        // skipped and leave no style, so their calendars load unchecked with color
                        // 0.
                        if(!ValueUtils.compareNullable(type, CalendarType.DISPLAYABLE)) {
                            // 非対応カレンダー
                            continue;
                        } else if(CalendarType.NATIONAL_HOLIDAY.equals(type)) {
                            // 祝日
                            styles.put(id, new CalendarStyle(record.allDay, record.alarmTime));
                        } else if(CalendarType.ROKUYO.equals(type) || CalendarType.OLDCAL.equals(type) || CalendarType.ISLAMICCAL.equals(type)
                                || CalendarType.WEEKNUM.equals(type) || CalendarType.MOONAGE.equals(type)) {
                            // 六曜、旧暦、イスラム暦、週番号、月齢
                            styles.put(id, new CalendarStyle(record.allDay, record.alarmTime));
                        } else {
                            // For ordinary calendars, the first record of an id sets the calendar
                            // style, and later records with that id only add tag styles. allDay
                            // and alarmTime give visibility and color here; for tags, dismissed
                            // and reminderMinutes do.
                            if(!styles.containsKey(id)) {
                                styles.put(id, new CalendarStyle(record.allDay, record.alarmTime));
                            }
                            Map<String, CalendarStyle> children = childStyles.get(id);
                            // A new map is created only at the first record of an id. The finally
                            // stores it under the id even if the put fails, and storing an
                            // existing map again changes nothing.
                            try {
                                if(children==null) {
                                    children = new HashMap<String, CalendarStyle>();
                                }
                                // A later record with the same description replaces the earlier
                                // tag style.
                                children.put(record.description, new CalendarStyle(record.dismissed, record.reminderMinutes));
                            } finally {
                                //不要な項目が存在しうるのでチェックは下位で行う
                                childStyles.put(id, children);
                            }
                        }
                    }
                } finally {
                    if(cursor!=null) {
                        cursor.close();
                    }
                }
                // Each list fills trailing placeholders in the queries below. linkExt's single
                // value fills the key of the NOT EXISTS test. excludeExt's first value fills the
                // key and the next three fill the IN list, so its order must match.
                List<String> linkExt = new ArrayList<String>();
                List<String> excludeExt = new ArrayList<String>();
                linkExt.add("info:quatefen/calendars#extension/legacy");
                excludeExt.add("info:quatefen/calendars#extension/legacy");
                excludeExt.add(EntryType.CALENDAR.value());
                excludeExt.add(EntryType.TASK.value());
                excludeExt.add(EntryType.DIARY.value());

                final List<CalendarItem> items = new ArrayList<CalendarItem>();
                CalendarDao dao = (CalendarDao) DaoManager.getDao(Calendar.class);
                // One ObjectMapper is shared by every addCalendarItems call in this load to parse
                // tag JSON.
                ObjectMapper mapper = new ObjectMapper();

                // パソナカレンダー
                {
                    // The partner section is always recorded, at start 0, with exactly one row.
                    int start = items.size();
                    addPasona(context, items);

                    sectionStarts.add(start);
                    sectionTitles.add(SectionItem.createSection(context, CalendarId.pasona, R.string.PASONA_calendar_name));
                }

                // 連携カレンダー
                boolean joinedQuatefen = false;
                {
                    int start = items.size();
                    // For a Google target, this section holds the device Google calendars with the
                    // target first. Otherwise the target row is looked up and listed here only
                    // when it has no linked source.
                    if(GcalEventConverter.isGoogleCalendar(target)) {
                        joinedQuatefen = false;
                        // Google連携
                        if(android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                                android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                            // addGoogleCalendars records its own Google section at the current
                            // size, which equals start. Example: with one row before, starts
                            // become [0,1,1], and the strict lookup in getSectionForPosition shows
                            // this section's title for those rows.
                            addGoogleCalendars(context, target, styles, items);
                        }
                    } else {
                        // Jorte定義のカレンダーであれば参照先を取得する
                        Calendar referred = dao.findById(context, target.calendarValue);
                        // joinedQuatefen is true only when the target row exists and has a linked
                        // source. Such a target is not listed here; it becomes the first row of
                        // the section titled R.string.calendar_quatefen.
                        joinedQuatefen = (referred == null ? false : (ViewCalendar.getLinkedSource(referred) != null));
                        // A missing target row is not listed anywhere; a linked one is listed at
                        // the top of the next section instead.
                        if(referred!=null && !joinedQuatefen) {
                            addCalendarItems(context, target, styles, childStyles, mapper, items, referred);
                        }
                    }
                    // hasExtraItem is false in this class. A subclass that overrides it gets an
                    // add-new row at the end of this section, which also ensures the section is
                    // recorded.
                    if(CalendarSetAdapter.this.hasExtraItem()) {
                        items.add(SectionItem.createAddNew(context, target));
                    }
                    // The section is recorded only if it gained rows. Example: items grew from 1
                    // to 3, so start 1 is recorded with the calendar title.
                    if(start<items.size()) {
                        sectionStarts.add(start);
                        sectionTitles.add(SectionItem.createSection(context, target, R.string.calendar));
                    }
                }

                // Jorteカレンダー
                {
                    int start = items.size();
                    // A single Calendar object receives each cursor row in turn. addCalendarItems
                    // reads it fully before the next row overwrites it.
                    Calendar rs = new Calendar();
                    EntityCursor<Calendar> calendarCursor = null;
                    try {
                        // A target with a linked source is re-read and becomes the first row of
                        // this section, ahead of the four queries.
                        if(joinedQuatefen) {
                            rs = dao.findById(context, target.calendarValue);
                            if(rs!=null) {
                                addCalendarItems(context, target, styles, childStyles, mapper, items, rs);
                            }
                        }

                        // 自分のメインカレンダー
                        calendarCursor = dao.query(context, dao.getContentUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main<>? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))",
                                SqlUtils.valuesToStringArray(CalendarType.NATIONAL_HOLIDAY.value(),
                                        target.type.value(), target.calendarValue,
                                        SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), excludeExt), "referred");
                        // All four queries leave out national holidays and the target itself, and
                        // require the extended-property key with one of the three values. This
                        // first one takes calendars whose mine and main flags both differ from
                        // false, ordered by referred ascending.
                        while(calendarCursor!=null && calendarCursor.moveToNext()) {
                            calendarCursor.writeEntity(rs);
                            addCalendarItems(context, target, styles, childStyles, mapper, items, rs);
                        }
                    } finally {
                        if(calendarCursor!=null) {
                            calendarCursor.close();
                        }
                    }
                    try {
                        // 自分のメイン以外のカレンダー
                        calendarCursor = dao.query(context, dao.getContentUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main=? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))",
                                SqlUtils.valuesToStringArray(CalendarType.NATIONAL_HOLIDAY.value(),
                                        target.type.value(), target.calendarValue,
                                        SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), excludeExt), "referred DESC");
                        // The second query takes calendars whose mine flag differs from false but
                        // whose main flag equals false, ordered by referred descending.
                        while(calendarCursor!=null && calendarCursor.moveToNext()) {
                            calendarCursor.writeEntity(rs);
                            addCalendarItems(context, target, styles, childStyles, mapper, items, rs);
                        }
                    } finally {
                        if(calendarCursor!=null) {
                            calendarCursor.close();
                        }
                    }
                    try {
                        // 招待されたカレンダー
                        calendarCursor = dao.query(context, dao.getContentUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited<>? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))",
                                SqlUtils.valuesToStringArray(CalendarType.NATIONAL_HOLIDAY.value(),
                                        target.type.value(), target.calendarValue,
                                        SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), excludeExt), "referred DESC");
                        // The third query takes calendars whose mine flag equals false and whose
                        // invited flag differs from false, ordered by referred descending.
                        while(calendarCursor!=null && calendarCursor.moveToNext()) {
                            calendarCursor.writeEntity(rs);
                            addCalendarItems(context, target, styles, childStyles, mapper, items, rs);
                        }
                    } finally {
                        if(calendarCursor!=null) {
                            calendarCursor.close();
                        }
                    }
                    try {
                        // 招待されていない他人のカレンダー
                        calendarCursor = dao.query(context, dao.getContentUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited=? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))",
                                SqlUtils.valuesToStringArray(CalendarType.NATIONAL_HOLIDAY.value(),
                                        target.type.value(), target.calendarValue,
                                        SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), excludeExt), "referred DESC");
                        // The fourth query takes calendars whose mine and invited flags both equal
                        // false, ordered by referred descending.
                        while(calendarCursor!=null && calendarCursor.moveToNext()) {
                            calendarCursor.writeEntity(rs);
                            addCalendarItems(context, target, styles, childStyles, mapper, items, rs);
                        }
                    } finally {
                        if(calendarCursor!=null) {
                            calendarCursor.close();
                        }
                    }
                    // Recorded only if at least one of the five sources above added a row.
                    if(start<items.size()) {
                        sectionStarts.add(start);
                        sectionTitles.add(SectionItem.createSection(context, target, R.string.calendar_quatefen));
                    }
                }

                // その他のカレンダー
                {
                    int start = items.size();
                    Calendar rs = new Calendar();
                    EntityCursor<Calendar> calendarCursor = null;
                    try {
                        // 自分のメインカレンダー
                        calendarCursor = dao.query(context, dao.getContentUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main<>? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)",
                                SqlUtils.valuesToStringArray(CalendarType.NATIONAL_HOLIDAY.value(),
                                        target.type.value(), target.calendarValue,
                                        SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), linkExt), "referred");
                        // These four queries repeat the same flag split and orders as the previous
                        // section, but select calendars with no row for the extended-property key,
                        // so no calendar meets both the EXISTS and the NOT EXISTS test.
                        while(calendarCursor!=null && calendarCursor.moveToNext()) {
                            calendarCursor.writeEntity(rs);
                            addCalendarItems(context, target, styles, childStyles, mapper, items, rs);
                        }
                    } finally {
                        if(calendarCursor!=null) {
                            calendarCursor.close();
                        }
                    }
                    try {
                        // 自分のメイン以外のカレンダー
                        calendarCursor = dao.query(context, dao.getContentUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main=? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)",
                                SqlUtils.valuesToStringArray(CalendarType.NATIONAL_HOLIDAY.value(),
                                        target.type.value(), target.calendarValue,
                                        SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), linkExt), "referred DESC");
                        while(calendarCursor!=null && calendarCursor.moveToNext()) {
                            calendarCursor.writeEntity(rs);
                            addCalendarItems(context, target, styles, childStyles, mapper, items, rs);
                        }
                    } finally {
                        if(calendarCursor!=null) {
                            calendarCursor.close();
                        }
                    }
                    try {
                        // 招待されたカレンダー
                        calendarCursor = dao.query(context, dao.getContentUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited<>? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)",
                                SqlUtils.valuesToStringArray(CalendarType.NATIONAL_HOLIDAY.value(),
                                        target.type.value(), target.calendarValue,
                                        SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), linkExt), "referred DESC");
                        while(calendarCursor!=null && calendarCursor.moveToNext()) {
                            calendarCursor.writeEntity(rs);
                            addCalendarItems(context, target, styles, childStyles, mapper, items, rs);
                        }
                    } finally {
                        if(calendarCursor!=null) {
                            calendarCursor.close();
                        }
                    }
                    try {
                        // 招待されていない他人のカレンダー
                        calendarCursor = dao.query(context, dao.getContentUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited=? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)",
                                SqlUtils.valuesToStringArray(CalendarType.NATIONAL_HOLIDAY.value(),
                                        target.type.value(), target.calendarValue,
                                        SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), linkExt), "referred DESC");
                        while(calendarCursor!=null && calendarCursor.moveToNext()) {
                            calendarCursor.writeEntity(rs);
                            addCalendarItems(context, target, styles, childStyles, mapper, items, rs);
                        }
                    } finally {
                        if(calendarCursor!=null) {
                            calendarCursor.close();
                        }
                    }
                    // Subscribed PEC calendars from CalendarEventCache are appended after the
                    // local ones, each labeled from the cache. Their checked state is read from
                    // the cache again at bind time.
                    for(String calendarId : CalendarEventCache.getCalendarIds()) {
                        if(CalendarEventCache.isSubscribed(calendarId)) {
                            String title = CalendarEventCache.getCalendarLabel(calendarId);
                            addPec(context, title, items, calendarId);
                        }
                    }
                    if(start<items.size()) {
                        sectionStarts.add(start);
                        sectionTitles.add(SectionItem.createSection(context, target, R.string.calendar_others));
                    }
                }

                // Google Calendar
                if(!GcalEventConverter.isGoogleCalendar(target) &&
                        android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    // For a non-Google target, the device calendars form their own section here,
                    // after the other calendars. For a Google target they were already listed in
                    // the second section, so they are not repeated.
                    addGoogleCalendars(context, target, styles, items);
                }

                // その他の情報源
                {
                    // This section is always recorded and never empty, because the week-number and
                    // moon-age rows below are added unconditionally.
                    sectionStarts.add(items.size());
                    sectionTitles.add(SectionItem.createSection(context, target, R.string.calendar_etc));

                    // 祝日カレンダー
                    EntityCursor<Calendar> calendarCursor = null;
                    try {
                        Calendar rs = new Calendar();
                        // Holiday calendars are listed sorted by name.
                        calendarCursor = dao.query(context, dao.getContentUri(), "type=?", new String[]{CalendarType.NATIONAL_HOLIDAY.value()}, "name");
                        while(calendarCursor!=null && calendarCursor.moveToNext()) {
                            calendarCursor.writeEntity(rs);
                            // Holiday styles are looked up by type and row id, matching the key
                            // built from location and endTime in the NATIONAL_HOLIDAY branch
                            // above.
                            CalendarStyle style = styles.get(new CalendarId(rs.type, rs.rowId));
                            items.add(CalendarItem.createHoliday(context, target, rs.rowId, rs.name, isChecked(style), getColor(style)));
                        }
                    } finally {
                        if(calendarCursor!=null) {
                            calendarCursor.close();
                        }
                    }

                    // A derived source with no style record gets unchecked state and color 0
                    // through isChecked and getColor.
                    CalendarStyle rokuyo = styles.get(CalendarId.rokuyo);
                    CalendarStyle oldCal = styles.get(CalendarId.oldCalendar);
                    CalendarStyle helCal = styles.get(CalendarId.islamicCalendar);
                    CalendarStyle weekNum = styles.get(CalendarId.weekNumber);
                    CalendarStyle moonAge = styles.get(CalendarId.moonAge);

                    // 六曜
                    if(LocaleHelper.isEastAsianDefault()) {
                        items.add(CalendarItem.createRokuyo(context, target, isChecked(rokuyo), getColor(rokuyo)));
                    }

                    // 旧暦
                    if(LocaleHelper.isCjkOrEnglishDefault()) {
                        items.add(CalendarItem.createOldCalendar(context, target, isChecked(oldCal), getColor(oldCal)));
                    }
                    // イスラム暦
                    if(LocaleHelper.isSpecialCalendarLanguage(getContext2())) {
                        items.add(CalendarItem.createIslamicCalendar(context, target, isChecked(helCal), getColor(helCal)));
                    }
                    // 週番号
                    items.add(CalendarItem.createWeekNumber(context, target, isChecked(weekNum), getColor(weekNum)));
                    // 月齢
                    items.add(CalendarItem.createMoonAge(context, target, isChecked(moonAge), getColor(moonAge)));

                    // 天気
                    EntityCursor<StrayCalendar> strayCursor = null;
                    try {
                        // Weather stray calendars add no rows. Their ids only go into hiddenIds,
                        // which makes getView hide the color button of those calendars.
                        strayCursor = CalendarRepository.queryStrayCalendars(context, ServiceType.WEATHER);
                        StrayCalendar rs = new StrayCalendar();
                        while(strayCursor!=null && strayCursor.moveToNext()) {
                            strayCursor.writeEntity(rs);
                            hiddenIds.add(new CalendarId(CalendarType.QUATEFEN_CALENDARS, rs.calendarId));
                        }
                    } finally {
                        // The cursor is closed only if it is still open; strayCursor is reused for the
                        // passport query below.
                        if(strayCursor!=null && !strayCursor.isClosed()) {
                            strayCursor.close();
                        }
                    }

                    // Jorteパスポート
                    strayCursor = null;
                    try {
                        // Profile-passport stray calendars also add no rows; their ids make long
                        // presses on those calendars go to CalendarNameListener.
                        strayCursor = CalendarRepository.queryStrayCalendars(context, ServiceType.PROFILE_PASSPORT);
                        StrayCalendar rs = new StrayCalendar();
                        while(strayCursor!=null && strayCursor.moveToNext()) {
                            strayCursor.writeEntity(rs);
                            // 除外カレンダーに追加
                            excludedIds.add(new CalendarId(CalendarType.QUATEFEN_CALENDARS, rs.calendarId));
                        }
                    } finally {
                        if(strayCursor!=null && !strayCursor.isClosed()) {
                            strayCursor.close();
                        }
                    }
                }

                return items;
            }

            // Called once per local calendar row. It reads rs immediately, so the caller can reuse
            // rs for the next cursor row.
            private void addCalendarItems(Context context, CalendarId target, Map<CalendarId, CalendarStyle> styles, Map<CalendarId, Map<String, CalendarStyle>> childrenStyles, ObjectMapper mapper, List<CalendarItem> items, Calendar rs) {
                CalendarId linkedId = new CalendarId(rs.type, rs.rowId);
                // This adds one ALL row per calendar, followed by one TAG row per entry of
                // rs.eventTags parsed as a JSON string array. If parsing gives null, only the ALL
                // row is added.
                CalendarStyle style = styles.get(linkedId);
                Map<String, CalendarStyle> children = childrenStyles.get(linkedId);
                // 大枠
                items.add(CalendarItem.createAll(context, target, rs.rowId, rs.type, ViewCalendar.getDisplayName(context, rs), isChecked(style, children), getColor(style, children)));
                // タグ
                List<String> tags = JsonUtils.fromJson(mapper, rs.eventTags, new TypeReference<ArrayList<String>>(){});
                if(tags!=null) {
                    for(String tag : tags) {
                        // A tag's style is found by its exact text among the child styles taken
                        // from record descriptions; a tag with no record gets unchecked state and
                        // color 0.
                        CalendarStyle child = (children==null? null : children.get(tag));
                        items.add(CalendarItem.createTag(context, target, rs.rowId, rs.type, tag, isChecked(child), getColor(child)));
                    }
                }
            }

            // Adds exactly one partner row. getView overrides its checked state and color from
            // preferences on every bind.
            private void addPasona(Context context, List<CalendarItem> items) {
                // パソナカレンダー
                items.add(CalendarItem.createPartner(context));
            }

            // Adds one PEC row built from the cache label and id; it carries no style from the
            // alert records.
            private void addPec(Context context, String title, List<CalendarItem> items, String id) {
                // 関連カレンダー
                items.add(CalendarItem.createPec(context, title, id));
            }

            // Returns before recording a section if Google linking is unavailable or either
            // calendar permission is missing, so no Google section appears in those cases.
            private void addGoogleCalendars(Context context, CalendarId target, Map<CalendarId, CalendarStyle> styles, List<CalendarItem> items) {
                if(!GcalEventConverter.isAvailable()) {
                    // Google 連携が許可されていない
                    return;
                }
                if(android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    // 権限がない
                    return;
                }
                // The section start is recorded before any rows are read, so with no device
                // calendars the Google section is empty and shares its start with the next
                // section.
                sectionStarts.add(items.size());
                sectionTitles.add(SectionItem.createSection(context, target, R.string.google_calendar));
                int start = items.size();
                EntityCursor<GcalContract.Calendar> calendarCursor = null;
                try {
                    GcalContract.Calendar rs = new GcalContract.Calendar();
                    calendarCursor = CalendarLoader.queryCalendars(context);
                    while(calendarCursor!=null && calendarCursor.moveToNext()) {
                        calendarCursor.writeEntity(rs);
                        CalendarStyle style = styles.get(new CalendarId(rs));
                        CalendarItem item = CalendarItem.createGoogle(context, target, rs.rowId, rs.accountType, isChecked(style), getColor(style));
                        // The target's own Google calendar is inserted at this section's start,
                        // pushing earlier rows down. Example: A and B are read, then target T,
                        // giving T, A, B.
                        if(GcalEventConverter.isGoogleCalendar(target) && target.calendarValue.equals(rs.rowId)) {
                            // 先頭に追加
                            items.add(start, item);
                        } else {
                            // 残りは続けて追加
                            items.add(item);
                        }
                    }
                } finally {
                    if(calendarCursor!=null) {
                        calendarCursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(List<CalendarItem> results) {
                super.onPostExecute(results);
                CalendarSetAdapter adapter = adapterRef.get();
                if(adapter!=null) {
                    // Rows are cleared even when compute returned null, so a missing context or
                    // target empties the list.
                    adapter.clear();
                    if(results!=null) {
                        adapter.addAll(results);
                    }
                    // Sections are replaced on every load. A null result leaves both lists empty,
                    // giving zero-length arrays, so isRowEnabled then reports false.
                    adapter.updateSections(sectionStarts, sectionTitles);
                    // 非表示設定
                    adapter.setHiddenCalendars(hiddenIds);
                    // 除外設定
                    adapter.setExcludedCalendars(excludedIds);
                    // Listeners are notified only after rows, sections and both id sets have been
                    // replaced, so redrawn rows see one consistent state.
                    adapter.notifyDataSetChanged();
                    // stopLoading must come before the pending refresh. Otherwise refresh would
                    // still see the loading flag, mark itself pending again and never start.
                    adapter.stopLoading();
                    if(adapter.isReloadPending()) {
                        adapter.clearReloadPending();
                        adapter.refresh();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onActionComplete() {
        // A call that arrives while a load is running is dropped, not deferred. Unlike refresh,
        // it does not set reloadPending.
        if(isLoading()) {
            return;
        }
        startLoading();

        // As in refresh, the target is captured at start, so a later setCalendar does not affect
        // this pass.
        final CalendarId target = new CalendarId(this.calendarType, this.calendarId);
        final WeakReference<Context> contextRef = new WeakReference<Context>(getContext2());
        final WeakReference<CalendarSetAdapter> adapterRef = new WeakReference<CalendarSetAdapter>(this);

        new ParallelAsyncTask<Void, Void, List<CalendarItem>>() {
            // applyStyles sets checked and priority on the items in this list, and the adapter's
            // contents are not cleared or refilled afterwards.
            private final List<CalendarItem> items = new ArrayList<CalendarItem>();
            private final Map<CalendarId, CalendarStyle> styles = new HashMap<CalendarId, CalendarStyle>();
            private final Map<CalendarId, Map<String, CalendarStyle>> childStyles = new HashMap<CalendarId, Map<String, CalendarStyle>>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                CalendarSetAdapter adapter = adapterRef.get();
                if(adapter!=null) {
                    // This copies the current rows before compute starts. A refresh that later
                    // replaces the adapter contents does not change this list.
                    items.addAll(adapter.getItems());
                }
            }

            @Override
            protected List<CalendarItem> compute(Void... params) {
                Context context = contextRef.get();
                if(context==null) {
                    // コンテキストが取得できない
                    return null;
                }
                if(target.type==null || target.calendarValue==null) {
                    // 対象のカレンダーが未設定なのでアイテムなし
                    return null;
                }
                // An empty adapter leaves nothing to restyle, so compute returns null and
                // onPostExecute only notifies and ends the load.
                if(items.isEmpty()) {
                    // 描画項目なし
                    return null;
                }

                AlertRecord rs = new AlertRecord();
                AlertRecordDao alerts = (AlertRecordDao) DaoManager.getDao(AlertRecord.class);

                EntityCursor<AlertRecord> cursor = null;
                try {
                    // The records are parsed as in refresh, filling this task's own maps. The
                    // items list is returned unchanged and only signals that styles should be
                    // applied.
                    cursor = alerts.query(context, alerts.getContentUri(target.type.value(), target.calendarValue), (String) null, (String[]) null, (String) null);
                    while(cursor!=null && cursor.moveToNext()) {
                        cursor.writeEntity(rs);
                        CalendarId id = new CalendarId(rs.location, rs.endTime);
                        CalendarType type = CalendarType.valueOfSelf(rs.location);
                        if(!ValueUtils.compareNullable(type, CalendarType.DISPLAYABLE)) {
                            // 非対応カレンダー
                            continue;
                        } else if(CalendarType.NATIONAL_HOLIDAY.equals(type)) {
                            // 祝日
                            styles.put(id, new CalendarStyle(rs.allDay, rs.alarmTime));
                        } else if(CalendarType.ROKUYO.equals(type) || CalendarType.OLDCAL.equals(type) || CalendarType.ISLAMICCAL.equals(type)
                                || CalendarType.WEEKNUM.equals(type) || CalendarType.MOONAGE.equals(type)) {
                            // 六曜、旧暦、イスラム暦、週番号、月齢
                            styles.put(id, new CalendarStyle(rs.allDay, rs.alarmTime));
                        } else {
                            Map<String, CalendarStyle> children = childStyles.get(id);
                            if(!styles.containsKey(id)) {
                                styles.put(id, new CalendarStyle(rs.allDay, rs.alarmTime));
                            }
                            try {
                                if(children==null) {
                                    children = new HashMap<String, CalendarStyle>();
                                }
                                children.put(rs.description, new CalendarStyle(rs.dismissed, rs.reminderMinutes));
                            } finally {
                                //不要な項目が存在しうるのでチェックは下位で行う
                                childStyles.put(id, children);
                            }
                        }
                    }
                } finally {
                    if(cursor!=null) {
                        cursor.close();
                    }
                }
                // The list returned is the task's own items field; onPostExecute uses only its
                // non-null result to decide whether to call applyStyles.
                return items;
            }

            // Each row takes its style by linkedId. The partner row is set to checked with color
            // 0, but getView overrides both from preferences on the next bind. PEC rows match no
            // branch and keep their values.
            private void applyStyles() {
                for(CalendarItem item : items) {
                    CalendarStyle style = styles.get(item.linkedId);
                    Map<String, CalendarStyle> children = childStyles.get(item.linkedId);
                    // 大枠
                    if(CalendarItem.CalendarType.ALL.equals(item.type)) {
                        item.checked = isChecked(style, children);
                        item.priority = getColor(style, children);
                    } else if(CalendarItem.CalendarType.PASONA.equals(item.type)) {
                        // パソナカレンダー
                        item.checked = true;
                        item.priority = 0;
                    } else if(CalendarItem.CalendarType.TAG.equals(item.type)) {
                        // A tag row's style is looked up by the row's title in its calendar's
                        // child map; a missing map or entry gives unchecked state and color 0.
                        CalendarStyle child = (children==null ? null : children.get(item.title));
                        item.checked = isChecked(child);
                        item.priority = getColor(child);
                    } else if(CalendarItem.CalendarType.HOLIDAY.equals(item.type)) {
                        // 祝日・仮祝日
                        item.checked = isChecked(style);
                        item.priority = getColor(style);
                    } else if(CalendarItem.CalendarType.OLDCAL.equals(item.type)
                            || CalendarItem.CalendarType.ISLAMICCAL.equals(item.type)
                            || CalendarItem.CalendarType.ROKUYO.equals(item.type)
                            || CalendarItem.CalendarType.WEEKNUM.equals(item.type)
                            || CalendarItem.CalendarType.MOONAGE.equals(item.type)) {
                        // 旧暦・イスラム暦・週番号・月齢
                        item.checked = isChecked(style);
                        item.priority = getColor(style);
                    } else if(CalendarItem.CalendarType.GOOGLE.equals(item.type)) {
                        // GOOGLE
                        item.checked = isChecked(style);
                        item.priority = getColor(style);
                    }
                }
            }

            @Override
            protected void onPostExecute(List<CalendarItem> results) {
                super.onPostExecute(results);
                CalendarSetAdapter adapter = adapterRef.get();
                if(adapter!=null) {
                    // When results are null nothing is restyled, but the list is still notified
                    // and the loading flag is cleared.
                    if(results!=null) {
                        applyStyles();
                    }
                    // Sections, hidden ids and excluded ids stay as the last refresh left them.
                    // This pass changes only checked and color.
                    adapter.notifyDataSetChanged();
                    adapter.stopLoading();
                    if(adapter.isReloadPending()) {
                        adapter.clearReloadPending();
                        adapter.refresh();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void setPosition(int offset) {
        // The offset is added in getPositionForSection and subtracted in getSectionForPosition, so
        // both conversions must use the same value.
        this.sectionOffset = offset;
    }

    // ====================================================================
    // Helper
    // ====================================================================

    /**
     * 非表示カレンダーを設定する
     * @param calendarIds
     */
    private void setHiddenCalendars(Set<CalendarId> calendarIds) {
        // Replaces the whole set. It is called only from refresh's onPostExecute, so
        // onActionComplete leaves it as the last refresh set it.
        hiddenCalendars.clear();
        hiddenCalendars.addAll(calendarIds);
    }

    /**
     * 除外カレンダーを設定する
     * @param calendarIds
     */
    private void setExcludedCalendars(Set<CalendarId> calendarIds) {
        excludedCalendars.clear();
        excludedCalendars.addAll(calendarIds);
    }

    /**
     * 除外カレンダーかを取得する
     * @param calendarId
     * @return
     */
    private boolean isExcluded(CalendarId calendarId) {
        // This is an exact CalendarId match against the ids set by the last refresh.
        return excludedCalendars.contains(calendarId);
    }

    /**
     * セクションを更新する
     * @param sectionStarts
     * @param sectionTitles
     */
    private void updateSections(List<Integer> sectionStarts, List<CalendarItem> sectionTitles) {
        // A length mismatch clears both arrays, leaving no sections; getSections then returns an
        // empty array and getItemForPosition returns null.
        if(sectionStarts.size()!=sectionTitles.size()) {
            // 変になっている
            sectionPositions = null;
            sectionItems = null;
            return;
        }
        // Index i of both arrays describes one section. Starts arrive in nondecreasing order,
        // because each is the list size at the moment it was taken and rows are only added;
        // getSectionForPosition relies on that order.
        sectionPositions = new int[sectionStarts.size()];
        sectionItems = new CalendarItem[sectionTitles.size()];
        for(int i=0; i<sectionPositions.length; i++) {
            sectionPositions[i] = sectionStarts.get(i);
            sectionItems[i] = sectionTitles.get(i);
        }
    }

    /**
     * 表示・非表示判定
     * @param style スタイル情報
     * @return 表示フラグ(true:表示 false:非表示)
     */
    private static boolean isChecked(CalendarStyle style, Map<String, CalendarStyle> children) {
        // children is accepted but not read: the result depends only on style, and a missing style
        // counts as hidden.
        return style != null && style.visible;
    }

    /**
     * 表示・非表示判定
     * @param style スタイル情報
     * @return 表示フラグ(true:表示 false:非表示)
     */
    private static boolean isChecked(CalendarStyle style) {
        return style != null && style.visible;
    }

    /**
     * 色番号を取得する
     * @param style スタイル情報
     * @return 色番号
     */
    private static int getColor(CalendarStyle style, Map<String, CalendarStyle> children) {
        // Delegates to the one-argument form, so children is not read.
        return getColor(style);
    }

    /**
     * 色番号を取得する
     * @param style スタイル情報
     * @return 色番号
     */
    private static int getColor(CalendarStyle style) {
        // A missing style gives color code 0.
        return style==null? 0 : style.color;
    }

    /**
     * loading is set by refresh and onActionComplete before their tasks start and cleared in each
     * task's onPostExecute. While it is set, refresh defers and onActionComplete drops the call.
     */
    private boolean isLoading() {
        return loading;
    }

    private void startLoading() {
        this.loading = true;
    }

    private void stopLoading() {
        this.loading = false;
    }

    private boolean isReloadPending() {
        return reloadPending;
    }

    private void markReloadPending() {
        this.reloadPending = true;
    }

    private void clearReloadPending() {
        this.reloadPending = false;
    }

    /**
     * refresh calls this through CalendarSetAdapter.this, so a subclass that overrides it to
     * return true adds an add-new row to the second section.
     */
    protected boolean hasExtraItem() {
        return false;
    }

    /**
     * Pairs a visibility flag with a color code, both read from one alert record.
     */
    private class CalendarStyle {
        public final boolean visible;
        public final int color;

        public CalendarStyle(boolean visible, int color) {
            this.visible = visible;
            this.color = color;
        }

        /**
         * The boxed form maps null to false and 0, so absent record fields read as hidden with
         * color 0.
         */
        public CalendarStyle(Boolean visible, Integer color) {
            this(
                    visible==null? false : visible,
                    color==null? 0 : color
            );
        }
    }
}
