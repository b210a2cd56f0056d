/*
 * Drives the main calendar screen. It sets up the refill area, the toolbar, the drawer side menus
 * and three banner strips: the invitation banner, the remote-config bottom banner and market
 * notices. Toolbar taps go through one of five static MenuHandler tables, picked by the current
 * toolbarType; side-menu items, dialog buttons and activity results are handled by the listener
 * methods, and many of these paths end in onAction, showSidemenu or applyRefillKind. A view-option
 * change goes from onOptionsChanged to mainHandler and then to messageHandler's background thread,
 * which runs applyAction and then handleAction back on the main thread; that thread exists only
 * between onStart and onStop. Banner data is loaded by AsyncTasks holding weak references, and
 * menu, list-kind, colour-target and banner state is saved in onSaveInstanceState and restored in
 * onCreateView.
 */
package com.quatefen.open;

import com.quatefen.open.util.AgreementMilestone;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.analytics.GoogleAnalyticsHelper;
import com.quatefen.open.billing.BillingCallback;
import com.quatefen.open.billing.BillingCallbackProvider;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.billing.ProvisionalProductDto;
import com.quatefen.open.billing.callback.BillingCallbacks;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.CalendarSetUtil;
import com.quatefen.open.calendarset.PurchaseProductHelper;
import com.quatefen.open.calendars.CalendarDetailActivity;
import com.quatefen.open.calendars.CalendarEditActivity;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.command.ActionRequest;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.CalendarSetId;
import com.quatefen.open.define.EventType;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.define.ToolbarPosition;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.open.dialog.ColorSelectDialog;
import com.quatefen.open.dialog.ListSettingDialog;
import com.quatefen.open.dialog.LocationSettingDialog;
import com.quatefen.open.dialog.NotificationDialogFragment;
import com.quatefen.open.dialog.NotificationSettingDialog;
import com.quatefen.open.dialog.SideListSettingDialog;
import com.quatefen.open.dialog.StartWeekDialog;
import com.quatefen.open.events.EventListActivity;
import com.quatefen.open.google.calendar.CalendarSyncListener;
import com.quatefen.open.google.calendar.CalendarSyncTask;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.firebase.FirebaseConfigHelper;
import com.quatefen.open.google.firebase.FirebaseStorageHelper;
import com.quatefen.open.init.DisplaySettingActivity;
import com.quatefen.open.init.EventCalendarSettingActivity;
import com.quatefen.open.init.GenderSettingActivity;
import com.quatefen.open.init.HolidaySettingActivity;
import com.quatefen.open.init.WeatherSettingActivity;
import com.quatefen.open.lock.LockManager;
import com.quatefen.open.lock.LockMenuActivity;
import com.quatefen.open.lock.LockSettingsActivity;
import com.quatefen.open.market.MarketActivity;
import com.quatefen.open.market.MarketProductDetailActivity;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.market.premium.PremiumActivity;
import com.quatefen.open.market.provisional.ProvisionalMarketActivity;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.share.InvitationAcceptFragment;
import com.quatefen.open.share.InvitationListActivity;
import com.quatefen.open.share.ShareMemberListActivity;
import com.quatefen.open.share.ViewInvitation;
import com.quatefen.open.pasona.view.fragment.MyPageMenuFragment;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.DatabaseBackup;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.util.ToolbarBuilder;
import com.quatefen.open.view.JToolbar;
import com.quatefen.open.view.adapter.GoogleCalendarListAdapter;
import com.quatefen.open.view.adapter.ShareListAdapter;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.open.view.adapters.model.SelectableItem;
import com.quatefen.open.view.adapters.model.ValueItem;
import com.quatefen.open.view.refill.ArgumentHandler;
import com.quatefen.open.view.refill.ArgumentReceiver;
import com.quatefen.open.view.refill.MonthlyRefill;
import com.quatefen.open.view.refill.TimeviewPanel;
import com.quatefen.open.view.sidemenu.SideMenuKey;
import com.quatefen.open.view.sidemenu.SideMenuPosition;
import com.quatefen.open.view.sidemenu.SidemenuView;
import com.quatefen.open.widget.DrawerLayout;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.TimingLog;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.http.data.market.detail.ProductDetail;
import com.quatefen.sdk_common.http.data.market.detail.RankingValue;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;
import com.quatefen.sdk_common.market.ProductContentType;
import com.quatefen.sdk_common.market.ItemKind;
import com.quatefen.sdk_common.market.ListCategory;
import com.quatefen.sdk_common.market.MarketCategory;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_common.model.SharingState;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_common.types.AlertState;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarInvitationDao;
import com.quatefen.sdk_db.dao.NotificationDao;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.drawing.BorderDrawable;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.view.refill.BackgroundView2;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.RefillCallbacks;
import com.quatefen.sdk_ui.view.refill.RefillView2;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements Handler.Callback so that mainHandler, built on the main looper with this fragment as
 * its callback, can forward option messages through handleMessage. The listener interfaces let
 * dialogs, list adapters, the side menu, the drawer and the refill views call straight back into
 * this fragment.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class MainFragment extends CalendarEventFragment implements Handler.Callback, View.OnClickListener,
		CalendarSelectDialogFragment.OnGoogleCalendarSelectListener, CalendarSelectDialogFragment.OnQuatefenCalendarSelectListener,
		SideListSettingDialog.SideListListener, ColorSelectDialog.OnColorIndexSelectListener,
		InvitationAcceptFragment.OnInvitationResultListener, JToolbar.OnItemClickListener,
		ViewCallbacks.CalendarPairIntListener, ViewCallbacks.CalendarNameListener, ViewCallbacks.CalendarTitleListener,
		ViewCallbacks.CalendarPairBoolListener, ValueItem.ItemSelectListener, SelectableItem.MenuEventListener, GoogleCalendarListAdapter.ItemSelectListener,
		DrawerLayout.DrawerListener, RefillCallbacks.StateQuery, RefillCallbacks.SizeListener {

	private static final String TAG = "t";

	private static final String ARG_TOOLBAR_TYPE = "arg_toolbar_type";
	private static final String ARG_RIGHT_MENU_TYPE = "arg_right_menu_type";
	private static final String ARG_LEFT_MENU_TYPE = "arg_left_menu_type";
	private static final String ARG_SIDE_DATA_LIST_KIND = "arg_side_data_list_kind";
	private static final String ARG_COLOR_SELECT_TARGET = "arg_color_select_target";
	private static final String ARG_LATEST_INVITATION = "arg_latest_invitation";
	private static final String ARG_ORIENTATION = "arg_orientation";
	private static final String ARG_HIDE_INVITATION = "arg_hide_invitation";
	private static final String ARG_TIMEZONE_ID = "timezone_id";
	private static final String ARG_JULIAN_DAY = "julian_day";
	private static final String ARG_NOTICE_APP_ERROR = "arg_notice_app_error";
	private static final String ARG_SENT_REVIEW_BANNER_EVENT = "arg_sent_review_banner_event";
	private static final String ARG_IS_FOREGROUND = "arg_is_foreground";

	// Screen orientation seen at the previous onResume. onCreateView resets it to null, and no
	// Integer equals null, so the first resume after the view is created rebuilds an open side
	// menu.
	private Integer lastOrientation;

	// A toolbar action table. The fragment is passed in rather than captured, so the static
	// handler instances below keep no reference to any fragment after it is gone.
	private static interface MenuHandler {
		void handle(MainFragment context, MenuItem2 v);
	}

	// Used when toolbarType is QUATEFEN_MAIN. Except for four items, a tap while a side menu is
	// open only closes the menu.
	private static final MenuHandler homeActions = new MenuHandler() {
		@Override
		public void handle(MainFragment t, MenuItem2 menuItem) {
			// 対象外の項目は、開いているサイドメニューを閉じるだけにする
			if (!MenuItem2.PREFERENCES.equals(menuItem) && !MenuItem2.HAMBURGER.equals(menuItem) && !MenuItem2.CALENDAR.equals(menuItem) && !MenuItem2.SYNC.equals(menuItem)
					&& t.closeSidemenuIfOpen()) {
				// Example: tapping MONTHLY with a drawer open closes the drawer and stops, and a
				// second tap switches the refill. PREFERENCES, HAMBURGER, CALENDAR and SYNC skip
				// this guard and act even while a menu is open.
				return;
			}
			switch (menuItem) {
				case CALENDAR:
					if (t.isSidemenuOpen()) {
						t.updateSidemenuType(SideMenuPosition.CALENDAR);
					} else {
						// SHOW_SIDEMENU in onAction calls showSidemenu with force set, so the
						// CALENDAR menu opens even if the open-state check changed in the
						// meantime.
						t.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.CALENDAR));
					}
					break;
				case LIST:
					t.applyRefillKind(ViewMode.TIMEVIEW);
					break;
				case MONTHLY:
					t.applyRefillKind(ViewMode.MONTHLY);
					break;
				case TODAY:
				case EVENT:
				case DIARY:
				case TODO:
				case NOTIFICATION:
					// The guard above has already closed any open menu, so this opens the data
					// list. The list kind shown is the stored getDataListKind value, not the item
					// that was tapped.
					t.showSidemenu(SideMenuPosition.DATA_LIST);
					break;
				case NEW_EVENT:
					FlurryManager.getInstance().sendLogEvent("button_add");
					t.onAction(new ActionRequest(ActionRequest.ActionType.CHOICE_NEW_EVENT));
					break;
				case MARKET:
					if (ActivityUtils.checkNetworkOrPrompt(t.getActivity())) {
						// Request code 3 is handled in onActivityResult, which offers to apply the
						// first theme the market returns and then refreshes the header and footer.
						t.startActivityForResult(new Intent(t.getActivity(), MarketActivity.class), 3);
					}
					break;
				case PROVISIONAL_MARKET:
					if (ActivityUtils.checkNetworkOrPrompt(t.getActivity())) {
						if (PremiumBilling.getInstance().isPremiumActive(t.getActivity())) {
							t.startActivityForResult(new Intent(t.getActivity(), ProvisionalMarketActivity.class), 3);
							FlurryManager.getInstance().sendLogEvent("content_site");
						} else {
							// Dialogs with request code 516 are answered in onButtonClicked, where
							// the positive button opens PremiumActivity.
							JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(t, 516, new JAlertDialogFragment.Builder().setTitleId(R.string.premium_function).setMessageId(R.string.error_not_available_premium_market).setPositiveButton(R.string.purchase_quatefen_premium).setNegativeButton(R.string.cancel));
							com.quatefen.sdk_ui.util.ActivityUtils.showDialog(t.getActivity(), dialog);
						}
					}
					break;
				case PREFERENCES:
					if (t.isSidemenuOpen()) {
						t.updateSidemenuType(SideMenuPosition.SETTING);
					} else {
						t.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.SETTING));
					}
					break;
				case HAMBURGER:
					if (t.isSidemenuOpen()) {
						t.updateSidemenuType(SideMenuPosition.CALENDAR);
					} else {
						t.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.CALENDAR));
					}
					break;
				case WORK_TIME:
					FlurryManager.getInstance().sendLogEvent("button_worktime");
					FirebaseAnalyticsManager.getInstance().sendCategoryEvent("button_worktime");
					t.startEventEditor(EntryKind.WORK_TIME, false);
					break;
				case SYNC:
					FlurryManager.getInstance().sendLogEvent("button_sync");
					t.startManualSync();
					break;
				case MY_PAGE:
					FlurryManager.getInstance().sendLogEvent("button_pasonamenu");
					t.openMyPage();
					break;
				default:
					break;
			}
		}
	};

	// Used when toolbarType is TIMEVIEW. Unlike homeActions it has no close-the-menu guard, so
	// every item acts even while a side menu is open.
	private static final MenuHandler timeviewActions = new MenuHandler() {
		@Override
		public void handle(MainFragment t, MenuItem2 menuItem) {
			switch (menuItem) {
				case BACK:
					t.closeSidemenuIfOpen();
					break;
				case CALENDAR:
					FlurryManager.getInstance().sendLogEvent("button_calendar");
					FlurryManager.getInstance().sendLogEvent("button_view");
					// showCalendar hands control to the refill's own ArgumentHandler, if it has
					// one; for other refills the tap only sends the two log events.
					t.showCalendar();
					break;
				case PREFERENCES:
					FlurryManager.getInstance().sendLogEvent("button_header_sidemenu");
					FlurryManager.getInstance().sendLogEvent("button_setting");
					if (t.isSidemenuOpen()) {
						t.updateSidemenuType(SideMenuPosition.SETTING);
					} else {
						t.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.SETTING));
					}
					break;
				case HAMBURGER:
					FlurryManager.getInstance().sendLogEvent("button_header_sidemenu");
					if (t.isSidemenuOpen()) {
						t.updateSidemenuType(SideMenuPosition.CALENDAR);
					} else {
						t.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.CALENDAR));
					}
					break;
				case MONTHLY:
					t.applyRefillKind(ViewMode.MONTHLY);
					break;
				case LIST:
					t.applyRefillKind(ViewMode.TIMEVIEW);
					break;
				case SYNC:
					FlurryManager.getInstance().sendLogEvent("button_sync");
					t.startManualSync();
					break;
				case EVENT:
					FlurryManager.getInstance().sendLogEvent("button_fill_event");
					// fillEvents does work only when the current refill implements
					// ArgumentReceiver; otherwise nothing happens beyond the log event.
					t.fillEvents();
					break;
				case WORK_TIME:
					FlurryManager.getInstance().sendLogEvent("button_worktime");
					FirebaseAnalyticsManager.getInstance().sendCategoryEvent("button_worktime");
					t.startEventEditor(EntryKind.WORK_TIME, false);
					break;
				case PROVISIONAL_MARKET:
					FlurryManager.getInstance().sendLogEvent("button_market");
					t.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_PROVISIONAL_MARKET));
					break;
				case NEW_EVENT:
					FlurryManager.getInstance().sendLogEvent("button_add");
					t.onAction(new ActionRequest(ActionRequest.ActionType.CHOICE_NEW_EVENT));
					break;
				case MY_PAGE:
					FlurryManager.getInstance().sendLogEvent("button_pasonamenu");
					t.openMyPage();
					break;
				default:
					break;
			}
		}
	};

	// Used when toolbarType is CALENDAR_LIST. It acts on the active calendar from GeneralSettings,
	// not on a calendar passed in.
	private static final MenuHandler calendarListActions = new MenuHandler() {
		@Override
		public void handle(MainFragment t, MenuItem2 menuItem) {
			switch (menuItem) {
				case BACK:
					t.closeSidemenuIfOpen();
					break;
				case CHECK:
					t.showSidemenu(SideMenuPosition.CALENDAR, true);
					break;
				case SHARE: {
					if (!QuatefenApplication.getInstance().isFeatureStoreReady()) {
						Intent intent = new Intent(t.getActivity(), CloudSettingActivity.class);
						// The activity, not the fragment, starts this request, so the result
						// reaches the activity and not this fragment's onActivityResult.
						t.getActivity().startActivityForResult(intent, 11);
						return;
					}
					CalendarId calendarId = GeneralSettings.getInstance().getActiveCalendarId();
					// No active calendar, or one without a numeric value, means there is nothing
					// to share, so the tap is ignored.
					Long selectedId = calendarId==null ? null : calendarId.calendarValue;
					if (selectedId == null) {
						return;
					}
					// Google calendars are not shared through the member list; the user only gets
					// an information dialog with no follow-up action (request code -1).
					if (GcalEventConverter.isGoogleCalendar(calendarId)) {
						JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(t, -1, new JAlertDialogFragment.Builder().setTitleId(R.string.invitations__title).setMessageId(R.string.google_calendar__info_share).setPositiveButton(R.string.ok));
						com.quatefen.sdk_ui.util.ActivityUtils.showDialog(t.getActivity(), dialog);
					} else {
						Intent intent = new Intent(t.getActivity(), ShareMemberListActivity.class);
						intent.putExtra("id", selectedId.longValue());
						t.startActivity(intent);
					}
				}
				break;
				case INFO: {
					CalendarId calendarId = GeneralSettings.getInstance().getActiveCalendarId();
					Long selectedId = calendarId==null ? null : calendarId.calendarValue;
					if (selectedId == null) {
						// 対象のカレンダーがない
					} else if (GcalEventConverter.isGoogleCalendar(calendarId)) {
						JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(t, -1, new JAlertDialogFragment.Builder().setTitleId(R.string.calendar_information).setMessageId(R.string.google_calendar__info_view_detail).setPositiveButton(R.string.ok));
						com.quatefen.sdk_ui.util.ActivityUtils.showDialog(t.getActivity(), dialog);
					} else if (calendarId.isQuatefenType()) {
						QuatefenContract.Calendar calendar = CalendarRepository.getCalendar(t.getActivity(), calendarId.calendarValue.longValue());
						// A calendar tied to a product that has no purchase record opens the
						// product page (request 13, whose result may offer a theme). Otherwise it
						// opens the calendar detail screen under request 37, which has no case in
						// onActivityResult below.
						if (!TextUtils.isEmpty(calendar.productId) && PurchaseProductHelper.findPurchaseProduct(t.getActivity(), calendar.productId) == null) {
							//検索・配信向け(配信情報画面を出すことで課金を誘導します）
							Intent intent = new Intent(t.getActivity(), MarketProductDetailActivity.class);
							intent.putExtra("product_id", calendar.productId);
							t.startActivityForResult(intent, 13);
						} else {
							//詳細・共有可（共有・購入の案内画面を出すことで課金を案内します）
							Intent intent = new Intent(t.getActivity(), CalendarDetailActivity.class);
							intent.putExtra("id", selectedId.longValue());
							t.startActivityForResult(intent, 37);
						}
					}
				}
				break;
				case NEW_CALENDAR:
					t.startActivityForResult(new Intent(t.getActivity(), CalendarEditActivity.class), 7);
					break;
				default:
					break;
			}
		}
	};

	// Used when toolbarType is DATA_LIST. It switches on the enum's ordinal position, not on named
	// constants, so reordering MenuItem2 changes which item takes which branch.
	private static final MenuHandler dataListActions = new MenuHandler() {
		@Override
		public void handle(MainFragment t, MenuItem2 menuItem) {
			// MenuItem2 の序数で分岐
			switch (menuItem.ordinal()) {
				case 13:
					t.closeSidemenuIfOpen();
					break;
				case 33:
					// Positions 33 to 37 change the list kind. setDataListKind refreshes the
					// data-list drawer and moves the toolbar selection to match.
					t.setDataListKind(SideMenuKey.TODAY);
					break;
				case 34:
					t.setDataListKind(SideMenuKey.EVENT);
					break;
				case 35:
					t.setDataListKind(SideMenuKey.DIARY);
					break;
				case 36:
					t.setDataListKind(SideMenuKey.TODO);
					break;
				case 37:
					t.setDataListKind(SideMenuKey.NOTIFICATION);
					break;
				case 7:
					FlurryManager.getInstance().sendLogEvent("button_add");
					t.onAction(new ActionRequest(ActionRequest.ActionType.CHOICE_NEW_EVENT));
					break;
				default:
					break;
			}
		}
	};

	// Used for any other toolbarType, including null after clearToolbar. It also branches on
	// ordinal positions, so it depends on the declared order of MenuItem2.
	private static final MenuHandler defaultActions = new MenuHandler() {
		@Override
		public void handle(MainFragment t, MenuItem2 menuItem) {
			// MenuItem2 の序数で分岐
			switch (menuItem.ordinal()) {
				case 0:
					t.updateSidemenuType(SideMenuPosition.CALENDAR);
					break;
				// Positions 35 and 36 open EventListActivity with the list type passed as the
				// value of EventType.DIARY or EventType.TASK.
				case 35: {
					Intent intent = new Intent(t.getActivity(), EventListActivity.class);
					intent.putExtra("arg_event_list_type", EventType.DIARY.value());
					t.startActivity(intent);
				}
				break;
				case 36: {
					Intent intent = new Intent(t.getActivity(), EventListActivity.class);
					intent.putExtra("arg_event_list_type", EventType.TASK.value());
					t.startActivity(intent);
				}
				break;
				case 37:
					t.updateSidemenuType(SideMenuPosition.NOTIFICATION);
					break;
				case 9:
					t.updateSidemenuType(SideMenuPosition.SETTING);
					break;
				case 3:
					t.updateSidemenuType(SideMenuPosition.CALENDAR);
					break;
				case 2:
					FlurryManager.getInstance().sendLogEvent("button_worktime");
					FirebaseAnalyticsManager.getInstance().sendCategoryEvent("button_worktime");
					t.startEventEditor(EntryKind.WORK_TIME, false);
					break;
				case 4:
					t.startManualSync();
					break;
				case 1:
					FlurryManager.getInstance().sendLogEvent("button_pasonamenu");
					t.openMyPage();
					break;
				case 13:
					t.closeSidemenuIfOpen();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * インスタンスを生成します。
	 * @return フラグメント
	 */
	public static MainFragment newInstance() {
		// The arguments bundle starts empty; all state is rebuilt in onCreateView from the
		// saved-state bundle instead.
		Bundle args = new Bundle();
		MainFragment fragment = new MainFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup group, final Bundle bundle) {
		Log.d("SIDE MENU INIT", "try to init view (0)b...");
		View view = inflater.inflate(R.layout.fragment_main, group, false);
		TimingLog.markInterval();
		// インスタンス変数初期化
		toolbarType = null;
		leftMenuType = null;
		rightMenuType = null;
		dataListKind = null;
		colorSelectTarget = null;
		latestInvitation = null;
		hideInvitation = false;
		lastOrientation = null;
		timeZoneId = null;
		julianDay = null;
		appErrorNoticed = false;
		reviewBannerShown = false;
		// 復元
		if (bundle != null) {
			// Enum valueOf throws IllegalArgumentException for a name the enum no longer has, so a
			// saved toolbar name must still exist in ToolbarBuilder.ToolbarType.
			toolbarType = !bundle.containsKey(ARG_TOOLBAR_TYPE) ? null : ToolbarBuilder.ToolbarType.valueOf(bundle.getString(ARG_TOOLBAR_TYPE));
			rightMenuType = !bundle.containsKey(ARG_RIGHT_MENU_TYPE) ? null : SideMenuPosition.valueOfSelf(Integer.valueOf(bundle.getInt(ARG_RIGHT_MENU_TYPE)));
			leftMenuType = !bundle.containsKey(ARG_LEFT_MENU_TYPE) ? null : SideMenuPosition.valueOfSelf(Integer.valueOf(bundle.getInt(ARG_LEFT_MENU_TYPE)));
			dataListKind = !bundle.containsKey(ARG_SIDE_DATA_LIST_KIND) ? null : SideMenuKey.valueOfSelf(bundle.getString(ARG_SIDE_DATA_LIST_KIND));
			if (bundle.containsKey(ARG_COLOR_SELECT_TARGET)) {
				colorSelectTarget = bundle.getParcelable(ARG_COLOR_SELECT_TARGET);
			}
			if (bundle.containsKey(ARG_LATEST_INVITATION)) {
				latestInvitation = bundle.getParcelable(ARG_LATEST_INVITATION);
			}
			if (bundle.containsKey(ARG_HIDE_INVITATION)) {
				hideInvitation = bundle.getBoolean(ARG_HIDE_INVITATION);
			}
			timeZoneId = !bundle.containsKey(ARG_TIMEZONE_ID) ? null : bundle.getString(ARG_TIMEZONE_ID);
			julianDay = !bundle.containsKey(ARG_JULIAN_DAY) ? null : Integer.valueOf(bundle.getInt(ARG_JULIAN_DAY));
			// Each flag is true only when its key is present and true; a bundle saved without the
			// key leaves the flag false.
			appErrorNoticed = bundle.containsKey(ARG_NOTICE_APP_ERROR) && bundle.getBoolean(ARG_NOTICE_APP_ERROR);
			reviewBannerShown = bundle.containsKey(ARG_SENT_REVIEW_BANNER_EVENT) && bundle.getBoolean(ARG_SENT_REVIEW_BANNER_EVENT);
			// foreground can stay null here; onResume treats null the same as false and forces a
			// full refresh.
			foreground = bundle.containsKey(ARG_IS_FOREGROUND) && bundle.getBoolean(ARG_IS_FOREGROUND, false);
		}
		// Toolbar初期化
		toolbar = (JToolbar)view.findViewById(R.id.toolbar);
		// Toolbar taps go to onItemClick, which picks the action table from toolbarType.
		toolbar.setOnItemClickListener(this);

		// background
		background = (BackgroundView2)view.findViewById(R.id.background);
		// The background view reports header size through onSizeChanged, which moves the refill
		// container's top margin.
		background.setOnHeaderHeightUpdateListener(this);
		background.setOnHeaderAvailableListener(this);
		// refill
		refillContainer = (LinearLayout)view.findViewById(R.id.refill_container);
		// invitation
		invitationContainer = (RelativeLayout)view.findViewById(R.id.invitation_container);
		invitationIcon = (UniversalImageView)view.findViewById(R.id.invitation_icon);
		invitationText = (JTextView)view.findViewById(R.id.invitation_text);
		invitationClose = (JSignButton)view.findViewById(R.id.invitation_close);
		// Both banners get clicks from onClick: the body opens the invitation or the link, and the
		// close buttons hide it.
		invitationContainer.setBackgroundDrawable(new BorderDrawable());
		invitationContainer.setOnClickListener(this);
		invitationClose.setOnClickListener(this);
		// bottom banner
		bottomBannerContainer = (RelativeLayout)view.findViewById(R.id.bottom_banner_container);
		bottomBannerIcon = (UniversalImageView)view.findViewById(R.id.bottom_banner_icon);
		bottomBannerText = (JTextView)view.findViewById(R.id.bottom_banner_text);
		bottomBannerClose = (JSignButton)view.findViewById(R.id.bottom_banner_close);
		bottomBannerContainer.setBackgroundDrawable(new BorderDrawable());
		bottomBannerContainer.setOnClickListener(this);
		bottomBannerClose.setOnClickListener(this);
		// market news
		marketNotificationContainer = (LinearLayout)view.findViewById(R.id.market_notification_container);
		// sidemenu
		sidemenu = (SidemenuView)view.findViewById(R.id.sidemenu);
		// Weak references let the deferred task find out that the fragment or view is gone instead
		// of keeping them alive until it runs.
		final WeakReference<MainFragment> sidemenuRef = new WeakReference<MainFragment>(this);
		final WeakReference<SidemenuView> sidemenuViewRef = new WeakReference<SidemenuView>(sidemenu);
		runWhenIdle(new Runnable() {
			@Override
			public void run() {
				Log.d("SIDE MENU INIT", "try to init view (1)...");
				MainFragment context = sidemenuRef.get();
				SidemenuView sidemenu = sidemenuViewRef.get();
				if (context != null && sidemenu != null) {
					Log.d("SIDE MENU INIT", "try to init view (1)a...");
					// The side menu's contents are built after this method returns. onResume
					// checks isCreated and builds them itself if this task has not run yet.
					sidemenu.createContents();
					Log.d("SIDE MENU INIT", "try to init view (1)b...");
					sidemenu.setTargetFragment(context);
					sidemenu.setDrawerListener(context);
					sidemenu.updatePadding();
				}
			}
		});
		// buttons
		todayButton = (JToolbarButton)view.findViewById(R.id.today);
		// The today and list buttons may be missing from the layout, so every use of them checks
		// for null.
		if (todayButton != null) {
			ToolbarBinder binder = new ToolbarBinder();
			todayButton.setVisibility(View.GONE);
			todayButton.setOnClickListener(this);
			todayButton.setButtonBackground(true);
			todayButton.setToolbarInfo(new ToolbarItem(MenuItem2.TODAY, Integer.valueOf(R.string.toolbar_current_month), Integer.valueOf(R.drawable.ic_goto_today)));
			// Text size is 11.5 dp, scaled through ToolbarBinder.scaleValue.
			todayButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, binder.scaleValue(11.5f));
		}
		listButton = (JToolbarButton)view.findViewById(R.id.list);
		if (listButton != null) {
			listButton.setVisibility(View.GONE);
		}
		// 初期選択のリフィル表示
		applyRefillKind(resolveRefillKind());
		TimingLog.markInterval();
		return view;
	}

	@Override
	public void onResume() {
		Log.d("SIDE MENU INIT", "try to init view (0)c...");
		super.onResume();

		// Rebuilds the toolbar first, since the toolbar-position setting may have changed while
		// another screen was in front.
		refreshToolbar();

		final Integer orientation = getActivity().getResources().getConfiguration().orientation;
		// Only an open side menu is rebuilt after a rotation. The left or right type, the list
		// kind and the day are captured now, so the deferred task uses the values from the time of
		// the resume.
		if (sidemenu.isOpen() && !orientation.equals(lastOrientation)) {
			// 画面の向きが前回と変わっていたときは再構築する。
			final WeakReference<SidemenuView> sidemenuRef = new WeakReference<SidemenuView>(sidemenu);
			final SideMenuPosition leftMenu = getLeftMenuOrCurrent();
			final SideMenuKey dataListKind = getDataListKind();
			final Integer sidemenuTarget = getSelectedDayNumber();
			runWhenIdle(new Runnable() {
				@Override
				public void run() {
					Log.d("SIDE MENU INIT", "try to init view (2)...");
					SidemenuView sidemenu = sidemenuRef.get();
					if (sidemenu != null) {
						Log.d("SIDE MENU INIT", "try to init view (2)a...");
						if (!sidemenu.isCreated()) {
							Log.d("SIDE MENU INIT", "try to init view (2)b...");
							if (AppBuildConfig.debugEnabled) {
								Log.w(TAG, "Uninitialized side menu.");
							}
							sidemenu.createContents();
							Log.d("SIDE MENU INIT", "try to init view (2)c...");
						}
						sidemenu.applySidemenu(leftMenu, dataListKind, sidemenuTarget, true);
					}
				}
			});
		}
		// Stored after the check so that the next resume compares against this orientation.
		lastOrientation = orientation;

		final String timeZoneId = TimeZoneManager.getInstance().getDefaultZoneId();
		final Integer julianDay = QuatefenDateUtils.getTodayJulianDay();
		// A full refresh runs when the fragment was not in the foreground, or the default time
		// zone or today's Julian day changed since it was stored. Example: a stored day 2460000
		// against a current day 2460001 refreshes the view so "today" moves forward.
		if (foreground==null || !foreground.booleanValue() || !ValueUtils.equalsIgnoringEmpty(this.timeZoneId, timeZoneId) || !ValueUtils.equalsNullable(this.julianDay, julianDay)) {
			// setShowAction(true) makes applyAction clear the ViewCalendar cache and reset every
			// EventManager before the views are redrawn.
			onOptionsChanged(new ViewOptions().setShowAction(true));
			foreground = true;
			this.timeZoneId = timeZoneId;
			this.julianDay = julianDay;
		}

		// 招待状の確認
		loadInvitation();

		// バナー広告の確認
		loadBottomBanner();
		loadMarketNotifications();

		// エラーレポートの確認
		if (!appErrorNoticed) {
			// The report dialog is shown at most once per saved state: appErrorNoticed is set only
			// when a stack-trace file existed and the dialog was shown.
			if (showErrorReport()) {
				appErrorNoticed = true;
			}
		}

		// Reopens the side menu recorded in SideMenuSettings 300 ms later, forced, falling back to
		// MAIN when no type was stored.
		if (SideMenuSettings.getInstance().isSideMenuShown()) {
			final WeakReference<MainFragment> fragmentRef = new WeakReference<>(this);
			final SideMenuPosition position = SideMenuSettings.getInstance().getSideMenuType();
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MainFragment fragment = fragmentRef.get();
					if (fragment != null) {
						fragment.showSidemenu(position == null ? SideMenuPosition.MAIN : position, true);
					}
				}
			}, 300L);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Null fields are left out, so onCreateView finds no key and restores them as null. The
		// three booleans are always written.
		super.onSaveInstanceState(bundle);
		if (toolbarType != null) {
			bundle.putString(ARG_TOOLBAR_TYPE, toolbarType.name());
		}
		if (rightMenuType != null) {
			bundle.putInt(ARG_RIGHT_MENU_TYPE, rightMenuType.value());
		}
		if (leftMenuType != null) {
			bundle.putInt(ARG_LEFT_MENU_TYPE, leftMenuType.value());
		}
		if (dataListKind != null) {
			bundle.putString(ARG_SIDE_DATA_LIST_KIND, dataListKind.value());
		}
		if (colorSelectTarget != null) {
			bundle.putParcelable(ARG_COLOR_SELECT_TARGET, colorSelectTarget);
		}
		if (latestInvitation != null) {
			bundle.putParcelable(ARG_LATEST_INVITATION, latestInvitation);
		}
		if (lastOrientation != null) {
			bundle.putInt(ARG_ORIENTATION, lastOrientation);
		}
		if (timeZoneId != null) {
			bundle.putString(ARG_TIMEZONE_ID, timeZoneId);
		}
		if (julianDay != null) {
			bundle.putInt(ARG_JULIAN_DAY, julianDay);
		}
		bundle.putBoolean(ARG_HIDE_INVITATION, hideInvitation);
		bundle.putBoolean(ARG_NOTICE_APP_ERROR, appErrorNoticed);
		bundle.putBoolean(ARG_SENT_REVIEW_BANNER_EVENT, reviewBannerShown);
		if (foreground != null) {
			bundle.putBoolean(ARG_IS_FOREGROUND, foreground.booleanValue());
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks are ignored unless the fragment is resumed, so a tap that lands during a
		// transition starts no dialog or activity.
		if (!isResumed()) {
			if (AppBuildConfig.debugEnabled) {
				Log.d(getClass().getSimpleName(), "Failed to onClick. MainFragment is resumed.");
			}
			return;
		}
		// A null view maps to -1, which falls through to the default branch.
		switch (view == null ? -1 : view.getId()) {
			case R.id.today:
				// Moves the refill to today's Julian day; updateToolbarButtons hides the today
				// button again once the shown date matches today.
				setRefillPosition(QuatefenDateUtils.getTodayJulianDay());
				break;
			case R.id.list:
				FlurryManager.getInstance().sendLogEvent("button_notifications");
				FirebaseAnalyticsManager.getInstance().sendCategoryEvent("button_notifications");
				// Forces the data-list drawer open with the stored list kind, then closes the
				// right drawer.
				showSidemenu(SideMenuPosition.DATA_LIST, true, getDataListKind());
				closeDrawer(Gravity.RIGHT);
				break;
			case R.id.invitation_container: {
				// 共有通知の自動消去
				dismissNotification();
				// Opens the accept dialog for the invitation that loadInvitation stored last.
				// onInvitationAccepted and onInvitationRefused then reload the banner.
				InvitationAcceptFragment fragment = InvitationAcceptFragment.newInstance(this, latestInvitation);
				com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), fragment);
			}
			break;
			case R.id.invitation_close:
				hideInvitationBanner();
				break;
			case R.id.bottom_banner_container: {
				FlurryManager.getInstance().sendLogEvent("review_banner_click");
				GoogleAnalyticsHelper.getInstance().sendLogEventWithAction("review", "banner_click");
				FirebaseAnalyticsManager.getInstance().sendLogEventWithAction("review", "banner_click");
				// The link comes from the view tag set in showBottomBanner; a missing or
				// non-String tag opens nothing.
				Object obj = view.getTag(R.id.vtag_item);
				if (obj instanceof String) {
					ActivityUtils.launchUri(getActivity(), (String)obj);
				}
			}
			break;
			case R.id.bottom_banner_close:
				// Stores the closed flag that loadBottomBanner reads. The flag is cleared there
				// when the remote icon, message or link changes.
				GeneralSettings.getInstance().putBoolean("close_bottom_banner", true);
				hideBottomBanner();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (closeSidemenuIfOpen()) {
				return true;
			}
			if (hasBackHandler()) {
				return true;
			}
		}
		return super.onKey(v, keyCode, event);
	}

	/**
	 * リフィルを配置するレイアウトを返します。
	 * @return レイアウト
	 */
	@Override
	protected ViewGroup getRefillContainer() {
		return refillContainer;
	}

	// 招待の通知を消す
	private void dismissNotification() {
		// The id passed to cancel must equal the one the notification was posted with, or the
		// notification stays in the shade.
		android.support.v4.app.NotificationManagerCompat.from(getContext()).cancel(4);
	}

	/** リフィルView */
	private LinearLayout refillContainer;
	/** サイドメニュー */
	private SidemenuView sidemenu;
	/** 背景View */
	private BackgroundView2 background;
	/** toolbar */
	private JToolbar toolbar;
	/** 招待状FrameLayout */
	private RelativeLayout invitationContainer;
	/** 招待状Icon */
	private UniversalImageView invitationIcon;
	/** 招待状テキスト */
	private JTextView invitationText;
	/** 招待状閉じるボタン */
	private JSignButton invitationClose;

	// バナー広告
	private RelativeLayout bottomBannerContainer;
	// The bottom banner's icon, text and close button; showBottomBanner fills them and
	// hideBottomBanner hides only the container.
	private UniversalImageView bottomBannerIcon;
	private JTextView bottomBannerText;
	private JSignButton bottomBannerClose;
	// Set once the banner-show analytics event has been sent. It is saved in state, so a rotation
	// does not send it again.
	private boolean reviewBannerShown;

	/** マーケットのお知らせ FrameLayout */
	private LinearLayout marketNotificationContainer;


	@Deprecated
	private Boolean foreground = null;
	// Default time zone id and today's Julian day seen at the last full refresh; onResume compares
	// them to detect a zone change or a new day.
	private String timeZoneId;
	private Integer julianDay;
	// Set once the error-report dialog has been shown, so later resumes in the same state do not
	// show it again.
	private boolean appErrorNoticed;

	// Handler on the background HandlerThread. It is created in onStart and set to null in onStop;
	// option messages arriving while it is null are dropped.
	private Handler messageHandler = null;
	// Main-thread handler whose callback is this fragment. It receives message 1 from
	// onOptionsChanged and runs the delayed side-menu tasks.
	private final Handler mainHandler = new Handler(Looper.getMainLooper(), this);

	// Toolbar
	/** 本日ボタン */
	private JToolbarButton todayButton;
	/** 一覧リストボタン */
	private JToolbarButton listButton;
	/** Toolbar Type */
	private ToolbarBuilder.ToolbarType toolbarType;
	/** 右サイドメニュー */
	private SideMenuPosition rightMenuType;
	/** 左サイドメニュー */
	private SideMenuPosition leftMenuType;
	/** サイドメニューKIND */
	private SideMenuKey dataListKind;
	/** 色選択ターゲットID */
	private CalendarSetId colorSelectTarget;
	/** 直近の招待状 */
	private ViewInvitation latestInvitation;
	/** 有効な直近の招待状が存在する場合に、ユーザの操作で非表示に設定された状態を保持する */
	private boolean hideInvitation;

	/**
	 * Jorteカレンダー選択時リスナ
	 * @param requestCode リクエストコード
	 * @param id CalendarId
	 */
	@Override
	public void onQuatefenCalendarSelected(int requestCode, CalendarId id) {
		// The Google-calendar variant below does the same thing; the request code is ignored in
		// both.
		GeneralSettings.getInstance().setPrimaryCalendarId(id);
	}

	/**
	 * Googleカレンダー選択時リスナ
	 * @param requestCode リクエストコード
	 * @param id CalendarId
	 */
	@Override
	public void onGoogleCalendarSelected(int requestCode, CalendarId id) {
		GeneralSettings.getInstance().setPrimaryCalendarId(id);
	}

	@Override
	public void onRequestPermissionsResult(int permissionsRequestCode,
										   String[] permissions, int[] grantResults) {
		// Only request 42, sent when the database-dump item is selected, is handled here; all
		// other codes go to the superclass.
		if (permissionsRequestCode != 42) {
			super.onRequestPermissionsResult(permissionsRequestCode, permissions, grantResults);
			return;
		}
		// アクセスの許可が得られたか否かで分岐
		FragmentActivity context = getActivity();
		// Reads the current permission state instead of grantResults, and backs up only when both
		// storage permissions are now granted. If either is denied nothing happens.
		if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			DatabaseBackup.backupDatabases(getActivity());
		}
	}

	/**
	 * Toolbar Typeを適用します。
	 * @param type Toolbar Type
	 */
	public void applyToolbarType(ToolbarBuilder.ToolbarType type) {
		// The toolbar is shown only at the bottom. Outside the time view the position is forced to
		// BOTTOM; in the time view the setting decides, and a TOP setting clears the toolbar and
		// sets toolbarType to null.
		ToolbarPosition settingPosition = ToolbarPosition.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_toolbar_position"));
		// Example: MONTHLY gives BOTTOM whatever the setting. TIMEVIEW with the setting TOP gives
		// TOP, so the toolbar is cleared and isEnabledState returns true.
		ToolbarPosition position = !ViewMode.TIMEVIEW.equals(resolveRefillKind()) ? ToolbarPosition.BOTTOM : settingPosition;
		JToolbar toolbar = this.toolbar;
		if (toolbar != null && ToolbarPosition.BOTTOM.equals(position)) {
			ToolbarBuilder.showToolbar(toolbar, ThemeManager.getInstance().getThemeSource(), type);
			if (ToolbarBuilder.ToolbarType.DATA_LIST.equals(type)) {
				// The DATA_LIST toolbar marks the button for the current list kind as selected.
				updateToolbarSelection();
			}
			ToolbarBinder.bindDefault(toolbar);
			// toolbarType is stored only when the toolbar is actually shown, so onItemClick picks
			// defaultActions while the toolbar is cleared.
			this.toolbarType = type;
		} else {
			clearToolbar();
			this.toolbarType = null;
		}
	}

	/**
	 * Toolbarを再構築します。
	 */
	private void refreshToolbar() {
		// A null toolbarType means no special toolbar is active, so the refill kind decides
		// between TIMEVIEW and QUATEFEN_MAIN. A non-null type, such as DATA_LIST while that drawer
		// is open, is applied again as it is.
		ToolbarBuilder.ToolbarType type = getToolbarType();
		if (type == null) {
			if (ViewMode.TIMEVIEW.equals(resolveRefillKind())) {
				type = ToolbarBuilder.ToolbarType.TIMEVIEW;
			} else {
				type = ToolbarBuilder.ToolbarType.QUATEFEN_MAIN;
			}
		}
		if (type != null) {
			applyToolbarType(type);
		} else {
			clearToolbar();
		}
	}

	/**
	 * Toolbarをクリアします。
	 */
	private void clearToolbar() {
		// Clears the toolbar's buttons and forgets the type, so the next refreshToolbar derives
		// the type from the refill kind again.
		JToolbar toolbar = this.toolbar;
		if (toolbar != null) {
			ToolbarBuilder.clearToolbar(toolbar);
		}
		toolbarType = null;
	}

	/**
	 * リフィル設定を適用します。
	 * @param viewMode リフィル種別
	 */
	@Override
	public synchronized void applyRefillKind(ViewMode viewMode) {
		// サイドメニューは常に閉じる
		closeSidemenuIfOpen();
		// セッティングを更新する
		if (!viewMode.equals(resolveRefillKind())) {
			// The preference is written only when the kind changes; resolveRefillKind is assumed
			// to read it, which is why it is compared before super replaces the refill.
			GeneralSettings.getInstance().putString("last_used_refill_kind", viewMode.value());
		}

		super.applyRefillKind(viewMode);

		RefillView2 refill = getRefill();
		// The type is reset so refreshToolbar picks the default for the new refill, dropping any
		// DATA_LIST or CALENDAR_LIST toolbar.
		toolbarType = null;
		refreshToolbar();

		// バナー
		refreshBanner();

		// ドロワーロック初期化
		updateToolbarButtons((CalendarDate2)null);
		// Passing a null date hides the today button until onRefill reports the new refill's date.
		// The left drawer stays unlocked only for an editable refill and the right drawer only for
		// a multi-select one; with no refill both stay unlocked.
		SidemenuView sidemenuView = sidemenu;
		if (sidemenuView != null) {
			sidemenuView.setDrawerLockMode(refill == null || refill.isEditable() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
			sidemenuView.setDrawerLockMode(refill == null || refill.isMultiSelect() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
		}
	}

	/**
	 * カレンダーの表示を行う
	 */
	public void showCalendar() {
		// Only passes control to the refill through handleCalendarArgs; a refill that is not an
		// ArgumentHandler ignores the request.
		handleCalendarArgs();
	}

	/**
	 * カレンダーのパラメータを適用します。
	 */
	public void handleCalendarArgs() {
		// The refill handles its own arguments; this fragment passes none.
		RefillView2 refill = getRefill();
		if (refill instanceof ArgumentHandler) {
			((ArgumentHandler) refill).handle();
		}
	}

	/**
	 * 各イベントを表示します。
	 */
	public void fillEvents() {
		// Only refills that implement ArgumentReceiver react; others ignore the request.
		RefillView2 refill = getRefill();
		if (refill instanceof ArgumentReceiver) {
			((ArgumentReceiver)refill).receive();
		}
	}

	/**
	 * 開いているドロワーのサイドメニューを取得
	 * @return 束縛対象サイドメニュー
	 */
	private SideMenuPosition getLeftMenuOrCurrent() {
		// Returns the left menu when the left drawer is open and the right menu when only the
		// right one is, each with its default; null when no drawer is open. onResume uses this to
		// rebuild after a rotation.
		if (sidemenu == null) {
			return null;
		} else if (sidemenu.isOpen(Gravity.LEFT)) {
			return getLeftMenuOrDefault();
		} else if (sidemenu.isOpen(Gravity.RIGHT)) {
			return getRightMenuOrDefault();
		}
		return null;
	}

	/**
	 * 束縛対象左サイドメニューを取得、未定義の場合にデフォルトのメニューを取得
	 * @return 束縛対象サイドメニュー
	 */
	private SideMenuPosition getLeftMenuOrDefault() {
		// MAIN is the left drawer's default until a left-side position is chosen.
		return leftMenuType == null ? SideMenuPosition.MAIN : leftMenuType;
	}

	/**
	 * 束縛対象サイドメニューを設定
	 * @param menuType 束縛対象サイドメニュー
	 */
	private void setLeftMenuType(SideMenuPosition menuType) {
		this.leftMenuType = menuType;
	}

	/**
	 * 束縛対象右サイドメニューを取得、未定義の場合にデフォルトのメニューを取得
	 * @return 束縛対象サイドメニュー
	 */
	private SideMenuPosition getRightMenuOrDefault() {
		// DATA_LIST is the right drawer's default. onDrawerClosed sets rightMenuType back to null,
		// so each right drawer opens as the data list unless a position is chosen again.
		return rightMenuType == null ? SideMenuPosition.DATA_LIST : rightMenuType;
	}

	/**
	 * 束縛対象サイドメニューを設定
	 * @param menuType 束縛対象サイドメニュー
	 */
	private void setRightMenuType(SideMenuPosition menuType) {
		this.rightMenuType = menuType;
	}

	/**
	 * Toolbar Typeを取得します。
	 * @return Toolbar Type
	 */
	private ToolbarBuilder.ToolbarType getToolbarType() {
		return toolbarType;
	}

	/**
	 * サイドメニュー選択しKINDを設定
	 * @param kind サイドメニューKIND
	 */
	public void updateSidemenuType(SideMenuPosition kind) {
		// A position can count as both left and right, in which case both fields are set. The
		// drawer on the position's gravity is then rebuilt and refreshed without being opened or
		// closed.
		if (kind.isRightMenu()) {
			setRightMenuType(kind);
		}
		if (kind.isLeftMenu()) {
			setLeftMenuType(kind);
		}
		if (sidemenu != null) {
			sidemenu.applySidemenu(kind, getDataListKind(), getSelectedDayNumber());
			sidemenu.refresh(kind.gravity());
		}
	}

	/**
	 * データ一覧サイドメニューKINDを取得
	 * @return サイドメニューKIND
	 */
	private SideMenuKey getDataListKind() {
		// Defaults to TODAY. A stored NOTIFICATION kind falls back to TODAY, and is overwritten
		// with it, when CalendarRepository reports notifications unavailable.
		SideMenuKey menuKey = dataListKind == null ? SideMenuKey.TODAY : dataListKind;
		if (SideMenuKey.NOTIFICATION.equals(menuKey) && !CalendarRepository.isNotificationAvailable(getActivity())) {
			dataListKind = menuKey = SideMenuKey.TODAY;
		}
		return menuKey;
	}

	/**
	 * サイドメニューKIND
	 * @param dataListKind サイドメニューKIND
	 */
	private void setDataListKind(SideMenuKey dataListKind) {
		// The data-list drawer and the toolbar selection are refreshed right away, so the list and
		// the highlighted button change together.
		this.dataListKind = dataListKind;
		if (sidemenu != null) {
			sidemenu.applySidemenu(SideMenuPosition.DATA_LIST, getDataListKind(), getSelectedDayNumber());
			sidemenu.refresh(SideMenuPosition.DATA_LIST.gravity());
		}
		updateToolbarSelection();
	}

	/**
	 * Menu表示を更新
	 */
	private void updateToolbarSelection() {
		// Maps the list kind to its toolbar item; any unmapped kind selects TODAY.
		if (toolbar == null) return;
		MenuItem2 menuItem;
		switch(getDataListKind()) {
			case TODAY     : menuItem = MenuItem2.TODAY; break;
			case EVENT     : menuItem = MenuItem2.EVENT; break;
			case DIARY     : menuItem = MenuItem2.DIARY; break;
			case TODO      : menuItem = MenuItem2.TODO; break;
			case NOTIFICATION: menuItem = MenuItem2.NOTIFICATION; break;
			default:menuItem = MenuItem2.TODAY;break;
		}
		toolbar.getChildCount();
		// Clears the selection on every toolbar button first, so at most one button stays
		// selected.
		for (int i = 0, end = toolbar.getChildCount(); i < end; i ++) {
			View child = toolbar.getChildAt(i);
			if (child instanceof JToolbarButton) {
				child.setSelected(false);
			}
		}
		// No button is selected when the current toolbar has no item for that kind.
		JToolbarButton selected = toolbar.findButton(menuItem);
		if (selected != null) {
			selected.setSelected(true);
		}
	}

	/**
	 * Load invitation
	 */
	private void loadInvitation() {
		// Finds the newest pending invitation off the main thread, then shows or hides the banner.
		// Weak references let the task end quietly if the activity or fragment goes away.
		final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
		final WeakReference<MainFragment> fragmentRef = new WeakReference<>(this);
		final WeakReference<SidemenuView> sidemenuRef = new WeakReference<>(sidemenu);
		// The previous invitation and the hidden flag are copied before the task starts, so the
		// result is compared with the state at the time of the request.
		final ViewInvitation currentInvitation = latestInvitation;
		final Boolean hideFlag = hideInvitation;

		// AsyncTask
		AsyncTask<Void, Void, ViewInvitation> invitationTask = new AsyncTask<Void, Void, ViewInvitation>() {
			@Override
			protected ViewInvitation doInBackground(Void... params) {
				FragmentActivity context = activityRef.get();
				if (context == null) {
					return null;
				}

				EntityCursor<QuatefenContract.CalendarInvitation> cursor = null;
				try {
					// Only invitations whose acceptance is still NONE are read, newest _id first,
					// and only the first row is used.
					CalendarInvitationDao dao = (CalendarInvitationDao) DaoManager.getDao(QuatefenContract.CalendarInvitation.class);
					cursor = dao.query(context, dao.getContentUri(),
							"acceptance=?",
							new String[] { SharingState.NONE.value() },
							"_id DESC");
					if (cursor != null && cursor.moveToNext()) {
						ViewInvitation invitation = new ViewInvitation();
						invitation.fillFrom(cursor.getEntity());
						return invitation;
					} else {
						return null;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			@Override
			protected void onPostExecute(ViewInvitation invitation) {
				super.onPostExecute(invitation);
				MainFragment fragment = fragmentRef.get();
				if (fragment == null) return;

				// Invitations are compared by syncId. Example: the old and new ids are both "a"
				// and the banner was hidden, so it stays hidden; a new id "b" shows the banner
				// even if the old one was hidden.
				String beforeId = currentInvitation == null ? null : currentInvitation.syncId;
				String afterId = invitation == null ? null : invitation.syncId;
				// No pending invitation hides the banner, which also sets hideInvitation; a later
				// invitation still shows because its id differs from null.
				if (afterId == null) {
					fragment.hideInvitationBanner();
				} else if (!ValueUtils.equalsIgnoringEmpty(beforeId, afterId) || !hideFlag) {
					// 同一の招待を非表示にしている場合は非表示のまま
					fragment.showInvitation(invitation);
				}

				// Stored even when null, so the side menu's invitation marker and the accept
				// dialog follow the latest query result.
				fragment.setLatestInvitation(invitation);
				SidemenuView sidemenu = sidemenuRef.get();
				if (sidemenu != null) {
					sidemenu.updatePadding();
				}
			}
		};
		invitationTask.execute(new Void[0]);
	}

	// Keeps the side menu's invitation marker in step with the stored invitation.
	private void setLatestInvitation(ViewInvitation invitation) {
		this.latestInvitation = invitation;
		SidemenuView sidemenu = this.sidemenu;
		if (sidemenu != null) {
			sidemenu.setInvitationVisible(invitation != null);
		}
	}

	/**
	 * 招待状通知をバナーに表示する
	 *
	 * @param invitation 最新の招待状
	 */
	private void showInvitation(ViewInvitation invitation) {
		// アイコンの更新
		if (invitationIcon != null) {
			// The host avatar is shown when present; otherwise the icon is cleared and removed
			// from the layout, so no old avatar stays visible.
			ViewInvitation.User host = invitation == null ? null : invitation.host;
			if (host != null && !TextUtils.isEmpty(host.avatar)) {
				invitationIcon.setImageURI(Uri.parse(host.avatar));
				invitationIcon.setVisibility(View.VISIBLE);
			} else {
				invitationIcon.clearImage();
				invitationIcon.setVisibility(View.GONE);
			}
		}

		// メッセージの更新
		if (invitationText != null) {
			String message = invitation == null ? null : invitation.buildInvitationMessage(getActivity());
			if (!TextUtils.isEmpty(message)) {
				invitationText.setText(message);
			} else {
				invitationText.setText("");
			}
		}

		if (invitationContainer != null) {
			invitationContainer.setVisibility(View.VISIBLE);
		}
		// Showing the banner clears the hidden flag, so a later reload of the same invitation
		// keeps it visible.
		hideInvitation = false;
		SidemenuView sidemenu = this.sidemenu;
		if (sidemenu != null) {
			sidemenu.updatePadding();
		}
	}

	/**
	 * バナーを非表示にします。
	 */
	private void hideInvitationBanner() {
		// Sets the flag that makes loadInvitation leave the same invitation hidden, and updates
		// the side-menu padding for the smaller banner area.
		hideInvitation = true;
		if (invitationContainer != null) {
			invitationContainer.setVisibility(View.GONE);
		}
		SidemenuView sidemenu = this.sidemenu;
		if (sidemenu != null) {
			sidemenu.updatePadding();
		}
	}

	/**
	 * お知らせ広告
	 */
	private void loadBottomBanner() {
		// Reads the banner settings from remote config in the background and decides whether to
		// show the banner. The close flag in GeneralSettings holds across app runs until the
		// remote content changes.
		final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
		final WeakReference<MainFragment> fragmentRef = new WeakReference<>(this);
		final WeakReference<SidemenuView> sidemenuRef = new WeakReference<>(sidemenu);

		// AsyncTask
		AsyncTask<Void, Void, Boolean> bannerTask = new AsyncTask<Void, Void, Boolean>() {
			// Fields on the task object carry the values read in doInBackground over to
			// onPostExecute on the main thread.
			private String iconPath = null;
			private String message = null;
			private String linkPath = null;
			@Override
			protected Boolean doInBackground(Void... params) {
				FragmentActivity context = activityRef.get();
				if (context == null) {
					// A null result counts as "not enabled" in onPostExecute, so a lost activity
					// ends in hideBottomBanner.
					return null;
				}
				// A missing config value (null) is treated like false, which also clears the
				// stored banner values.
				Boolean enabled = FirebaseConfigHelper.getInstance().getBoolean("agenda_banner_disp");
				if (enabled != null && enabled) {
					iconPath = FirebaseConfigHelper.getInstance().getString("agenda_banner_icon");
					message = FirebaseConfigHelper.getInstance().getString("agenda_banner_msg");
					linkPath = FirebaseConfigHelper.getInstance().getString("agenda_banner_link");
					// Example: the user closed a banner with message "A", and the remote message
					// is now "B"; the close flag is removed, so the new banner shows even though
					// the old one was closed.
					if (!ValueUtils.equalsIgnoringEmpty(iconPath, GeneralSettings.getInstance().getString("bottom_banner_icon", null))
							|| !ValueUtils.equalsIgnoringEmpty(message, GeneralSettings.getInstance().getString("bottom_banner_message", null))
							|| !ValueUtils.equalsIgnoringEmpty(linkPath, GeneralSettings.getInstance().getString("bottom_banner_link", null))) {
						// アイコン・メッセージ・リンク先URLのいずれかが変化したら、クローズ状態をリセット
						GeneralSettings.getInstance().remove("close_bottom_banner");
					}
					// The close flag is checked after the reset above, so only a banner with
					// unchanged content stays closed.
					if (GeneralSettings.getInstance().getBoolean("close_bottom_banner", false)) {
						return false;
					} else {
						// The shown values are stored so the next load can tell whether the remote
						// content changed.
						GeneralSettings.getInstance().putString("bottom_banner_icon", iconPath);
						GeneralSettings.getInstance().putString("bottom_banner_message", message);
						GeneralSettings.getInstance().putString("bottom_banner_link", linkPath);
						return true;
					}
				} else {
					GeneralSettings.getInstance().remove("bottom_banner_icon");
					GeneralSettings.getInstance().remove("bottom_banner_message");
					GeneralSettings.getInstance().remove("bottom_banner_link");
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean enabled) {
				super.onPostExecute(enabled);
				MainFragment fragment = fragmentRef.get();
				if (fragment == null) return;

				// Only Boolean.TRUE shows the banner; false and null both hide it.
				if (enabled != null && enabled) {
					fragment.showBottomBanner(iconPath, message, linkPath);
				} else {
					fragment.hideBottomBanner();
				}
				SidemenuView sidemenuView = sidemenuRef.get();
				if (sidemenuView != null) {
					sidemenuView.updatePadding();
				}
			}
		};
		bannerTask.execute(new Void[0]);
	}

	private void showBottomBanner(String iconPath, String message, String linkPath) {
		// Double-checked under the fragment's lock, so the three show events are sent once even if
		// two loads finish close together.
		if (!reviewBannerShown) {
			synchronized (this) {
				if (!reviewBannerShown) {
					FlurryManager.getInstance().sendLogEvent("review_banner_show");
					GoogleAnalyticsHelper.getInstance().sendLogEventWithAction("review", "banner_show");
					FirebaseAnalyticsManager.getInstance().sendLogEventWithAction("review", "banner_show");
					reviewBannerShown = true;
				}
			}
		}
		// アイコンの更新
		if (bottomBannerIcon != null) {
			// The old icon is cleared and hidden first. It reappears only when the download URL
			// resolves, so a missing or failing image leaves no icon.
			bottomBannerIcon.clearImage();
			bottomBannerIcon.setVisibility(View.GONE);
			// An empty path skips the storage lookup entirely; only a resolved URL leads to a
			// visible icon.
			com.google.firebase.storage.StorageReference iconRef = TextUtils.isEmpty(iconPath) ? null : FirebaseStorageHelper.getInstance().getReference(iconPath);
			if (iconRef != null && !TextUtils.isEmpty(iconPath)) {
				final WeakReference<UniversalImageView> ivRef = new WeakReference<>(bottomBannerIcon);
				iconRef.getDownloadUrl().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
					@Override
					public void onSuccess(Uri uri) {
						UniversalImageView iv = ivRef.get();
						if (iv != null && uri != null) {
							iv.setImageURI(uri);
							iv.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}

		// メッセージの更新
		if (bottomBannerText != null) {
			bottomBannerText.setText(message);
		}

		if (bottomBannerContainer != null) {
			bottomBannerContainer.setVisibility(View.VISIBLE);
			// The link is kept as a view tag for onClick, which opens it only when it is a String.
			bottomBannerContainer.setTag(R.id.vtag_item, linkPath);
		}
		SidemenuView sidemenu = this.sidemenu;
		if (sidemenu != null) {
			sidemenu.updatePadding();
		}
	}

	// Hides only the container; the stored banner values and the close flag stay as they are.
	private void hideBottomBanner() {
		if (bottomBannerContainer != null) {
			bottomBannerContainer.setVisibility(View.GONE);
		}
		SidemenuView sidemenu = this.sidemenu;
		if (sidemenu != null) {
			sidemenu.updatePadding();
		}
		// Posted, so the time view refreshes after the hidden banner's space has been released by
		// the next layout pass.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RefillView2 refill = MainFragment.this.getRefill();
				if (refill instanceof TimeviewPanel) {
					((TimeviewPanel)refill).refresh();
				}
			}
		});
	}

	/**
	 * Load market notifications
	 */
	private void loadMarketNotifications() {
		// Reads up to three active market notices in the background and replaces the rows in the
		// notice container. Closing a row marks it dismissed and runs this method again.
		final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
		final WeakReference<MainFragment> fragmentRef = new WeakReference<>(this);
		final WeakReference<SidemenuView> sidemenuRef = new WeakReference<>(sidemenu);

		// AsyncTask
		AsyncTask<Void, Void, List<ViewMarketNotification>> notificationTask = new AsyncTask<Void, Void, List<ViewMarketNotification>>() {
			@Override
			protected List<ViewMarketNotification> doInBackground(Void... params) {
				FragmentActivity context = activityRef.get();
				if (context == null) {
					return null;
				}

				List<ViewMarketNotification> notifications = new ArrayList<>();
				EntityCursor<QuatefenContract.Notification> cursor = null;
				try {
					NotificationDao dao = (NotificationDao) DaoManager.getDao(QuatefenContract.Notification.class);
					// The current time is bound as a string to both bounds: the notice must be
					// released before now and end at or after now, with status NONE.
					String now = String.valueOf(System.currentTimeMillis());
					cursor = dao.query(context, dao.getContentUri(),
							"release_date < ? AND end_date>= ? AND status = ?",
							new String[] { now, now, AlertState.NONE.value() },
							"_updated DESC, release_date DESC");
					notifications = new ArrayList<>();
					while(cursor != null && cursor.moveToNext()) {
						ViewMarketNotification notification = new ViewMarketNotification();
						notification.bindNotification(cursor.getEntity());
						notifications.add(notification);
						// Reading stops after three rows, the same limit the display loop uses.
						if (notifications.size() >= 3) {
							break;
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// An empty list becomes null; showMarketNotifications treats both the same and
				// hides the container.
				return notifications.isEmpty() ? null : notifications;
			}

			@Override
			protected void onPostExecute(List<ViewMarketNotification> result) {
				super.onPostExecute(result);
				MainFragment fragment = fragmentRef.get();
				if (fragment == null) return;

				fragment.showMarketNotifications(result);
				SidemenuView sidemenuView = sidemenuRef.get();
				if (sidemenuView != null) {
					sidemenuView.updatePadding();
				}
			}
		};
		notificationTask.execute(new Void[0]);
	}

	private boolean showErrorReport() {
		// Looks for a stack-trace file left by an earlier crash. When one exists the file goes
		// into the dialog's data, for onButtonClicked request 514 to send or delete.
		File f = ActivityUtils.getStackTraceFile(getActivity());
		if (!f.exists()) {
			return false;
		}

		Bundle data = new Bundle();
		data.putSerializable(File.class.getSimpleName(), f);

		JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 514,
				new JAlertDialogFragment.Builder()
						.setTitleId(R.string.error)
						.setMessageId(R.string.application_error_message)
						.setPositiveButton(R.string.send)
						.setNegativeButton(R.string.no)
						.setData(data)
						.setCancelable(false));
		com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
		return true;
	}

	// Does nothing once the fragment is detached or has no activity, since a late AsyncTask result
	// may arrive after that.
	private void showMarketNotifications(List<ViewMarketNotification> notifications) {
		FragmentActivity context = getActivity();
		if (isDetached() || context == null) return;
		if (marketNotificationContainer == null) return;

		if (notifications == null || notifications.isEmpty()) {
			marketNotificationContainer.setVisibility(View.GONE);
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			final WeakReference<Activity> cref = new WeakReference<Activity>(context);
			final WeakReference<MainFragment> mref = new WeakReference<>(this);

			marketNotificationContainer.setVisibility(View.VISIBLE);
			// Old rows are removed first, so every call rebuilds the list from the given notices.
			marketNotificationContainer.removeAllViews();
			for (int i = 0; i < 3; i++) {
				if (i >= notifications.size()) break;

				ViewMarketNotification notification = notifications.get(i);
				View view = inflater.inflate(R.layout.item_market_notification_list, null);
				UniversalImageView icon = (UniversalImageView)view.findViewById(R.id.notification_icon);
				JTextView title = (JTextView)view.findViewById(R.id.notification_title);
				JTextView message = (JTextView)view.findViewById(R.id.notification_message);
				JTextView product = (JTextView)view.findViewById(R.id.product_detail);
				JSignButton close = (JSignButton)view.findViewById(R.id.notification_close);

				if (!TextUtils.isEmpty(notification.iconUrl)) {
					icon.setImageURI(Uri.parse(notification.iconUrl));
				} else {
					icon.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(notification.providerName)) {
					title.setText(getString(R.string.markets__from_provider_notification, new Object[] {notification.providerName}));
				} else {
					title.setText("");
				}
				if (!TextUtils.isEmpty(notification.message)) {
					message.setText(notification.message);
				} else {
					message.setText("");
				}
				product.setText(notification.buildDisplayText(context));

				// Each notice is kept as a tag on its row and on its close button, so the shared
				// listeners read the notice from the clicked view.
				view.setTag(R.id.vtag_content_data, notification);
				close.setTag(R.id.vtag_content_data, notification);
				view.setBackgroundDrawable(new BorderDrawable());
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainFragment fragment = mref.get();
						if (fragment != null) {
							ViewMarketNotification notification = (ViewMarketNotification)v.getTag(R.id.vtag_content_data);
							JTextView title = (JTextView)v.findViewById(R.id.notification_title);
							// The dialog title is taken from the row's title text, which reads
							// "from provider" text or is empty.
							NotificationDialogFragment dialog = NotificationDialogFragment.newInstance(fragment, (String)title.getText(), notification);
							com.quatefen.sdk_ui.util.ActivityUtils.showDialog(fragment.getActivity(), dialog);
						}
					}
				});
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ViewMarketNotification notification = (ViewMarketNotification)view.getTag(R.id.vtag_content_data);
						if (notification != null) {
							Activity context = cref.get();
							if (context != null) {
								// Sets status to DISMISSED in a batch by id. The query in
								// loadMarketNotifications filters on status NONE, so the reload
								// that follows leaves the notice out.
								BatchBuilder builder = DaoManager.newBatch();
								QuatefenContract.Notification data = new QuatefenContract.Notification();
								data.status = AlertState.DISMISSED.value();
								builder.addEntityFlagById(data, true, notification.id.longValue());
								builder.applyBatch(context.getContentResolver(), QuatefenContract.AUTHORITY);
							}
						}
						MainFragment fragment = mref.get();
						if (fragment != null) {
							fragment.loadMarketNotifications();
						}
					}
				});
				// Applies the default toolbar styling to the row, the same binding used on the
				// toolbar itself.
				ToolbarBinder.bindDefault(view);
				marketNotificationContainer.addView(view);
			}
		}
	}

	@Override
	public void onSizeChanged(int headerTop, int headerHeight) {
		// offset refill title margin
		LinearLayout refillContainer = this.refillContainer;
		if (refillContainer != null) {
			ViewGroup.LayoutParams lp = refillContainer.getLayoutParams();
			if (lp instanceof FrameLayout.LayoutParams) {
				((FrameLayout.LayoutParams)lp).topMargin = headerTop;
			} else if (lp instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams)lp).topMargin = headerTop;
			}
		}

		// notify size refill
		RefillView2 refill = getRefill();
		if (refill != null) {
			// The header height is passed on to the refill, which may use it to choose how many
			// days to show.
			refill.isDayVisible(headerHeight);
		}
	}

	/**
	 * リフィルビューの活性状態を取得します。
	 * @return 活性状態
	 */
	@Override
	public boolean isEnabledState() {
		// In the time view the refill is enabled only when the toolbar setting is TOP, which is
		// also when applyToolbarType clears the bottom toolbar. Every other mode returns true.
		if (ViewMode.TIMEVIEW.equals(resolveRefillKind())) {
			ToolbarPosition toolbarPosition = ToolbarPosition.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_toolbar_position"));
			return ToolbarPosition.TOP.equals(toolbarPosition);
		}
		return true;
	}

	@Override
	public void onRefill(CalendarDate2 date) {
		// A null date leaves the today button and the background as they were; otherwise both
		// follow the date shown.
		super.onRefill(date);
		if (date != null) {
			updateToolbarButtons(date);
			background.setData(resolveRefillKind(), Integer.valueOf(date.getYear()), Integer.valueOf(date.getMonth()), Integer.valueOf(date.getOffset()));
		}
	}

	@Override
	public void onOptionsChanged(ViewOptions options) {
		// The message is obtained before the pending what=1 messages are removed; it is not queued
		// yet, so only the newest options survive. Example: three changes in quick succession lead
		// to one refresh with the last options.
		Handler outerHandler = mainHandler;
		if (outerHandler != null) {
			Message msg = outerHandler.obtainMessage(1, options);
			outerHandler.removeMessages(1);
			outerHandler.sendMessage(msg);
		}
	}

	private void applyAction(ViewOptions options) {
		// Runs on the background message thread, before handleAction. Cache clearing and
		// EventManager resets therefore happen off the main thread and before any view is redrawn.
		if (options.isShowAction()) {
			ViewCalendar.clearCache();
		}
		if (options.isShowTitle()) {
			// The title flag makes the application apply the active calendar again from
			// GeneralSettings.
			CalendarId id = GeneralSettings.getInstance().getActiveCalendarId();
			QuatefenApplication.getInstance().applyCalendar(id);
		}
		if (options.isShowAction()) {
			for (EventManager manager : EventManager.getAll()) {
				manager.reset();
			}
		}
	}

	private void handleAction(final ViewOptions options) {
		// メインスレッド以外からの呼び出しはメインスレッドで実行し直す
		if (!ActivityUtils.isMainThread()) {
			final WeakReference<MainFragment> mref = new WeakReference<MainFragment>(this);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					MainFragment m = mref.get();
					if (m != null) m.handleAction(options);
				}
			});
			return;
		}

		// The superclass sees the options first; the drawer, toolbar and banner steps below follow
		// it.
		super.onOptionsChanged(options);

		// The drawer flags are checked in order: icon rebuilds and opens both sides, badge only
		// refreshes them, and hint closes them. Icon and badge then also resume both menus.
		if (options.isShowDivider()) {
			refreshToolbar();
		}
		if (options.isShowIcon()) {
			openSidemenus(Gravity.LEFT);
			openSidemenus(Gravity.RIGHT);
		} else if (options.isShowBadge()) {
			lockDrawer(Gravity.LEFT);
			lockDrawer(Gravity.RIGHT);
		} else if (options.isShowHint()) {
			closeDrawer(Gravity.LEFT);
			closeDrawer(Gravity.RIGHT);
		}
		if (options.isShowIcon() || options.isShowBadge()) {
			unlockDrawer(Gravity.LEFT);
			unlockDrawer(Gravity.RIGHT);
		}
		if (options.isShowFooter()) {
			loadMarketNotifications();
		}
		if (options.isEnabled()) {
			// showAction becomes the force flag and showHeader the animate flag. Example:
			// onActivityResult for request 3 sends header, footer and enabled, so market notices
			// reload, the views refresh with animation and without force, and the right drawer
			// closes.
			refreshViews(options.isShowAction(), options.isShowHeader());
			if (!options.isShowIcon() && !options.isShowBadge() && !options.isShowHint()) {
				closeDrawer(Gravity.RIGHT);
			}
		}
	}

	@Override
	public void refreshViews(boolean isForce, boolean isAnimate) {
		// Times the refresh, including the background update done by refreshBanner.
		long start = System.currentTimeMillis();
		super.refreshViews(isForce, isAnimate);
		refreshBanner();
		TimingLog.logInterval(start);
	}

	public void refreshBanner() {
		// The background follows the refill's selected date; with no refill or no selection the
		// year, month and offset are passed as null.
		RefillView2 refill = getRefill();
		CalendarDate2 date = refill == null ? null : refill.getSelectedDate();
		background.setData(resolveRefillKind(),
				date == null    ? null : Integer.valueOf(date.getYear()),
				date == null    ? null : Integer.valueOf(date.getMonth()),
				date == null    ? null : Integer.valueOf(date.getOffset()));
	}

	/**
	 * サイドメニュー全てをオープンにします。
	 * @param gravity {@link Gravity#LEFT}、{@link Gravity#RIGHT}のいずれかまたはこれらのOR結合
	 */
	public void openSidemenus(int gravity) {
		// Gravity is a bit mask. With LEFT = 3 and RIGHT = 5, LEFT|RIGHT = 7 passes both checks (7
		// & 3 = 3, 7 & 5 = 5), while RIGHT alone gives 5 & 3 = 1 and is not taken as LEFT.
		if (sidemenu != null) {
			if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
				sidemenu.applySidemenu(getLeftMenuOrDefault(), getDataListKind(), getSelectedDayNumber(), true);
			}
			if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
				sidemenu.applySidemenu(getRightMenuOrDefault(), getDataListKind(), getSelectedDayNumber(), true);
			}
			sidemenu.refresh(gravity);
		}
	}

	/**
	 * サイドメニューをロックする
	 * @param gravity {@link Gravity#LEFT}、{@link Gravity#RIGHT}のいずれかまたはこれらのOR結合
	 */
	public void lockDrawer(int gravity) {
		// Only refreshes the drawers for the gravity; lock modes themselves are set in
		// applyRefillKind.
		if (sidemenu != null) {
			sidemenu.refresh(gravity);
		}
	}

	/**
	 * サイドメニュー全てロックを解除
	 * @param gravity {@link Gravity#LEFT}、{@link Gravity#RIGHT}のいずれかまたはこれらのOR結合
	 */
	public void unlockDrawer(int gravity) {
		// Resumes the menus for the gravity, the opposite of the pauseListViews call made when a
		// drawer closes.
		if (sidemenu != null) {
			sidemenu.resumeMenu(gravity);
		}
	}

	/**
	 * サイドメニュー全てClose
	 * @param gravity {@link Gravity#LEFT}、{@link Gravity#RIGHT}のいずれかまたはこれらのOR結合
	 */
	public void closeDrawer(int gravity) {
		if (sidemenu != null) {
			sidemenu.closeDrawer(gravity);
		}
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		// While any drawer moves, both floating buttons are hidden; onDrawerStateChanged shows the
		// today button again once the drawers are closed and idle.
		int viewId = drawerView == null ? -1 : drawerView.getId();
		SidemenuView sidemenuView = sidemenu;
		JToolbarButton todayButton = this.todayButton;
		if (todayButton != null) {
			if (todayButton.getVisibility() != View.GONE) {
				todayButton.setVisibility(View.GONE);
			}
		}
		JToolbarButton listButton = this.listButton;
		if (listButton != null) {
			if (listButton.getVisibility() != View.GONE) {
				listButton.setVisibility(View.GONE);
			}
		}
		if (sidemenuView != null) {
			sidemenuView.updatePadding();
		}
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		int viewId = drawerView == null ? -1 : drawerView.getId();
		SidemenuView sidemenuView = sidemenu;
		// The opened drawer is rebuilt with its stored or default type. The current list kind and
		// day are passed so the content matches the refill.
		if (viewId == R.id.left_drawer) {
			if (sidemenuView != null) {
				sidemenuView.applySidemenu(getLeftMenuOrDefault(), getDataListKind(), getSelectedDayNumber());
			}
		} else if (viewId == R.id.right_drawer) {
			if (sidemenuView != null) {
				sidemenuView.applySidemenu(getRightMenuOrDefault(), getDataListKind(), getSelectedDayNumber());
			}
		}
		// Opening the left drawer puts the toolbar back to the refill's main type, dropping a
		// DATA_LIST or CALENDAR_LIST toolbar.
		if (viewId == R.id.left_drawer) {
			ViewMode viewMode = resolveRefillKind();
			if (ViewMode.TIMEVIEW.equals(viewMode)) {
				applyToolbarType(ToolbarBuilder.ToolbarType.TIMEVIEW);
			} else {
				applyToolbarType(ToolbarBuilder.ToolbarType.QUATEFEN_MAIN);
			}
		}
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		int viewId = drawerView == null ? -1 : drawerView.getId();
		SidemenuView sidemenuView = sidemenu;
		// List views in a closed drawer are paused.
		if (viewId == R.id.left_drawer) {
			if (sidemenuView != null) {
				sidemenuView.pauseListViews();
			}
		} else if (viewId == R.id.right_drawer) {
			if (sidemenuView != null) {
				sidemenuView.pauseListViews();
			}
			// clear args of right sidemenu
			setRightMenuType((SideMenuPosition)null);

			// Unified under the toolbar to the closed state sidemenu
			if (ToolbarBuilder.ToolbarType.DATA_LIST.equals(toolbarType)) {
				ViewMode viewMode = resolveRefillKind();
				if (ViewMode.TIMEVIEW.equals(viewMode)) {
					toolbarType = ToolbarBuilder.ToolbarType.TIMEVIEW;
				} else {
					toolbarType = ToolbarBuilder.ToolbarType.QUATEFEN_MAIN;
				}
			}
		}

		// Posted with no delay, so the check runs after the drawer has settled; if the other
		// drawer is open by then, the toolbar is left as it is.
		if (drawerView != null) {
			final WeakReference<MainFragment> wrFragment = new WeakReference<MainFragment>(this);
			final WeakReference<SidemenuView> wrSidemenu = new WeakReference<SidemenuView>(sidemenu);
			drawerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					MainFragment fragment = wrFragment.get();
					SidemenuView sidemenu = wrSidemenu.get();
					if ((sidemenu == null || !sidemenu.isOpen())
							&& fragment != null) {
						fragment.refreshToolbar();
					}
				}
			}, 0L);
		}
	}

	@Override
	public void onDrawerStateChanged(int state) {
		// State 0 with both drawers closed restores the today button from the refill's date. Any
		// other state, or an open drawer, hides both buttons. The padding is updated in every
		// case.
		switch (state) {
			case 0: {
				SidemenuView sidemenuView = sidemenu;
				if (sidemenuView != null && !sidemenuView.isOpen()) {
					updateToolbarButtons(getRefillData());
				} else {
					JToolbarButton todayButton = this.todayButton;
					if (todayButton != null) {
						if (todayButton.getVisibility() != View.GONE) {
							todayButton.setVisibility(View.GONE);
						}
					}
					JToolbarButton listButton = this.listButton;
					if (listButton != null) {
						if (listButton.getVisibility() != View.GONE) {
							listButton.setVisibility(View.GONE);
						}
					}
				}
				if (sidemenuView != null) {
					sidemenuView.updatePadding();
				}
				break;
			}
			case 1: {
				JToolbarButton todayButton = this.todayButton;
				if (todayButton != null) {
					if (todayButton.getVisibility() != View.GONE) {
						todayButton.setVisibility(View.GONE);
					}
				}
				JToolbarButton listButton = this.listButton;
				if (listButton != null) {
					if (listButton.getVisibility() != View.GONE) {
						listButton.setVisibility(View.GONE);
					}
				}
				SidemenuView sidemenuView = sidemenu;
				if (sidemenuView != null) {
					sidemenuView.updatePadding();
				}
				break;
			}
			case 2: {
				JToolbarButton todayButton = this.todayButton;
				if (todayButton != null) {
					if (todayButton.getVisibility() != View.GONE) {
						todayButton.setVisibility(View.GONE);
					}
				}
				JToolbarButton listButton = this.listButton;
				if (listButton != null) {
					if (listButton.getVisibility() != View.GONE) {
						listButton.setVisibility(View.GONE);
					}
				}
				SidemenuView sidemenuView = sidemenu;
				if (sidemenuView != null) {
					sidemenuView.updatePadding();
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 戻るボタンを処理するリフィルハンドラが存在するか否かを取得
	 * @return true - 戻るボタンをリフィルが処理したとき。false - その他。
	 */
	public boolean hasBackHandler() {
		// True while the refill has a selection, which makes onKey consume the back press;
		// releasing the selection is left to the refill.
		RefillView2 refill = getRefill();
		return (refill != null && refill.hasSelection());
	}

	/**
	 * サイドメニューを閉じます。
	 *
	 * @return true - サイドメニューを閉じたとき。false - その他。
	 */
	public boolean closeSidemenuIfOpen() {
		// Returns whether a menu was open, so callers can treat "closed a menu" as a handled tap
		// or back press.
		if (sidemenu != null && sidemenu.isOpen()) {
			sidemenu.closeOpenMenus();
			return true;
		}
		return false;
	}

	/**
	 * サイドメニューが表示されているかどうか
	 * @return サイドメニューが開いているならtrue。
	 */
	public boolean isSidemenuOpen() {
		if (sidemenu != null) {
			return sidemenu.isOpen();
		}
		return false;
	}

	// Not forced, so when a menu is already open this call only closes it.
	public void showSidemenu(SideMenuPosition position) {
		showSidemenu(position, false);
	}

	public void showSidemenu(SideMenuPosition position, boolean force) {
		// Only DATA_LIST carries a list kind; other positions pass null and keep the stored kind.
		if (SideMenuPosition.DATA_LIST.equals(position)) {
			showSidemenu(position, force, getDataListKind());
		} else {
			showSidemenu(position, force, null);
		}
	}

	public void showSidemenu(final SideMenuPosition position, boolean force, SideMenuKey kind) {
		// An open menu is closed first. Without force the call stops there, which makes unforced
		// calls act as a toggle.
		if (sidemenu == null) return;
		// check state
		boolean opened = sidemenu.isOpen();
		if (opened) {
			sidemenu.closeOpenMenus();
		}
		// already opened and not forced
		if (opened && !force) {
			return;
		}
		// keep previous item setting.
		if (position != null && position.isRightMenu()) {
			setRightMenuType(position);
		}
		if (position != null && position.isLeftMenu()) {
			setLeftMenuType(position);
		}
		// The data list has its own toolbar type, which onDrawerClosed and the left drawer's
		// onDrawerOpened replace again.
		if (SideMenuPosition.DATA_LIST.equals(position)) {
			applyToolbarType(ToolbarBuilder.ToolbarType.DATA_LIST);
		}
		// set kind
		if (kind != null) {
			this.dataListKind = kind;
		}
		// When menus were open, the content is applied at once and setSidemenu waits 200 ms,
		// giving the menus closed above time before the requested one opens.
		if (opened) {
			final WeakReference<SidemenuView> sidemenuRef = new WeakReference<SidemenuView>(sidemenu);
			final WeakReference<MainFragment> fragmentRef = new WeakReference<MainFragment>(this);
			// sidemenu setting
			sidemenu.applySidemenu(position, getDataListKind(), getSelectedDayNumber());
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SidemenuView sidemenu = sidemenuRef.get();
					MainFragment fragment = fragmentRef.get();
					if (sidemenu != null && fragment != null) {
						sidemenu.setSidemenu(position, fragment.getDataListKind(), fragment.getSelectedDayNumber());
					}
				}
			}, 200L);
		} else {
			sidemenu.setSidemenu(position, getDataListKind(), getSelectedDayNumber());
		}
	}

	@Override
	protected void setRefillViewMode(int viewMode) {
		// The mode argument is ignored; any request opens the data list on TODAY, and because it
		// is not forced an open menu is only closed.
		showSidemenu(SideMenuPosition.DATA_LIST, false, SideMenuKey.TODAY);
	}

	private void updateToolbarButtons(CalendarDate2 date) {
		// The today button starts hidden and is shown only for a monthly refill with a known date,
		// both drawers closed, and a shown date that does not match today.
		JButton todayButton = this.todayButton;
		if (todayButton != null) {
			todayButton.setVisibility(View.GONE);
			if (date != null && getRefill() instanceof MonthlyRefill) {
				SidemenuView sidemenuView = sidemenu;
				if (sidemenuView != null && !sidemenuView.isOpen() && !date.matches(new CalendarTime(QuatefenDateUtils.getTodayJulianDay()))) {
					// 今日を含まないとき
					todayButton.setVisibility(View.VISIBLE);
				} else {
					todayButton.setVisibility(View.GONE);
				}
			}
		}

		JButton listButton = this.listButton;
		if (listButton != null) {
			listButton.setVisibility(View.GONE);
			if (date != null && getRefill() instanceof MonthlyRefill) {
				SidemenuView sidemenuView = sidemenu;
				if (sidemenuView != null && !sidemenuView.isOpen()) {
					listButton.setVisibility(View.GONE);
				} else {
					listButton.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Double-checked under the fragment's lock, so repeated onStart calls create at most one
		// thread. The thread is started before its looper is read.
		if (messageHandler == null) {
			synchronized (this) {
				if (messageHandler == null) {
					HandlerThread thread = new HandlerThread("MainFragment:message");
					// The crash handler is attached to the message thread before it starts.
					AppUtils.attachCrashHandler(getActivity(), thread);
					thread.start();
					final WeakReference<MainFragment> wrFragment = new WeakReference<MainFragment>(this);
					// The callback holds the fragment weakly; messages handled after the fragment
					// is collected do nothing but still return true.
					messageHandler = new Handler(thread.getLooper(), new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							final ViewOptions options = (ViewOptions) msg.obj;
							MainFragment fragment = wrFragment.get();
							if (fragment != null) {
								// Order matters: applyAction clears caches and resets
								// EventManagers on this thread, then handleAction moves to the
								// main thread to redraw.
								fragment.applyAction(options);
								fragment.handleAction(options);
							}
							return true;
						}
					});
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 is passed to the background handler with the same coalescing as
		// onOptionsChanged. When messageHandler is null (before onStart or after onStop) the
		// message is dropped and still reported as handled.
		switch (msg.what) {
			case 1:
				Handler outerHandler = messageHandler;
				if (outerHandler != null) {
					Message outerMsg = outerHandler.obtainMessage(1, msg.obj);
					outerHandler.removeMessages(1);
					outerHandler.sendMessage(outerMsg);
				}
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The handler is set to null under the lock before the thread quits, so handleMessage
		// stops forwarding to a looper that is shutting down.
		if (messageHandler != null) {
			synchronized (this) {
				Thread handlerThread = messageHandler.getLooper().getThread();
				messageHandler = null;
				if (handlerThread instanceof HandlerThread) {
					// quitSafely, from API 18, lets messages that are already due finish first;
					// older versions stop at once with quit.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						((HandlerThread)handlerThread).quitSafely();
					} else {
						((HandlerThread)handlerThread).quit();
					}
				} else {
					handlerThread.interrupt();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (AppBuildConfig.debugEnabled) {
			Log.d(TAG, "onDestroy : " + (getActivity().isFinishing() ? "isFinish" : "notFinish"));
		}
		// foreground becomes false only when the activity is finishing. A configuration-change
		// destroy keeps it for the saved state.
		if (getActivity().isFinishing()) {
			foreground = false;
		}
	}

	/**
	 * toolbarをタップしたときの処理
	 * @param toolbar toolbar
	 * @param item Toolbarアイテム
	 */
	@Override
	public void onItemClick(JToolbar toolbar, ToolbarItem item) {
		// The table is chosen from toolbarType at the time of the tap, so the same MenuItem2 can
		// do different things on different toolbars.
		final ToolbarBuilder.ToolbarType toolbarType = getToolbarType();
		final MenuItem2 menuItem = MenuItem2.valueOfSelf(item.key);
		// A key that is not a MenuItem2 is taken as a link. An open menu is closed instead of
		// launching it, and the link is launched and logged only when no menu was open.
		if (menuItem == null) {
			// Extra Link Button
			if (closeSidemenuIfOpen()) {
				return ;
			}

			ActivityUtils.launchUri(getActivity(), item.key);

			FlurryManager.getInstance().sendLogEventWithPairs("toolbar_link_button", new String[][] {{"url", item.key}});
		} else {
			MenuHandler handler = null;
			// An unmatched or null toolbarType uses defaultActions, so every tap on a known item
			// reaches one of the tables.
			if (ToolbarBuilder.ToolbarType.QUATEFEN_MAIN.equals(toolbarType)) {
				handler= homeActions;
			} else if (ToolbarBuilder.ToolbarType.CALENDAR_LIST.equals(toolbarType)) {
				handler = calendarListActions;
			} else if (ToolbarBuilder.ToolbarType.DATA_LIST.equals(toolbarType)) {
				handler = dataListActions;
			} else if (ToolbarBuilder.ToolbarType.TIMEVIEW.equals(toolbarType)) {
				handler = timeviewActions;
			} else {
				handler = defaultActions;
			}
			if (handler != null) {
				handler.handle(this, menuItem);
			}
		}
	}

	@Override
	public void onAction(ActionRequest action) {
		// Each handled case returns before the superclass call at the end; only unhandled types
		// reach super.onAction.
		switch (action.getType()) {
			case SHOW_PROVISIONAL_MARKET:
			{
				if (ActivityUtils.checkNetworkOrPrompt(getActivity())) {
					if (PremiumBilling.getInstance().isPremiumActive(getActivity())) {
						startActivityForResult(new Intent(getActivity(), ProvisionalMarketActivity.class), 3);
						FlurryManager.getInstance().sendLogEvent("content_site");
					} else {
						JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 516, new JAlertDialogFragment.Builder().setTitleId(R.string.premium_function).setMessageId(R.string.error_not_available_premium_market).setPositiveButton(R.string.purchase_quatefen_premium).setNegativeButton(R.string.cancel));
						com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
					}
				}
				return;
			}
			case SHOW_MARKET_CALENDAR: {
				if (ActivityUtils.checkNetworkOrPrompt(getActivity())) {
					Intent intent = new Intent(getActivity(), MarketActivity.class);
					intent.putExtra("arg_view_type", MarketCategory.CALENDAR.value());
					startActivityForResult(intent, 3);
				}
				return;
			}
			case SHOW_MARKET_DETAIL: {
				// The first argument must be a ProductDetail; anything else is dropped, with an
				// error logged in debug builds.
				if (!action.hasArgs()) return;

				Object options = action.getArgs()[0];
				if (!(options instanceof ProductDetail)) {
					if (AppBuildConfig.debugEnabled) {
						Log.e(TAG, "MainAction options must be product data.");
					}
					return;
				}

				ProductDetail detail = (ProductDetail)options;
				// Items with product info open the product page under request 13. Other details
				// open a market list under request 12; both requests offer a theme in
				// onActivityResult.
				if (detail.isItemInfo()) {
					// ProductIDがある場合はProductIDからマーケットの詳細を表示
					if (ActivityUtils.checkNetworkOrPrompt(getActivity())) {
						Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
						intent.putExtra("product_id", detail.getProductId());
						startActivityForResult(intent, 13);
					}
				} else {
					String itemId = null;
					ItemKind kind = null;
					if (detail instanceof RecommendValue) {
						kind = ((RecommendValue)detail).action == null ? null : ItemKind.valueOfSelf(((RecommendValue)detail).action.type);
						itemId = ((RecommendValue)detail).action == null ? null : ((RecommendValue)detail).action.value;
					} else if (detail instanceof RankingValue) {
						kind = ItemKind.ITEM;
						itemId = ((RankingValue)detail).productId;
					}

					// Example: a RecommendValue whose action type maps to GROUP opens the GROUP
					// list with the action value as item id. A RankingValue maps to ITEM and opens
					// the DEFAULT list with its productId.
					ListCategory category = ItemKind.CP.equals(kind) ? ListCategory.CP : (ItemKind.GROUP.equals(kind) ? ListCategory.GROUP : ListCategory.DEFAULT);
					if (ActivityUtils.checkNetworkOrPrompt(getActivity())) {
						Intent intent = new Intent(getActivity(), MarketActivity.class);
						intent.putExtra("arg_list_type", category.value());
						intent.putExtra("arg_item_id", itemId);
						startActivityForResult(intent, 12);
					}
				}
				return;
			}
			case SHOW_SETTING: {
				showSidemenu(SideMenuPosition.SETTING, true);
				return;
			}
			case SHOW_CALENDAR_SETTING: {
				showSidemenu(SideMenuPosition.CALENDAR, true);
				return;
			}
			case SHOW_CALENDAR: {
				showSidemenu(SideMenuPosition.MAIN, true);
				return;
			}
			case SHOW_SIDEMENU: {
				Object[] args = action.hasArgs() ? action.getArgs() : null;
				// With no valid position argument, the current CALENDAR or SETTING menu is
				// reopened; any other current type falls back to SETTING.
				if (args == null || args.length < 1 || !(args[0] instanceof SideMenuPosition)) {
					SideMenuPosition position = sidemenu.getSidemenuType();
					if (SideMenuPosition.CALENDAR.equals(position) || SideMenuPosition.SETTING.equals(position)) {
						showSidemenu(position, true);
					} else {
						showSidemenu(SideMenuPosition.SETTING, true);
					}
				} else {
					showSidemenu((SideMenuPosition)args[0], true);
				}
				return;
			}
			case SWITCH_REFILL: {
				Object[] args = action.hasArgs() ? action.getArgs() : null;
				// With no valid mode argument the refill toggles: TIMEVIEW becomes MONTHLY, and
				// every other mode becomes TIMEVIEW.
				if (args == null || args.length < 1 || !(args[0] instanceof ViewMode)) {
					ViewMode view;
					switch (resolveRefillKind()) {
						case TIMEVIEW: view = ViewMode.MONTHLY; break;
						default      : view = ViewMode.TIMEVIEW; break;
					}
					applyRefillKind(view);
				} else {
					applyRefillKind((ViewMode)args[0]);
				}
				return;
			}
			case SHOW_CALENDAR_EVENT_LIST: {
				Object[] args = action.hasArgs() ? action.getArgs() : null;
				// The first argument must be a CalendarId. Later arguments of other types are
				// skipped, and the collected ids open an AgendaFragment through the activity,
				// which must implement Callbacks.Listener.
				if (args != null && args.length > 0 && args[0] instanceof CalendarId) {
					ArrayList<CalendarId> ids = new ArrayList<>();
					for (Object arg : args) {
						if (arg instanceof CalendarId) {
							ids.add((CalendarId)arg);
						}
					}
					((Callbacks.Listener)getActivity()).onFragment(AgendaFragment.newInstance(ids.toArray(new CalendarId[ids.size()])));
				}
				return;
			}
			case SETUP_APP_BOTTOM_BANNER: {
				loadBottomBanner();
				return;
			}
			default:
				break;
		}
		super.onAction(action);
	}

	/**
	 * サイドバー項目選択
	 * @param item SelectableItem
	 */
	@Override
	public void onSelected(SelectableItem item) {
		// Strings that are not MenuItem2 values are compared with fixed private keys; an unknown
		// string does nothing. All of them return before the ordinal switch.
		MenuItem2 menuItem = MenuItem2.valueOfSelf(item.value);
		if (menuItem == null) {
			if ("@@private/debug/dbdump@@".equals(item.value)) {
				FragmentActivity context = getActivity();
				// When either storage permission is missing, the dump waits for request 42, and
				// onRequestPermissionsResult runs the backup if both are then granted.
				if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
						android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(QuatefenConstants.STORAGE_PERMISSIONS, 42);
					return;
				}
				DatabaseBackup.backupDatabases(getActivity());
			}
			else if ("@@private/debug/purchase_test_product@@".equals(item.value)) {
				FragmentActivity context = getActivity();
				BillingCallback billing = BillingCallbackProvider.getBillingCallback(context);
				// Both test entries need a billing callback and an activity that implements the
				// billing listener; otherwise they do nothing.
				if (billing != null && context instanceof BillingCallbacks.Listener) {
					billing.showSubscriptionError(context, (BillingCallbacks.Listener) context);
				}
			}
			else if ("@@private/debug/cancel_test_product@@".equals(item.value)) {
				FragmentActivity context = getActivity();
				BillingCallback billing = BillingCallbackProvider.getBillingCallback(context);
				if (billing != null && context instanceof BillingCallbacks.Listener) {
					billing.showSubscriptionFailure(context, (BillingCallbacks.Listener) context);
				}
			}
			else if ("@@private/switch_refill@@".equals(item.value)) {
				onAction(new ActionRequest(ActionRequest.ActionType.SWITCH_REFILL));
			}
			else if ("@@private/sync@@".equals(item.value)) {
				startManualSync();
			}
			else if ("@@private/premium_ad@@".equals(item.value)) {
				// Premium members toggle the ad flag and get both drawers unlocked, closed and
				// refreshed; others get the 516 dialog. The analytics event is sent either way.
				if (PremiumBilling.getInstance().isPremiumActive(getActivity())) {
					// プレミアム会員の場合、広告オン・オフを切り替え
					GeneralSettings.getInstance().putBoolean("hide_premium_ad", !GeneralSettings.getInstance().getBoolean("hide_premium_ad", false));
					unlockDrawer(Gravity.LEFT);
					unlockDrawer(Gravity.RIGHT);
					closeDrawer(Gravity.LEFT);
					closeDrawer(Gravity.RIGHT);
					refresh();
				} else {
					// 非プレミアム会員のダイアログ表示
					JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 516, new JAlertDialogFragment.Builder().setTitleId(R.string.premium_function).setMessageId(R.string.error_not_available_premium_ad).setPositiveButton(R.string.purchase_quatefen_premium).setNegativeButton(R.string.cancel));
					com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
				}
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.AD.value()}});
			}
			else if ("@@private/password_lock@@".equals(item.value)) {
				if (PremiumBilling.getInstance().isPremiumActive(getActivity())) {
					// 既に有効にしている場合はパスワード設定画面に
					Intent intent = LockManager.getInstance().isLockEnabled() ? new Intent(getActivity(), LockSettingsActivity.class) : new Intent(getActivity(), LockMenuActivity.class);
					startActivityForResult(intent, 22);
				} else {
					// プレミアムだけ可能、と表示
					JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 516, new JAlertDialogFragment.Builder().setTitleId(R.string.premium_function).setMessageId(R.string.error_not_available_premium_lock).setPositiveButton(R.string.purchase_quatefen_premium).setNegativeButton(R.string.cancel));
					com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
				}
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.PASSWORD_LOCK.value()}});
			}
			else if ("@@private/user_request@@".equals(item.value)) {
				startActivity(new Intent(getActivity(), UserRequestActivity.class));
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.REQUEST.value()}});
			}
			else if ("@@private/premium_purchase@@".equals(item.value)) {
				startActivity(new Intent(getActivity(), PremiumActivity.class));
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.PREMIUM.value()}});
			}
			else if ("@@private/decrement_agreement_version".equals(item.value)) {
				// The toast reports whether AgreementMilestone.decrement succeeded.
				boolean success = AgreementMilestone.decrement(getActivity());
				Toast t = success ? Toast.makeText(getActivity(), "下げました", Toast.LENGTH_SHORT) : Toast.makeText(getActivity(), "下げることが出来ません", Toast.LENGTH_SHORT);
				t.show();
			}
			else if ("@@private/set_app_version".equals(item.value)) {
				// Pre-fills the dialog with the stored app version, or empty text. Only OK writes
				// the edited value back; cancel leaves the setting unchanged.
				String appVersion = GeneralSettings.getInstance().getString("app_version", "");
				final EditText input = new EditText(getActivity());
				input.setText(appVersion);
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle("バージョンを入力して下さい")
						.setView(input)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String appVersion = input.getText().toString();
								GeneralSettings.getInstance().putString("app_version", appVersion);
								dialog.dismiss();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.create();
				dialog.show();
			}
			return;
		}
		// MenuItem2 の序数で分岐
		switch (menuItem.ordinal()) {
			// The ordinal switch below also depends on MenuItem2's declared order; unlisted
			// positions do nothing.
			case 0:
			{
				if (isSidemenuOpen()) {
					updateSidemenuType(SideMenuPosition.CALENDAR);
				} else {
					onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.CALENDAR));
				}
				break;
			}
			case 41:
			{
				if (ActivityUtils.checkNetworkOrPrompt(getActivity())) {
					if (PremiumBilling.getInstance().isPremiumActive(getActivity())) {
						startActivityForResult(new Intent(getActivity(), ProvisionalMarketActivity.class), 3);
						FlurryManager.getInstance().sendLogEvent("content_site");
					} else {
						JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 516, new JAlertDialogFragment.Builder().setTitleId(R.string.premium_function).setMessageId(R.string.error_not_available_premium_market).setPositiveButton(R.string.purchase_quatefen_premium).setNegativeButton(R.string.cancel));
						com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
					}
				}
				// The market event is logged even when the network check fails or the premium
				// dialog is shown instead.
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[] [] {{"operation", AnalyticsEnums.SettingsCategory.MARKET.value()}});
			}
			break;
			case 18:
			{
				ListSettingDialog dialog = ListSettingDialog.newInstance(this);
				com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
				break;
			}
			case 19:
			{
				startActivityForResult(new Intent(getActivity(), CloudSettingActivity.class), 11);
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.CLOUD.value()}});
				break;
			}
			case 20:
			{
				NotificationSettingDialog dialog = NotificationSettingDialog.newInstance(this);
				com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.NOTIFICATION.value()}});
				break;
			}
			case 22:
			{
				CalendarId primaryId = GeneralSettings.getInstance().getPrimaryCalendarId();
				// The dialog lists all calendars with the current primary one preselected. The
				// choice returns through onQuatefenCalendarSelected or onGoogleCalendarSelected,
				// which both store it as primary.
				CalendarSelectDialogFragment dialog = CalendarSelectDialogFragment.newInstance(this, -1, CalendarSelectDialogFragment.Filter.ALL, primaryId, Boolean.valueOf(true));
				com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.DEFAULT_CALENDAR.value()}});
				break;
			}
			case 21:
			{
				StartWeekDialog dialog = StartWeekDialog.newInstance(this);
				com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.WEEKDAY_START.value()}});
				break;
			}
			case 26:
			{
				startActivityForResult(new Intent(getActivity(), HolidaySettingActivity.class), 21);
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.HOLIDAY.value()}});
				break;
			}
			case 28:
			{
				startActivityForResult(new Intent(getActivity(), GenderSettingActivity.class), 25);
				break;
			}
			case 29:
			{
				startActivityForResult(new Intent(getActivity(), WeatherSettingActivity.class), 27);
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.WEATHER.value()}});
				break;
			}
			case 30:
			{
				// Request 30 returns the list of changed display keys, which onActivityResult uses
				// to decide how much to rebuild.
				startActivityForResult(new Intent(getActivity(), DisplaySettingActivity.class), 30);
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.DISPLAY.value()}});
				break;
			}
			case 11:
			{
				// Request 33 in onActivityResult refreshes the menu and the events once the screen
				// closes, whatever its result.
				startActivityForResult(new Intent(getActivity(), EventCalendarSettingActivity.class), 33);
				break;
			}
			case 27:
			{
				Intent intent = new Intent(getActivity(), TermsOfUseActivity.class);
				intent.putExtra("extra_startup", false);
				startActivityForResult(intent, 2);
				FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.ABOUT.value()}});
				break;
			}
			case 31:
			{
				onAction(new ActionRequest(ActionRequest.ActionType.EXPAND_SETTING));
				break;
			}
			case 42: {
				if (ValueUtils.equalsAny("oem", new String[] {"std"})) {
					// 標準版のときのみ
					LocationSettingDialog dialog = LocationSettingDialog.newInstance(this);
					com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
				}
			}
			break;
			default :
				break;
		}
	}

	/**
	 * 共有一覧項目選択
	 * @param item サイドメニュー選択項目
	 */
	@Override
	public void onSync(ValueItem item) {
		// Only the share item opens the invitation list; its OK result (request 16) refreshes the
		// badge.
		if (ShareListAdapter.SHARE_ITEM.equals(item)) {
			startActivityForResult(new Intent(getActivity(), InvitationListActivity.class), 16);
		}
	}

	@Override
	public void onAction(GoogleCalendarListAdapter.Item item) {
		if (GoogleCalendarListAdapter.Item.ItemType.GOOGLE_CALENDAR_SELECT.equals(item.type)) {
			final FragmentActivity context = getActivity();
			// With no linked Google calendar and no calendar write permission, the activity is
			// told through onSyncProgress and no sync starts; an activity that is not a
			// CalendarSyncListener gets nothing.
			if (!GcalEventConverter.isCalendarLinked()
					&& android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				if (context instanceof CalendarSyncListener) {
					((CalendarSyncListener)context).onSyncProgress(40);
				}
				return;
			}
			new CalendarSyncTask().execute(new Void[0]);
		} else if (GoogleCalendarListAdapter.Item.ItemType.CALENDAR_SEARCH.equals(item.type)) {
			startActivityForResult(new Intent(getActivity(), EventCalendarSettingActivity.class), 33);
			FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {{"operation", AnalyticsEnums.SettingsCategory.SEARCH.value()}});
		}
	}

	@Override
	public void onButtonClicked(int requestCode, Bundle args, DialogInterface dialog, int which) {
		// Request codes match the dialogs created in this fragment; any other code, 515 from
		// onCalendarName included, goes to the superclass.
		switch (requestCode) {
			case 514:
				if (args != null && args.containsKey(File.class.getSimpleName())) {
					File f = (File)args.getSerializable(File.class.getSimpleName());
					if (f == null) {
						return;
					}
					// The positive button sends the report; every other button deletes the
					// stack-trace file, so showErrorReport finds nothing next time.
					if (which == AlertDialog.BUTTON_POSITIVE) {
						// send error report
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("mailto:feedback@mail.example"));
						intent.putExtra(Intent.EXTRA_SUBJECT, "[Calendar] Fatal error!");
						intent.putExtra(Intent.EXTRA_TEXT, ActivityUtils.buildErrorReport(getActivity(), Arrays.asList(new File[] {f})));
						startActivity(intent);
					} else {
						// clear error
						f.delete();
					}
				}
				break;
			case 516: {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					startActivity(new Intent(getActivity(), PremiumActivity.class));
				}
			}
			break;
			case 517:
				// Only the positive button applies the theme carried in the dialog data, then
				// broadcasts the rebuild action so screens redraw with it.
				if (which == AlertDialog.BUTTON_POSITIVE) {
					ProvisionalProductDto product = null;
					if (args != null) {
						product = args.getParcelable(ProvisionalProductDto.class.getSimpleName());
					}
					if (product != null) {
						// テーマをカレントに適用します。
						QuatefenApplication.getInstance().applyProvisionalProductDto(product);
						// 画面の再構築を通知します。
						QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.THEME_REBUILD"));
					}
				}
				break;
			default:
				super.onButtonClicked(requestCode, args, dialog, which);
				break;
		}
	}

	/**
	 * カレンダセット色選択リスナ
	 * @param targetParent 親カレンダセットID
	 * @param targetCurrent 現在カレンダセットID
	 * @param targetKey キー
	 * @param currentColorIndex 現在の色
	 */
	@Override
	public void onCalendarPair(CalendarId targetParent, CalendarId targetCurrent, String targetKey, Integer currentColorIndex) {
		// The target is kept in a field, and in saved state, because the colour dialog answers
		// later through onColorIndexSelected with only a dialog id and an index.
		colorSelectTarget = new CalendarSetId(targetParent, targetCurrent, targetKey);
		// 色選択時
		com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), ColorSelectDialog.newInstance(this, 513, currentColorIndex));
	}

	/**
	 * 色選択ダイアログからのコールバック
	 * @param dialogId ダイアログID
	 * @param index 選択したカラーインデックス
	 */
	@Override
	public void onColorIndexSelected(int dialogId, final Integer index) {
		// Only dialog 513 is acted on. The target is cleared even when it was missing, so a stale
		// target is never applied to a later pick.
		if (dialogId == 513) {
			final CalendarSetId target = colorSelectTarget;
			if (target != null) {

				final WeakReference<Activity> cref = new WeakReference<Activity>(getActivity());
				// 色の設定を変更します。
				AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						Activity ctx = cref.get();
						if (ctx == null) return null;
						// The colour is written off the main thread, and the change is broadcast
						// only after the write.
						CalendarSetUtil.updateColor(ctx, target.first, target.second, target.label, index.intValue());
						// Broadcast changed calendar set.
						QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.CALENDAR_CHANGED"));
						return null;
					}
				};
				updateTask.execute(new Void[0]);
			}
			colorSelectTarget = null;
		}
	}

	/**
	 * カレンダセット反映フラグ更新リスナ
	 * @param targetParent 親カレンダセットID
	 * @param targetCurrent 現在カレンダセットID
	 * @param targetKey キー
	 * @param isVisible 反映フラグ
	 */
	@Override
	public void onCalendarPairToggled(final CalendarId targetParent, final CalendarId targetCurrent, final String targetKey, final boolean isVisible) {

		// Writes the visibility flag in the background and then broadcasts the calendar change,
		// the same pattern as the colour update.
		final WeakReference<Activity> cref = new WeakReference<Activity>(getActivity());
		// カレンダーセットの表示反映状態を更新します。
		AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Activity ctx = cref.get();
				if (ctx == null) return null;
				CalendarSetUtil.updateVisibility(ctx, targetParent, targetCurrent, targetKey, isVisible);
				// Broadcast changed calendar set.
				QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.CALENDAR_CHANGED"));
				return null;
			}
		};
		updateTask.execute(new Void[0]);
	}

	@Override
	public void onCalendarName(CalendarId id, String name) {
		// The calendar id goes into the dialog data. Request 515 has no case in onButtonClicked,
		// so the button press reaches the superclass handler.
		Bundle args = new Bundle();
		args.putParcelable(CalendarId.class.getSimpleName(), id);
		JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 515,
				new JAlertDialogFragment.Builder()
						.setTitleId(R.string.confirm)
						.setMessage(getString(R.string.pp__confirm_calendar_deleted, new Object[] {name}))
						.setPositiveButton(R.string.delete)
						.setNegativeButton(R.string.close)
						.setData(args)
						.setCancelable(false));
		com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
	}

	@Override
	public void onCalendarTitle(CalendarId parent, String calendarMasterId) {
		// Like the INFO item in calendarListActions, but any calendar that is not a Google
		// calendar is looked up, with no further type check.
		Long selectedId = parent == null ? null : parent.calendarValue;
		if (selectedId == null) return;

		if (GcalEventConverter.isGoogleCalendar(parent)) {
			JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1, new JAlertDialogFragment.Builder().setTitleId(R.string.calendar_information).setMessageId(R.string.google_calendar__info_view_detail).setPositiveButton(R.string.ok));
			com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
		} else {
			QuatefenContract.Calendar calendar = CalendarRepository.getCalendar(getActivity(), parent.calendarValue.longValue());
			if (!TextUtils.isEmpty(calendar.productId) && PurchaseProductHelper.findPurchaseProduct(getActivity(), calendar.productId) == null) {
				//検索・配信向け(配信情報画面を出すことで課金を誘導します）
				Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
				intent.putExtra("product_id", calendar.productId);
				startActivityForResult(intent, 13);
			} else {
				//詳細・共有可（共有・購入の案内画面を出すことで課金を案内します）
				Intent intent = new Intent(getActivity(), CalendarDetailActivity.class);
				intent.putExtra("id", selectedId.longValue());
				startActivityForResult(intent, 37);
			}
		}
	}

	@Override
	public void onInvitationAccepted(ViewInvitation invitation) {
		// Accepting refreshes the badge before the banner reloads; a refusal only reloads it.
		onOptionsChanged(new ViewOptions().setShowBadge(true));
		loadInvitation();
	}

	@Override
	public void onInvitationRefused(ViewInvitation invitation) {
		loadInvitation();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass sees every result first. Codes not listed below return without further
		// work.
		if (AppBuildConfig.debugEnabled) {
			Log.d(TAG, "onActivityResult req:" + requestCode + " res:" + resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 3:
			case 12:
			case 13:
			{
				if (resultCode == Activity.RESULT_OK) {
					// Only a successful result with product data is checked. The first non-null
					// THEME product gets a confirm dialog (517) and the loop stops; other product
					// types are ignored.
					List<ProvisionalProductDto> products = data == null ? null : data.<ProvisionalProductDto>getParcelableArrayListExtra("arg_subscribe_products");
					if (products != null) {
						// 最初に見つかったテーマについてダイアログで適用を確認する
						for (ProvisionalProductDto product : products) {
							if (product == null) {
								continue;
							}
							if (ProductContentType.THEME.equals(product.contentType)) {
								Bundle args = new Bundle();
								args.putParcelable(ProvisionalProductDto.class.getSimpleName(), product);
								JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 517,
										new JAlertDialogFragment.Builder()
												.setTitleId(R.string.markets__confirm_change_theme_title)
												.setMessage(getActivity().getString(R.string.markets__confirm_change_theme_message, (product.display != null && product.display.title != null ? product.display.title : "")))
												.setPositiveButton(R.string.yes)
												.setNegativeButton(R.string.no)
												.setData(args));
								com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
								break;
							}
						}
					}
				}
				// Reached for every result code on these requests, cancel included, so the header,
				// market notices and views refresh after any market visit.
				onOptionsChanged(new ViewOptions().setShowHeader(true).setShowFooter(true).setEnabled(true));
				break;
			}
			case 16:
				if (resultCode == Activity.RESULT_OK) {
					onOptionsChanged(new ViewOptions().setShowBadge(true));
				}
				return;
			case 30:
			{
				if (resultCode == Activity.RESULT_OK) {
					// A missing list becomes empty, so the contains checks below need no null
					// test.
					List<String> changed = data == null ? null : data.getStringArrayListExtra("extra_effected_list");
					changed = changed == null ? new ArrayList<String>() : changed;
					// A completed-task change refreshes the events fully and skips the plain
					// refresh list below; the toolbar and refill checks that follow still run.
					if (changed.contains("display_setting_completed_task")) {
						onOptionsChanged(new ViewOptions().setShowAction(true));
					} else
					if (changed.contains("display_setting_text_size")
							|| changed.contains("show_event_detail_on_calendar")
							|| changed.contains("display_setting_eventlist_attach_calendar_name")
							|| changed.contains("display_setting_eventlist_attach_editor")
							|| changed.contains("display_setting_todo_count")
							|| changed.contains("display_setting_google_calendar_color")
							|| changed.contains("display_setting_arabic_calendar")
							|| changed.contains("display_setting_event_count_view_mode")
							|| changed.contains("display_setting_event_count_view_type")
							|| changed.contains("display_setting_event_color_type")
							|| changed.contains("display_setting_calendar_cell_height")
							|| changed.contains("display_setting_calendar_minimum_week")
							|| changed.contains("display_setting_calendar_attach_icon")
							|| changed.contains("display_setting_calendar_out_of_month")
							|| changed.contains("display_setting_important_count")) {
						refresh();
					}
					// A toolbar move rebuilds the toolbar and both drawers, and the next check
					// rebuilds the refill as well.
					if (changed.contains("display_setting_toolbar_position")) {
						// Toolbarを更新
						refreshToolbar();
						openSidemenus(Gravity.LEFT);
						openSidemenus(Gravity.RIGHT);
					}
					if (changed.contains("display_setting_toolbar_position")
							|| changed.contains("show_event_detail_on_calendar")
							|| changed.contains("display_setting_selector_mode")
							) {
						applyRefillKind(resolveRefillKind());
					}
					final WeakReference<MainFragment> fragmentRef = new WeakReference<>(this);
					// The side menu is closed once the thread is idle, after the rebuilds above
					// have been queued.
					runWhenIdle(new Runnable() {
						@Override
						public void run() {
							MainFragment fragment = fragmentRef.get();
							if (fragment != null) {
								fragment.closeSidemenuIfOpen();
							}
						}
					});
				}
				return;
			}
			case 33: {
				// Menu and events are reloaded after the event-calendar setting screen closes,
				// whatever the result code.
				onOptionsChanged(new ViewOptions().setShowMenu(true).setShowAction(true));
				return;
			}
			default : return;
		}
	}

	@Override
	public void setToolbarPosition(ToolbarPosition position) {
		// Rebuilds toolbar, drawers and refill in that order, the same steps onActivityResult
		// takes when the toolbar position changes.
		refreshToolbar();
		openSidemenus(Gravity.LEFT);
		openSidemenus(Gravity.RIGHT);
		applyRefillKind(resolveRefillKind());
	}

	@Override
	public void setShowToday(Boolean value) {
		// These settings are not read here; applying the current refill kind again rebuilds the
		// refill so it picks them up.
		applyRefillKind(resolveRefillKind());
	}

	@Override
	public void setShowTomorrow(Boolean value) {
		applyRefillKind(resolveRefillKind());
	}

	@Override
	public void setShowAnew(Boolean value) {
		applyRefillKind(resolveRefillKind());
	}

	@Override
	public void setShowTodo(Boolean value) {
		applyRefillKind(resolveRefillKind());
	}

	@Override
	public void setRefillSetting(TimeviewRefillSetting setting) {
		applyRefillKind(resolveRefillKind());
	}

	@Override
	public void openSettings() {
		// Switches an open drawer to SETTING in place; otherwise a forced SHOW_SIDEMENU opens it.
		if (isSidemenuOpen()) {
			updateSidemenuType(SideMenuPosition.SETTING);
		} else {
			onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.SETTING));
		}
	}

	@Override
	public boolean isActive() {
		// Reports the fragment as active in all cases, whatever its lifecycle state.
		return true;
	}

	/**
	 * Shows the portal's my-page menu in place of the calendar.
	 */
	private void openMyPage() {
		// Replaces whatever fragment is in R.id.container, so this fragment's view is torn down.
		// commit runs asynchronously and throws IllegalStateException if the activity state has
		// already been saved.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, MyPageMenuFragment.newInstance())
				.commit();
	}
}
