/*
 * Shows the account step of the walkthrough, with two buttons that turn on cloud sync or Google
 * Calendar sync. Each button's label and icon are rebuilt from the current sync state after every
 * change. The cloud button opens the cloud settings screen for a result, and onActivityResult
 * refreshes that button on return. The Google button applies a calendar in place, but only when
 * both calendar permissions are held. updateCloudState swaps the offline and online containers,
 * next and skip each log one event carrying both sync states, and every step check returns true,
 * so this step never blocks the walkthrough.
 */
package com.quatefen.open.walkthrough;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.analytics.GoogleAnalyticsHelper;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_ui.drawing.TintedBitmapDrawable;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

/**
 * クラウド登録
 */
public class AccountWalkthroughFragment extends BaseFragment implements View.OnClickListener, CloudStateListener, WalkthroughCallbacks.StepValidator, WalkthroughCallbacks.StepStateChecker, WalkthroughCallbacks.WalkthroughStepListener {
    /** Offline settings */
    private LinearLayout offlineContainer;
    /** Online settings */
    private LinearLayout onlineContainer;
    /** Quatefen sync button */
    private JButton quatefenButton;
    /** Google sync button */
    private JButton googleButton;

    /**
     * Create a instance of this fragment.
     * @return fragment instance
     */
    public static AccountWalkthroughFragment newInstance() {
        // The arguments bundle is empty, but it is attached so that getArguments returns a
        // non-null bundle for this fragment.
        Bundle arguments = new Bundle();
        AccountWalkthroughFragment instance = new AccountWalkthroughFragment();
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough_account, container, false);
        getArguments();

        // The four views are kept in fields because the button refreshers and updateCloudState
        // reach them later. Those methods null-check the fields, so calling them before this runs
        // does no harm.
        this.offlineContainer = (LinearLayout) view.findViewById(R.id.quatefen_offline_container);
        this.onlineContainer = (LinearLayout) view.findViewById(R.id.quatefen_online_container);
        this.quatefenButton = (JButton) view.findViewById(R.id.quatefen);
        this.googleButton = (JButton) view.findViewById(R.id.google);

        // Configure settings
        quatefenButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);

        // Show sync configs
        updateQuatefenButton();
        // Labels come from the live sync state rather than the layout, so a recreated view already
        // shows, for example, the check icon when cloud sync is on.
        updateGoogleButton();

        return view;
    }

    @Override
    public void updateCloudState(boolean hasCloudAccount) {
        // Cloud counts as enabled if either the caller reports an account or the application
        // already has cloud on. The non-short-circuit | always checks the cloud sign-in.
        boolean isCloudEnabled = hasCloudAccount | QuatefenApplication.getInstance().isCarrierSupported(Carrier.QUATEFEN);
        // The null checks cover calls made before onCreateView has stored the containers. The two
        // containers are always set opposite each other: cloud enabled hides offline and shows
        // online, and the reverse otherwise.
        if (offlineContainer != null) {
            offlineContainer.setVisibility(isCloudEnabled ? View.GONE : View.VISIBLE);
        }
        if (onlineContainer != null) {
            onlineContainer.setVisibility(isCloudEnabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean canSkip() {
        // canSkip, canProceed and isReady delegate to isValid, isEmpty and isComplete, which all
        // return true, so the walkthrough may skip, proceed or treat this step as ready at any
        // time.
        return isValid();
    }

    @Override
    public boolean canProceed() {
        return isEmpty();
    }

    @Override
    public boolean isReady() {
        return isComplete();
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void onBack() {
        // do nothing.
    }

    @Override
    public void onNext() {
        // The pairs record whether cloud sync and Google sync are on when the user moves on.
        // onSkip sends the same event name and pairs with skip set to true, so reports tell the
        // two exits apart by that pair alone.
        FlurryManager.getInstance().sendLogEventWithPairs("tutorial_calendar_next", new String[]{"cloud", AnalyticsEnums.BooleanValue.valueOfSelf(Boolean.valueOf(QuatefenApplication.getInstance().isCarrierSupported(Carrier.QUATEFEN))).value()}, new String[]{"google", AnalyticsEnums.BooleanValue.valueOfSelf(Boolean.valueOf(GcalEventConverter.isAvailable())).value()}, new String[]{"skip", AnalyticsEnums.BooleanValue.FALSE.value()});
    }

    @Override
    public void onSkip() {
        FlurryManager.getInstance().sendLogEventWithPairs("tutorial_calendar_next", new String[]{"cloud", AnalyticsEnums.BooleanValue.valueOfSelf(Boolean.valueOf(QuatefenApplication.getInstance().isCarrierSupported(Carrier.QUATEFEN))).value()}, new String[]{"google", AnalyticsEnums.BooleanValue.valueOfSelf(Boolean.valueOf(GcalEventConverter.isAvailable())).value()}, new String[]{"skip", AnalyticsEnums.BooleanValue.TRUE.value()});
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so the click is ignored.
        switch (v == null ? -1 : v.getId()) {
            case R.id.quatefen: {
                // ジョルテとの同期機能を有効化します。
                if (!QuatefenApplication.getInstance().isCarrierSupported(Carrier.QUATEFEN)) {
                    // This branch is reached only while cloud sync is off; tapping when it is
                    // already on does nothing. The choice is logged to all three analytics
                    // services before the settings screen opens.
                    FlurryManager.getInstance().sendLogEventWithPairs("tutorial_calendar", new String[]{"service", AnalyticsEnums.SyncProvider.QUATEFEN.value()});
                    GoogleAnalyticsHelper.getInstance().sendLogEventWithLabel("tutorial_calendar", "service", AnalyticsEnums.SyncProvider.QUATEFEN.value());
                    FirebaseAnalyticsManager.getInstance().sendLogEventWithLabel("tutorial_calendar", "service", AnalyticsEnums.SyncProvider.QUATEFEN.value());
                    Intent intent = new Intent(getActivity(), CloudSettingActivity.class);
                    intent.putExtra("quatefen_only", true);
                    intent.putExtra("quatefen_only", true);
                    intent.putExtra("initial_setting", true);
                    // Request code 11 must match the case in onActivityResult that refreshes the
                    // Quatefen button on return.
                    startActivityForResult(intent, 11);
                }
                break;
            }
            case R.id.google: {
                // パーミッション確認
                if (ActivityCompat.checkSelfPermission(QuatefenApplication.getInstance(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(QuatefenApplication.getInstance(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    // If either calendar permission is missing, the click returns silently: no
                    // permission is requested here and the button keeps its label.
                    return;
                }

                // Google連携を設定します。
                CalendarId selected = null;
                // When Google sync is off, the calendar from CalendarLoader.loadCalendar is chosen
                // only if it exists and has a row id; otherwise selected stays null.
                if (!GcalEventConverter.isAvailable()) {
                    // Setup google calendar
                    GcalContract.Calendar calendar = CalendarLoader.loadCalendar(QuatefenApplication.getInstance());
                    if (calendar != null && calendar.rowId != null) {
                        selected = new CalendarId(calendar);
                    }
                    FlurryManager.getInstance().sendLogEventWithPairs("tutorial_calendar", new String[]{"service", AnalyticsEnums.SyncProvider.GOOGLE.value()});
                    GoogleAnalyticsHelper.getInstance().sendLogEventWithLabel("tutorial_calendar", "service", AnalyticsEnums.SyncProvider.GOOGLE.value());
                    FirebaseAnalyticsManager.getInstance().sendLogEventWithLabel("tutorial_calendar", "service", AnalyticsEnums.SyncProvider.GOOGLE.value());
                } else {
                    // When Google sync is already on, both active ids are cleared first and the
                    // active calendar id is then read back. selected is therefore whatever
                    // GeneralSettings reports after the clear, not the calendar that was active
                    // before.
                    GeneralSettings.getInstance().setActiveGoogleCalendarId((Long) null);
                    GeneralSettings.getInstance().setActiveCalendarId((CalendarId) null);
                    selected = GeneralSettings.getInstance().getActiveCalendarId();
                }

                // selected may be null here, for example when no device calendar was loaded, and
                // it is passed on as is.
                QuatefenApplication.getInstance().applyCalendar(
                        selected
                );
                // This re-reads GcalEventConverter.isAvailable, so the label follows whatever
                // state applyCalendar left behind.
                updateGoogleButton();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the cloud settings, update the Quatefen button
        switch (requestCode) {
            // resultCode and data are ignored. The button is refreshed for any result, including a
            // cancelled screen, since it re-reads the live state anyway.
            case 11: {
                updateQuatefenButton();
                break;
            }
        }
    }

    /**
     * Update state of quatefen button
     */
    private void updateQuatefenButton() {
        int textId;
        int iconId;
        if (QuatefenApplication.getInstance().isCarrierSupported(Carrier.QUATEFEN)) {
            textId = R.string.walkthroughs__account_synchronized;
            iconId = R.drawable.ic_check;
        } else {
            textId = R.string.walkthroughs__account_synchronize;
            iconId = R.drawable.ic_add;
        }

        JButton button = quatefenButton;
        // The button is null if this runs before onCreateView; then only the label choice is made
        // and nothing is drawn.
        if (button != null) {
            button.setText(textId);
            setButtonIcon(button, iconId);
        }
    }

    /**
     * Update state of google button
     */
    private void updateGoogleButton() {
        int textId;
        int iconId;
        // With Google sync on, the button offers to clear it with the remove icon; otherwise it
        // uses the same synchronize label and add icon as the cloud button.
        if (GcalEventConverter.isAvailable()) {
            textId = R.string.walkthroughs__account_sync_clear;
            iconId = R.drawable.ic_remove;
        } else {
            textId = R.string.walkthroughs__account_synchronize;
            iconId = R.drawable.ic_add;
        }

        JButton button = googleButton;
        if (button != null) {
            button.setText(textId);
            setButtonIcon(button, iconId);
        }
    }

    /**
     * Set button icon
     * @param button button view
     * @param iconResourceId icon resource id
     */
    private void setButtonIcon(JButton button, int iconResourceId) {
        ThemeManager.getInstance().getColorSet();
        // The 28dp icon size is converted to pixels and rounded, for example to 56px at a display
        // density of 2.0.
        int size = Math.round(ThemeManager.getInstance().getDimensionConverter().dpToPx(28.0F));
        TintedBitmapDrawable drawable = new TintedBitmapDrawable(getActivity());
        // The icon is tinted with the theme color named title_color.
        drawable.setResourceWithColorName(iconResourceId, "title_color");
        // setCompoundDrawables draws the drawable within its own bounds, so without this square
        // bound the icon would have no size.
        drawable.setBounds(0, 0, size, size);
        button.setCompoundDrawables(drawable, null, null, null);
    }
}
