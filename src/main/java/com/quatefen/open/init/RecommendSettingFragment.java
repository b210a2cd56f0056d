/*
 * Lets the user edit the recommendation settings: a display mode, a category, an event count and
 * 19 on/off category checkboxes, all loaded from and written back to GeneralSettings. On first
 * creation loadSettings reads the stored values in a DialogAsyncTask, records them as a baseline
 * through applyState, and then pushes them into the widgets. On recreation, onCreateView restores
 * only that baseline from the Bundle that onSaveInstanceState wrote. The setting button runs
 * saveSettings, which compares the widget values with the baseline, writes or removes only the
 * changed keys, and finishes the activity with the list of changed keys. For non-premium users,
 * clearing the last checkbox is undone, and choosing HIDE opens a purchase dialog whose dismissal
 * resets the mode.
 */
package com.quatefen.open.init;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.market.premium.PremiumActivity;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.prefs.SettingTypes;
import com.quatefen.open.prefs.SettingTypes.DisplayMode;
import com.quatefen.open.prefs.SettingTypes.RecommendCategory;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 「おすすめの設定」の画面
 *
 */
public class RecommendSettingFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, JAlertDialogFragment.ClickCallback, JAlertDialogFragment.DismissCallback {

    /**
     * ログ用タグ
     */
    private static final String TAG = "h";

    /**
     * せっていボタン
     */
    private JButton settingButton;

    /**
     * キャンセルボタン
     */
    private JButton cancelButton;

    /**
     * 「おすすめの情報表示」値
     */
    private JOptionButton displayModeSpinner;

    /**
     * 「おすすめの情報」値
     */
    private JOptionButton selectedCategorySpinner;

    /**
     * 「イベント数」値
     */
    private JOptionButton selectedCountSpinner;

    /**
     * 天気情報のチェック状態
     */
    private JCheckBox weatherCheckBox;

    /**
     * 今日のおすすめイベントのチェック状態
     */
    private JCheckBox todayCheckBox;

    /**
     * お祭りのチェック状態
     */
    private JCheckBox festivalCheckBox;

    /**
     * 料理のチェック状態
     */
    private JCheckBox cookingCheckBox;

    /**
     * 経済のチェック状態
     */
    private JCheckBox economyCheckBox;

    /**
     * スポーツのチェック状態
     */
    private JCheckBox sportsCheckBox;

    /**
     * 音楽のチェック状態
     */
    private JCheckBox musicCheckBox;

    /**
     * その他のチェック状態
     */
    private JCheckBox otherCheckBox;

    /**
     * 記念日のチェック状態
     */
    private JCheckBox anniversaryCheckBox;

    /**
     * 年中行事のチェック状態
     */
    private JCheckBox annualEventsCheckBox;

    /**
     * おでかけのチェック状態
     */
    private JCheckBox outingCheckBox;

    /**
     * アートのチェック状態
     */
    private JCheckBox artCheckBox;

    /**
     * グルメのチェック状態
     */
    private JCheckBox foodCheckBox;

    /**
     * 趣味のチェック状態
     */
    private JCheckBox hobbyCheckBox;

    /**
     * ファッションのチェック状態
     */
    private JCheckBox fashionCheckBox;

    /**
     * 占いのチェック状態
     */
    private JCheckBox furtureTellingCheckBox;

    /**
     * 運行情報のチェック状態
     */
    private JCheckBox trafficInformationCheckBox;

    /**
     * ゲームのチェック状態
     */
    private JCheckBox gameCheckBox;

    /**
     * アニメのチェック状態
     */
    private JCheckBox animeCheckBox;

    /**
     * Maps each category checkbox's view id to its widget so onClick can scan all 19 boxes at once
     * when checking that at least one stays checked; it is refilled in each onCreateView so it
     * holds the current layout's widgets.
     */
    private final Map<Integer, JCheckBox> checkBoxesById = new HashMap<>();

    /**
     * Baseline for the three spinner settings as last loaded or restored; saveSettings compares
     * the current spinner values against these and writes a key only when they differ, and
     * onSaveInstanceState persists them across recreation.
     */
    private SettingTypes.DisplayMode displayMode;
    private SettingTypes.RecommendCategory selectedCategory;
    private Integer selectedCount;
    /**
     * Baseline check states, one per category checkbox; null means no value is known, which makes
     * onSaveInstanceState skip the key and makes saveSettings treat any non-null widget value as a
     * change.
     */
    private Boolean weatherSaved;
    private Boolean todaySaved;
    private Boolean cookingSaved;
    private Boolean economySaved;
    private Boolean sportsSaved;
    private Boolean festivalSaved;
    private Boolean musicSaved;
    private Boolean otherSaved;
    private Boolean annualEventsSaved;
    private Boolean outingSaved;
    private Boolean artSaved;
    private Boolean foodSaved;
    private Boolean hobbySaved;
    private Boolean fashionSaved;
    private Boolean furtureTellingSaved;
    private Boolean trafficInformationSaved;
    private Boolean gameSaved;
    private Boolean animeSaved;
    private Boolean anniversarySaved;

    /**
     * 当画面表示用の{@link RecommendSettingFragment}を作成して返す
     *
     * @return RecommendSettingFragment
     */
    public static RecommendSettingFragment newInstance() {
        // The title string resource id is carried in the arguments Bundle rather than a field,
        // because fragment arguments are kept by the framework when the fragment is recreated.
        Bundle arguments = new Bundle();
        arguments.putInt("title", R.string.settings__recommend);

        RecommendSettingFragment fragment = new RecommendSettingFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container (false), since the fragment machinery adds
        // the returned view itself.
        View v = inflater.inflate(R.layout.fragment_recommend, container, false);

        // The casts assume the layout declares these ids with JButton, JOptionButton and JCheckBox
        // types; a different widget type under one of these ids throws ClassCastException here.
        settingButton = (JButton) v.findViewById(R.id.setting);
        cancelButton = (JButton) v.findViewById(R.id.cancel);
        displayModeSpinner = (JOptionButton) v.findViewById(R.id.recommend);
        selectedCategorySpinner = (JOptionButton) v.findViewById(R.id.selected_recommend);
        selectedCountSpinner = (JOptionButton) v.findViewById(R.id.selected_recommend_count);
        weatherCheckBox = (JCheckBox) v.findViewById(R.id.category_weather);
        todayCheckBox = (JCheckBox) v.findViewById(R.id.category_today);
        festivalCheckBox = (JCheckBox) v.findViewById(R.id.category_fes_kantou);
        cookingCheckBox = (JCheckBox) v.findViewById(R.id.category_cooking);
        economyCheckBox = (JCheckBox) v.findViewById(R.id.category_economy);
        sportsCheckBox = (JCheckBox) v.findViewById(R.id.category_sports);
        musicCheckBox = (JCheckBox) v.findViewById(R.id.category_music);
        otherCheckBox = (JCheckBox) v.findViewById(R.id.category_other);
        anniversaryCheckBox = (JCheckBox) v.findViewById(R.id.category_anniversary);
        annualEventsCheckBox = (JCheckBox) v.findViewById(R.id.category_annual_events);
        outingCheckBox = (JCheckBox) v.findViewById(R.id.category_outing);
        artCheckBox = (JCheckBox) v.findViewById(R.id.category_art);
        foodCheckBox = (JCheckBox) v.findViewById(R.id.category_food);
        hobbyCheckBox = (JCheckBox) v.findViewById(R.id.category_hobby);
        fashionCheckBox = (JCheckBox) v.findViewById(R.id.category_fashion);
        furtureTellingCheckBox = (JCheckBox) v.findViewById(R.id.category_furture_telling);
        trafficInformationCheckBox = (JCheckBox) v.findViewById(R.id.category_traffic_information);
        gameCheckBox = (JCheckBox) v.findViewById(R.id.category_game);
        animeCheckBox = (JCheckBox) v.findViewById(R.id.category_anime);

        // イベントを登録
        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        displayModeSpinner.setOnItemSelectedListener(this);
        selectedCategorySpinner.setOnItemSelectedListener(this);
        selectedCountSpinner.setOnItemSelectedListener(this);
        // Checkboxes report to onClick, where the non-premium rule that at least one category
        // stays checked is enforced; the spinners above report to onItemSelected instead.
        weatherCheckBox.setOnClickListener(this);
        todayCheckBox.setOnClickListener(this);
        festivalCheckBox.setOnClickListener(this);
        cookingCheckBox.setOnClickListener(this);
        economyCheckBox.setOnClickListener(this);
        sportsCheckBox.setOnClickListener(this);
        musicCheckBox.setOnClickListener(this);
        otherCheckBox.setOnClickListener(this);
        anniversaryCheckBox.setOnClickListener(this);
        annualEventsCheckBox.setOnClickListener(this);
        outingCheckBox.setOnClickListener(this);
        artCheckBox.setOnClickListener(this);
        foodCheckBox.setOnClickListener(this);
        hobbyCheckBox.setOnClickListener(this);
        fashionCheckBox.setOnClickListener(this);
        furtureTellingCheckBox.setOnClickListener(this);
        trafficInformationCheckBox.setOnClickListener(this);
        gameCheckBox.setOnClickListener(this);
        animeCheckBox.setOnClickListener(this);

        // 各選択項目のアダプタを設定
        displayModeSpinner.setAdapter(new DisplayModeAdapter(getActivity()));
        // The getters and setters below test the adapter class with instanceof before touching a
        // spinner, so swapping one of these adapters for another class makes the matching getter
        // return null and the setter do nothing.
        selectedCategorySpinner.setAdapter(new CategoryAdapter(getActivity()));
        selectedCountSpinner.setAdapter(new CountAdapter(getActivity()));

        // チェックボックスの参照をIDで保持
        checkBoxesById.clear();
        // The keys match the case labels in onClick; a new category checkbox needs an entry here
        // as well as a case there, or the all-unchecked check will ignore it.
        checkBoxesById.put(R.id.category_weather, weatherCheckBox);
        checkBoxesById.put(R.id.category_today, todayCheckBox);
        checkBoxesById.put(R.id.category_fes_kantou, festivalCheckBox);
        checkBoxesById.put(R.id.category_cooking, cookingCheckBox);
        checkBoxesById.put(R.id.category_economy, economyCheckBox);
        checkBoxesById.put(R.id.category_sports, sportsCheckBox);
        checkBoxesById.put(R.id.category_music, musicCheckBox);
        checkBoxesById.put(R.id.category_other, otherCheckBox);
        checkBoxesById.put(R.id.category_anniversary, anniversaryCheckBox);
        checkBoxesById.put(R.id.category_annual_events, annualEventsCheckBox);
        checkBoxesById.put(R.id.category_outing, outingCheckBox);
        checkBoxesById.put(R.id.category_art, artCheckBox);
        checkBoxesById.put(R.id.category_food, foodCheckBox);
        checkBoxesById.put(R.id.category_hobby, hobbyCheckBox);
        checkBoxesById.put(R.id.category_fashion, fashionCheckBox);
        checkBoxesById.put(R.id.category_furture_telling, furtureTellingCheckBox);
        checkBoxesById.put(R.id.category_traffic_information, trafficInformationCheckBox);
        checkBoxesById.put(R.id.category_game, gameCheckBox);
        checkBoxesById.put(R.id.category_anime, animeCheckBox);

        // 前回状態の復帰
        if (savedInstanceState != null) {
            // Only the baseline is restored on this path; the widgets are not set here, and
            // loadSettings is skipped in onViewCreated because the Bundle is non-null. A missing
            // key leaves the field null. The display mode travels as its int value() and is mapped
            // back with valueOfSelf.
            displayMode = !savedInstanceState.containsKey("arg_recommend") ?
                    null : DisplayMode.valueOfSelf(savedInstanceState.getInt("arg_recommend"));
            // The category is stored as its String value() by onSaveInstanceState and converted
            // back with valueOfSelf, so the two encodings must stay paired.
            selectedCategory = !savedInstanceState.containsKey("arg_selected_recommend") ?
                    null : RecommendCategory.valueOfSelf(savedInstanceState.getString("arg_selected_recommend"));
            // getInt returns a primitive that is autoboxed into the Integer field; the containsKey
            // test is what lets an absent count stay null instead of becoming 0.
            selectedCount = !savedInstanceState.containsKey("arg_selected_recommend_count") ?
                    null : savedInstanceState.getInt("arg_selected_recommend_count");
            // Each checkbox key uses the same containsKey guard, so a baseline that was null when
            // saved comes back as null rather than false from getBoolean.
            weatherSaved = !savedInstanceState.containsKey("arg_category_weather") ?
                    null : savedInstanceState.getBoolean("arg_category_weather");
            todaySaved = !savedInstanceState.containsKey("arg_category_today") ?
                    null : savedInstanceState.getBoolean("arg_category_today");
            festivalSaved = !savedInstanceState.containsKey("arg_category_fes_kantou") ?
                    null : savedInstanceState.getBoolean("arg_category_fes_kantou");
            cookingSaved = !savedInstanceState.containsKey("arg_category_cooking") ?
                    null : savedInstanceState.getBoolean("arg_category_cooking");
            economySaved = !savedInstanceState.containsKey("arg_category_economy") ?
                    null : savedInstanceState.getBoolean("arg_category_economy");
            sportsSaved = !savedInstanceState.containsKey("arg_category_sports") ?
                    null : savedInstanceState.getBoolean("arg_category_sports");
            musicSaved = !savedInstanceState.containsKey("arg_category_music") ?
                    null : savedInstanceState.getBoolean("arg_category_music");
            otherSaved = !savedInstanceState.containsKey("arg_category_other") ?
                    null : savedInstanceState.getBoolean("arg_category_other");
            anniversarySaved = !savedInstanceState.containsKey("arg_category_anniversary") ?
                    null : savedInstanceState.getBoolean("arg_category_anniversary");
            annualEventsSaved = !savedInstanceState.containsKey("arg_category_annual_events") ?
                    null : savedInstanceState.getBoolean("arg_category_annual_events");
            outingSaved = !savedInstanceState.containsKey("arg_category_outing") ?
                    null : savedInstanceState.getBoolean("arg_category_outing");
            artSaved = !savedInstanceState.containsKey("arg_category_art") ?
                    null : savedInstanceState.getBoolean("arg_category_art");
            foodSaved = !savedInstanceState.containsKey("arg_category_food") ?
                    null : savedInstanceState.getBoolean("arg_category_food");
            hobbySaved = !savedInstanceState.containsKey("arg_category_hobby") ?
                    null : savedInstanceState.getBoolean("arg_category_hobby");
            fashionSaved = !savedInstanceState.containsKey("arg_category_fashion") ?
                    null : savedInstanceState.getBoolean("arg_category_fashion");
            furtureTellingSaved = !savedInstanceState.containsKey("arg_category_furture_telling") ?
                    null : savedInstanceState.getBoolean("arg_category_furture_telling");
            trafficInformationSaved = !savedInstanceState.containsKey("arg_category_traffic_information") ?
                    null : savedInstanceState.getBoolean("arg_category_traffic_information");
            gameSaved = !savedInstanceState.containsKey("arg_category_game") ?
                    null : savedInstanceState.getBoolean("arg_category_game");
            animeSaved = !savedInstanceState.containsKey("arg_category_anime") ?
                    null : savedInstanceState.getBoolean("arg_category_anime");
        }

        // The view is returned with all listeners and adapters attached but, on a fresh start,
        // without values; those arrive later from loadSettings.
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, so the widgets and adapters already exist when loadSettings
        // applies values to them.
        super.onViewCreated(view, savedInstanceState);

        // A null Bundle marks first display; on recreation the baseline was already read in
        // onCreateView, and loading again would overwrite it.
        if (savedInstanceState == null) {
            // はじめて表示された時は情報をロード
            loadSettings();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the baseline fields, not the current widget values, so that after recreation
        // saveSettings still compares against what was stored in GeneralSettings.
        super.onSaveInstanceState(outState);

        // 再開の時に復帰できるよう情報を保持
        if (displayMode != null) {
            // These keys must match the ones read in onCreateView; a null field writes nothing,
            // and onCreateView turns the absent key back into null.
            outState.putInt("arg_recommend", displayMode.value());
        }
        if (selectedCategory != null) {
            outState.putString("arg_selected_recommend", selectedCategory.value());
        }
        if (selectedCount != null) {
            outState.putInt("arg_selected_recommend_count", selectedCount);
        }
        // Boolean fields are unboxed by putBoolean, which is why each one is guarded by a null
        // check first.
        if (weatherSaved != null) {
            outState.putBoolean("arg_category_weather", weatherSaved);
        }
        if (todaySaved != null) {
            outState.putBoolean("arg_category_today", todaySaved);
        }
        if (festivalSaved != null) {
            outState.putBoolean("arg_category_fes_kantou", festivalSaved);
        }
        if (cookingSaved != null) {
            outState.putBoolean("arg_category_cooking", cookingSaved);
        }
        if (economySaved != null) {
            outState.putBoolean("arg_category_economy", economySaved);
        }
        if (sportsSaved != null) {
            outState.putBoolean("arg_category_sports", sportsSaved);
        }
        if (musicSaved != null) {
            outState.putBoolean("arg_category_music", musicSaved);
        }
        if (otherSaved != null) {
            outState.putBoolean("arg_category_other", otherSaved);
        }
        if (anniversarySaved != null) {
            outState.putBoolean("arg_category_anniversary", anniversarySaved);
        }
        if (annualEventsSaved != null) {
            outState.putBoolean("arg_category_annual_events", annualEventsSaved);
        }
        if (outingSaved != null) {
            outState.putBoolean("arg_category_outing", outingSaved);
        }
        if (artSaved != null) {
            outState.putBoolean("arg_category_art", artSaved);
        }
        if (foodSaved != null) {
            outState.putBoolean("arg_category_food", foodSaved);
        }
        if (hobbySaved != null) {
            outState.putBoolean("arg_category_hobby", hobbySaved);
        }
        if (fashionSaved != null) {
            outState.putBoolean("arg_category_fashion", fashionSaved);
        }
        if (furtureTellingSaved != null) {
            outState.putBoolean("arg_category_furture_telling", furtureTellingSaved);
        }
        if (trafficInformationSaved != null) {
            outState.putBoolean("arg_category_traffic_information", trafficInformationSaved);
        }
        if (gameSaved != null) {
            outState.putBoolean("arg_category_game", gameSaved);
        }
        if (animeSaved != null) {
            outState.putBoolean("arg_category_anime", animeSaved);
        }
    }

    @Override
    public void onClick(final View view) {
        // A null view maps to -1, which matches no case and falls through to default without doing
        // anything.
        final int id = view == null ? -1 : view.getId();
        switch (id) {
        // saveSettings finishes the activity from its task's onPostExecute, so nothing after this
        // call should depend on the activity still being open.
        case R.id.setting: {
            // 設定を保存
            saveSettings();
            break;
        }
        case R.id.cancel: {
            // 設定を保存せず完了
            getActivity().setResult(Activity.RESULT_CANCELED);
            // Cancel discards widget edits: nothing is written to GeneralSettings, and the caller
            // receives RESULT_CANCELED with no data.
            getActivity().finish();
            break;
        }
        // All 19 category checkboxes share one handler; it only enforces the premium rule, and the
        // check states are read later by saveSettings.
        case R.id.category_weather:
        case R.id.category_today:
        case R.id.category_fes_kantou:
        case R.id.category_cooking:
        case R.id.category_economy:
        case R.id.category_sports:
        case R.id.category_music:
        case R.id.category_other:
        case R.id.category_anniversary:
        case R.id.category_annual_events:
        case R.id.category_outing:
        case R.id.category_art:
        case R.id.category_food:
        case R.id.category_hobby:
        case R.id.category_fashion:
        case R.id.category_furture_telling:
        case R.id.category_traffic_information:
        case R.id.category_game:
        case R.id.category_anime: {
            // 非プレミアム時は全情報非表示にできない
            if (!PremiumBilling.getInstance().isPremiumActive(getActivity())) {
                // The click listener runs after the box has toggled, so this scan sees the new
                // state; for example, if only weather was checked and the user taps it, the loop
                // finds no checked box.
                boolean checked = false;
                for (JCheckBox checkBox : checkBoxesById.values()) {
                    if (getCheckedValue(checkBox)) {
                        checked = true;
                        break;
                    }
                }
                // No box is checked, meaning the tap cleared the last one; the user is told with a
                // Toast and the state is reverted below.
                if (!checked) {
                    // チェックすべきはトリガーとなったチェックボックスのみ
                    Toast.makeText(getActivity(), R.string.recommend_error_not_allowed_all_hide, Toast.LENGTH_SHORT).show();
                    // Re-checking only the tapped box restores the state before the tap, leaving
                    // exactly one category visible.
                    if (view instanceof CheckBox) {
                        ((CheckBox) view).setChecked(true);
                    }
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * 項目の変更を記録する
     *
     * @param view 操作View
     */
    private void trackCategoryChange(View view) {
        // Builds an analytics event from a view: checkboxes yield an operation name plus their
        // Boolean state for trackStatus, and option buttons yield an operation name plus the
        // selected value's string form for trackOperation. A view of neither type produces no
        // event.
        final int id = view == null ? -1 : view.getId();
        String operation = null;
        String status = null;
        // The id picks both the operation name sent to analytics and the getter used for the
        // state; the names here are event labels, separate from the GeneralSettings keys.
        if (view instanceof JCheckBox) {
            final Boolean value;
            switch (id) {
            case R.id.category_weather:
                operation = "weather";
                value = getWeatherChecked();
                break;
            case R.id.category_today:
                operation = "today_events";
                value = getTodayChecked();
                break;
            case R.id.category_fes_kantou:
                operation = "festival";
                value = getFestivalChecked();
                break;
            case R.id.category_cooking:
                operation = "cooking";
                value = getCookingChecked();
                break;
            case R.id.category_economy:
                operation = "economy";
                value = getEconomyChecked();
                break;
            case R.id.category_sports:
                operation = "sports";
                value = getSportsChecked();
                break;
            case R.id.category_music:
                operation = "music";
                value = getMusicChecked();
                break;
            case R.id.category_other:
                operation = "other";
                value = getOtherChecked();
                break;
            case R.id.category_anniversary:
                operation = "anniversary";
                value = getAnniversaryChecked();
                break;
            case R.id.category_annual_events:
                operation = "annual_events";
                value = getAnnualEventsChecked();
                break;
            case R.id.category_outing:
                operation = "outing";
                value = getOutingChecked();
                break;
            case R.id.category_art:
                operation = "art";
                value = getArtChecked();
                break;
            case R.id.category_food:
                operation = "food";
                value = getFoodChecked();
                break;
            case R.id.category_hobby:
                operation = "hobby";
                value = getHobbyChecked();
                break;
            case R.id.category_fashion:
                operation = "fashion";
                value = getFashionChecked();
                break;
            case R.id.category_furture_telling:
                operation = "furture_telling";
                value = getFurtureTellingChecked();
                break;
            case R.id.category_traffic_information:
                operation = "traffic_information";
                value = getTrafficInformationChecked();
                break;
            case R.id.category_game:
                operation = "game";
                value = getGameChecked();
                break;
            case R.id.category_anime:
                operation = "anime";
                value = getAnimeChecked();
                break;
            // An unrecognised checkbox id leaves both operation and value null, so trackStatus
            // returns without logging.
            default:
                value = null;
                break;
            }
            // Called only inside the JCheckBox branch; trackStatus drops the call when either
            // argument is null.
            trackStatus(operation, value);
        }
        // Only the display-mode and category option buttons have cases; for the count option
        // button operation stays null and trackOperation records nothing.
        if (view instanceof JOptionButton) {
            switch (id) {
            case R.id.recommend:
                operation = "display";
                // value() of DisplayMode is converted with toString, while
                // RecommendCategory.value() below is passed as is, because trackOperation takes a
                // String status.
                status = getDisplayMode() == null ? null : getDisplayMode().value().toString();
                break;
            case R.id.selected_recommend:
                operation = "selected";
                status = getSelectedCategory() == null ? null : getSelectedCategory().value();
                break;
            }
            // Reached for any JOptionButton, including ids with no case; the null guard inside
            // trackOperation filters those out.
            trackOperation(operation, status);
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, int position, long id) {
        // ログを収集
        trackCategoryChange(view);

        // 非プレミアム時に非表示を選択した場合はダイアログを表示
        final int parentId = parent == null ? -1 : parent.getId();
        // The parent's context is used for the premium check, and a null parent yields a null
        // context, which skips the whole HIDE branch.
        final Context parentContext = parent == null ? null : parent.getContext();
        // Only the display-mode spinner is guarded; the category and count spinners accept any
        // selection for every user.
        if (parentContext != null &&
                parentId == R.id.recommend &&
                !PremiumBilling.getInstance().isPremiumActive(parentContext)) {
            // The item is taken by position from the adapter so the HIDE test reflects the entry
            // the user just picked.
            final Object selectedItem = parent.getItemAtPosition(position);
            if (selectedItem instanceof DisplayMode &&
                    DisplayMode.HIDE.equals(selectedItem)) {
                // The parent's current selection is put into the dialog's data Bundle under the
                // DisplayMode simple class name, the same key onDismissed reads; a non-DisplayMode
                // item leaves the Bundle empty.
                final Object parentValue = parent.getSelectedItem();
                final Bundle bundle = new Bundle();
                if (parentValue instanceof DisplayMode) {
                    bundle.putInt(
                            DisplayMode.class.getSimpleName(),
                            ((DisplayMode) parentValue).value());
                }
                // Request code 1 ties this dialog to the checks in onButtonClicked and
                // onDismissed; the dialog is not cancelable, so it closes only through its
                // buttons.
                JAlertDialogFragment dialog =
                        JAlertDialogFragment.newInstance(
                                this,
                                1,
                                new JAlertDialogFragment.Builder()
                                        .setTitleId(R.string.premium_function)
                                        .setMessageId(R.string.error_not_available_premium_ad)
                                        .setPositiveButton(R.string.purchase_quatefen_premium)
                                        .setNegativeButton(R.string.cancel)
                                        .setData(bundle)
                                        .setCancelable(false)
                        );
                // The dialog is shown through ActivityUtils with the fragment's activity; the
                // fragment itself is the callback target passed to newInstance.
                ActivityUtils.showDialog(getActivity(), dialog);
            }
        }
    }

    /**
     * Nothing-selected events need no handling; the setting keeps its previous value.
     */
    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    @Override
    public void onButtonClicked(int requestCode, Bundle data, DialogInterface dialog, int which) {
        // Only the positive (purchase) button of the HIDE dialog opens PremiumActivity; the
        // negative button does nothing here, and onDismissed still runs for either button.
        if (requestCode == 1 &&
                which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(getActivity(), PremiumActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onDismissed(int requestCode, Bundle data, DialogInterface dialog) {
        // Runs for every dismissal of the HIDE dialog and puts the display spinner back to a
        // permitted mode.
        if (requestCode == 1) {
            DisplayMode displayMode;
            // A missing key (the Bundle was left empty in onItemSelected) becomes null, which the
            // next step turns into TODAY.
            if (!data.containsKey(DisplayMode.class.getSimpleName())) {
                displayMode = null;
            } else {
                displayMode = DisplayMode.valueOfSelf(
                        data.getInt(DisplayMode.class.getSimpleName()));
            };
            // HIDE and null both fall back to TODAY. For example, data holding HIDE's value
            // selects TODAY (position 0), while data holding ALL reselects ALL.
            setDisplayMode(displayMode == null || DisplayMode.HIDE.equals(displayMode) ?
                    DisplayMode.TODAY :       // 無効な場合はデフォルト
                        displayMode);
        }
    }

    /**
     * 最新の設定を保存し完了する
     */
    private void saveSettings() {
        // 保存済み
        final DisplayMode savedDisplayMode = this.displayMode;
        // The baseline is copied into final locals so the anonymous task below can read it; later
        // changes to the fields do not affect this save.
        final RecommendCategory savedSelectedCategory = this.selectedCategory;
        final Integer savedSelectedCount = this.selectedCount;
        final Boolean savedWeather = this.weatherSaved;
        final Boolean savedToday = this.todaySaved;
        final Boolean savedFestival = this.festivalSaved;
        final Boolean savedCooking = this.cookingSaved;
        final Boolean savedEconomy = this.economySaved;
        final Boolean savedSports = this.sportsSaved;
        final Boolean savedMusic = this.musicSaved;
        final Boolean savedOther = this.otherSaved;
        final Boolean savedAnniversary = this.anniversarySaved;
        final Boolean savedAnnualEvents = this.annualEventsSaved;
        final Boolean savedOuting = this.outingSaved;
        final Boolean savedArt = this.artSaved;
        final Boolean savedFood = this.foodSaved;
        final Boolean savedHobby = this.hobbySaved;
        final Boolean savedFashion = this.fashionSaved;
        final Boolean savedFurtureTelling = this.furtureTellingSaved;
        final Boolean savedTrafficInformation = this.trafficInformationSaved;
        final Boolean savedGame = this.gameSaved;
        final Boolean savedAnime = this.animeSaved;

        // 入力値
        final DisplayMode displayMode = getDisplayMode();
        // Current widget values are read here, at click time, before the task starts, so the task
        // compares fixed values and does not touch views itself.
        final RecommendCategory selectedCategory = getSelectedCategory();
        final Integer selectedCount = getSelectedCount();
        final Boolean weather = getWeatherChecked();
        final Boolean today = getTodayChecked();
        final Boolean festival = getFestivalChecked();
        final Boolean cooking = getCookingChecked();
        final Boolean economy = getEconomyChecked();
        final Boolean sports = getSportsChecked();
        final Boolean music = getMusicChecked();
        final Boolean other = getOtherChecked();
        final Boolean anniversary = getAnniversaryChecked();
        final Boolean annualEvents = getAnnualEventsChecked();
        final Boolean outing = getOutingChecked();
        final Boolean art = getArtChecked();
        final Boolean food = getFoodChecked();
        final Boolean hobby = getHobbyChecked();
        final Boolean fashion = getFashionChecked();
        final Boolean furtureTelling = getFurtureTellingChecked();
        final Boolean trafficInformation = getTrafficInformationChecked();
        final Boolean game = getGameChecked();
        final Boolean anime = getAnimeChecked();

        // 保存
        new DialogAsyncTask<Void, Void, ArrayList<String>>(getActivity(), this) {
            // Returns the GeneralSettings keys that were written or removed, in a fixed order that
            // starts with display mode, category and count and then follows the checkboxes; an
            // empty list means nothing differed.
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> keys = new ArrayList<>();
                // 変更がある場合のみ保存
                if (!ValueUtils.equalsNullable(savedDisplayMode, displayMode)) {
                    // A null widget value, for example a spinner that is GONE, removes the stored
                    // key instead of writing a value, and the key still counts as changed.
                    if (displayMode == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_display_mode");
                    } else {
                        GeneralSettings.getInstance().putInt("recommend_setting_display_mode", displayMode.value());
                    }
                    // The key is recorded whether it was written or removed, so the caller sees
                    // both kinds of change.
                    keys.add("recommend_setting_display_mode");
                }

                if (!ValueUtils.equalsNullable(savedSelectedCategory, selectedCategory)) {
                    if (selectedCategory == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_selected_category");
                    } else {
                        GeneralSettings.getInstance().putString("recommend_setting_selected_category", selectedCategory.value());
                    }
                    keys.add("recommend_setting_selected_category");
                }

                // The count is compared as a boxed Integer through equalsNullable, so a baseline
                // of 5 and a selection of 5 match and nothing is written.
                if (!ValueUtils.equalsNullable(savedSelectedCount, selectedCount)) {
                    if (selectedCount == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_selected_category_count");
                    } else {
                        GeneralSettings.getInstance().putInt("recommend_setting_selected_category_count", selectedCount);
                    }
                    keys.add("recommend_setting_selected_category_count");
                }

                // Same pattern for each checkbox. For example, a weather baseline of true and an
                // unchecked box give false, so putBoolean(false) is written and
                // "recommend_setting_category_weather" is added to keys.
                if (!ValueUtils.equalsNullable(savedWeather, weather)) {
                    if (weather == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_weather");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_weather", weather);
                    }
                    keys.add("recommend_setting_category_weather");
                }

                if (!ValueUtils.equalsNullable(savedToday, today)) {
                    if (today == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_today");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_today", today);
                    }
                    keys.add("recommend_setting_category_today");
                }

                if (!ValueUtils.equalsNullable(savedFestival, festival)) {
                    if (festival == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_fes_kantou");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_fes_kantou", festival);
                    }
                    keys.add("recommend_setting_category_fes_kantou");
                }

                if (!ValueUtils.equalsNullable(savedCooking, cooking)) {
                    if (cooking == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_cooking");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_cooking", cooking);
                    }
                    keys.add("recommend_setting_category_cooking");
                }
                if (!ValueUtils.equalsNullable(savedEconomy, economy)) {
                    if (economy == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_economy");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_economy", economy);
                    }
                    keys.add("recommend_setting_category_economy");
                }
                if (!ValueUtils.equalsNullable(savedSports, sports)) {
                    if (sports == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_sports");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_sports", sports);
                    }
                    keys.add("recommend_setting_category_sports");
                }
                if (!ValueUtils.equalsNullable(savedMusic, music)) {
                    if (music == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_music");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_music", music);
                    }
                    keys.add("recommend_setting_category_music");
                }
                if (!ValueUtils.equalsNullable(savedOther, other)) {
                    if (other == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_other");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_other", other);
                    }
                    keys.add("recommend_setting_category_other");
                }
                if (!ValueUtils.equalsNullable(savedAnniversary, anniversary)) {
                    if (anniversary == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_anniversary");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_anniversary", anniversary);
                    }
                    keys.add("recommend_setting_category_anniversary");
                }
                if (!ValueUtils.equalsNullable(savedAnnualEvents, annualEvents)) {
                    if (annualEvents == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_annual_events");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_annual_events", annualEvents);
                    }
                    keys.add("recommend_setting_category_annual_events");
                }
                if (!ValueUtils.equalsNullable(savedOuting, outing)) {
                    if (outing == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_outing");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_outing", outing);
                    }
                    keys.add("recommend_setting_category_outing");
                }
                if (!ValueUtils.equalsNullable(savedArt, art)) {
                    if (art == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_art");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_art", art);
                    }
                    keys.add("recommend_setting_category_art");
                }
                if (!ValueUtils.equalsNullable(savedFood, food)) {
                    if (food == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_food");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_food", food);
                    }
                    keys.add("recommend_setting_category_food");
                }
                if (!ValueUtils.equalsNullable(savedHobby, hobby)) {
                    if (hobby == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_hobby");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_hobby", hobby);
                    }
                    keys.add("recommend_setting_category_hobby");
                }
                if (!ValueUtils.equalsNullable(savedFashion, fashion)) {
                    if (fashion == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_fashion");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_fashion", fashion);
                    }
                    keys.add("recommend_setting_category_fashion");
                }
                if (!ValueUtils.equalsNullable(savedFurtureTelling, furtureTelling)) {
                    if (furtureTelling == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_furture_telling");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_furture_telling", furtureTelling);
                    }
                    keys.add("recommend_setting_category_furture_telling");
                }
                if (!ValueUtils.equalsNullable(savedTrafficInformation, trafficInformation)) {
                    if (trafficInformation == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_traffic_information");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_traffic_information", trafficInformation);
                    }
                    keys.add("recommend_setting_category_traffic_information");
                }
                if (!ValueUtils.equalsNullable(savedGame, game)) {
                    if (game == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_game");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_game", game);
                    }
                    keys.add("recommend_setting_category_game");
                }
                if (!ValueUtils.equalsNullable(savedAnime, anime)) {
                    if (anime == null) {
                        GeneralSettings.getInstance().remove("recommend_setting_category_anime");
                    } else {
                        GeneralSettings.getInstance().putBoolean("recommend_setting_category_anime", anime);
                    }
                    keys.add("recommend_setting_category_anime");
                }
                // With no differences this list is empty, which onPostExecute reports as a cancel.
                return keys;
            }

            @Override
            protected void onPostExecute(ArrayList<String> keys) {
                super.onPostExecute(keys);
                // The fragment may have been detached while the task ran; in that case no result
                // is set and nothing is finished.
                FragmentActivity ac = getActivity();
                if (ac != null) {
                    // An empty list returns RESULT_CANCELED even though the user pressed the
                    // setting button, because no stored value changed.
                    if (keys == null || keys.isEmpty()) {
                        // 変更なしとしてキャンセル
                        ac.setResult(Activity.RESULT_CANCELED);
                    } else {
                        // 正常に保存しいずれかが変更されたとして完了
                        Intent data = new Intent();
                        // The changed keys are sent under "extra_effected_list" so the caller can
                        // tell which settings changed; a single weather change yields a
                        // one-element list.
                        data.putStringArrayListExtra("extra_effected_list", keys);
                        ac.setResult(Activity.RESULT_OK, data);
                    }
                    // The activity finishes after either result, so saving ends this screen.
                    ac.finish();
                }
            }

        }.execute();
    }

    /**
     * 設定情報を読み込み表示に反映する.
     */
    private void loadSettings () {
        // 弱参照で非同期処理
        final WeakReference<RecommendSettingFragment> fragmentRef = new WeakReference<>(this);
        // The task body reads the stored settings into its own fields, and onPostExecute hands
        // them to the fragment, returning early if the weak reference has been cleared.
        new DialogAsyncTask<Void, Void, Void>(getActivity(), this) {

            // 読み込み値
            private DisplayMode displayMode;
            private RecommendCategory selectedCategory;
            private Integer selectedCount;
            private Boolean weather;
            private Boolean today;
            private Boolean festival;
            private Boolean cooking;
            private Boolean economy;
            private Boolean sports;
            private Boolean music;
            private Boolean other;
            private Boolean anniversary;
            private Boolean annualEvents;
            private Boolean outing;
            private Boolean art;
            private Boolean food;
            private Boolean hobby;
            private Boolean fashion;
            private Boolean furtureTelling;
            private Boolean trafficInformation;
            private Boolean game;
            private Boolean anime;

            @Override
            protected Void doInBackground(Void... params) {
                // valueOfSelf yields null for a missing or unknown stored int, and that case is
                // replaced with TODAY, so the display-mode baseline is never null after a load.
                displayMode = DisplayMode.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("recommend_setting_display_mode"));
                if (displayMode == null) {
                    // 無効な場合はデフォルト
                    displayMode = DisplayMode.TODAY;
                }
                // Unlike the display mode, category and count get no default; they may stay null,
                // and the setters then select position 0 of their adapters.
                selectedCategory =  RecommendCategory.valueOfSelf(GeneralSettings.getInstance().getStringSetting("recommend_setting_selected_category"));
                selectedCount = GeneralSettings.getInstance().getIntegerSetting("recommend_setting_selected_category_count");
                // Each checkbox has its own default for when no value is stored: 8 of the 19
                // default to true (weather, today, festival, sports, annual events, outing, art,
                // food) and the other 11 to false.
                weather = GeneralSettings.getInstance().getBoolean("recommend_setting_category_weather", true);
                today = GeneralSettings.getInstance().getBoolean("recommend_setting_category_today", true);
                festival = GeneralSettings.getInstance().getBoolean("recommend_setting_category_fes_kantou", true);
                cooking = GeneralSettings.getInstance().getBoolean("recommend_setting_category_cooking", false);
                economy = GeneralSettings.getInstance().getBoolean("recommend_setting_category_economy", false);
                sports = GeneralSettings.getInstance().getBoolean("recommend_setting_category_sports", true);
                music = GeneralSettings.getInstance().getBoolean("recommend_setting_category_music", false);
                other = GeneralSettings.getInstance().getBoolean("recommend_setting_category_other", false);
                anniversary = GeneralSettings.getInstance().getBoolean("recommend_setting_category_anniversary", false);
                annualEvents = GeneralSettings.getInstance().getBoolean("recommend_setting_category_annual_events", true);
                outing = GeneralSettings.getInstance().getBoolean("recommend_setting_category_outing", true);
                art = GeneralSettings.getInstance().getBoolean("recommend_setting_category_art", true);
                food = GeneralSettings.getInstance().getBoolean("recommend_setting_category_food", true);
                hobby = GeneralSettings.getInstance().getBoolean("recommend_setting_category_hobby", false);
                fashion = GeneralSettings.getInstance().getBoolean("recommend_setting_category_fashion", false);
                furtureTelling = GeneralSettings.getInstance().getBoolean("recommend_setting_category_furture_telling", false);
                trafficInformation = GeneralSettings.getInstance().getBoolean("recommend_setting_category_traffic_information", false);
                game = GeneralSettings.getInstance().getBoolean("recommend_setting_category_game", false);
                anime = GeneralSettings.getInstance().getBoolean("recommend_setting_category_anime", false);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // A null here means the fragment was no longer referenced, so nothing is applied.
                RecommendSettingFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                // 画面へ反映
                fragment.applyState(displayMode, selectedCategory, selectedCount, weather, today, festival, cooking, economy, sports, music, other, anniversary, annualEvents, outing, art, food, hobby, fashion, furtureTelling,
                        trafficInformation, game, anime);
                // The baseline is recorded by applyState before the widgets are set, so both start
                // equal and a save with no edits writes nothing, provided each setter shows the
                // value it is given.
                fragment.setDisplayMode(displayMode);
                fragment.setSelectedCategory(selectedCategory);
                fragment.setSelectedCount(selectedCount);
                fragment.setWeatherChecked(weather);
                fragment.setTodayChecked(today);
                fragment.setFestivalChecked(festival);
                fragment.setCookingChecked(cooking);
                fragment.setEconomyChecked(economy);
                fragment.setSportsChecked(sports);
                fragment.setMusicChecked(music);
                fragment.setOtherChecked(other);
                fragment.setAnniversaryChecked(anniversary);
                fragment.setAnnualEventsChecked(annualEvents);
                fragment.setOutingChecked(outing);
                fragment.setArtChecked(art);
                fragment.setFoodChecked(food);
                fragment.setHobbyChecked(hobby);
                fragment.setFashionChecked(fashion);
                fragment.setFurtureTellingChecked(furtureTelling);
                fragment.setTrafficInformationChecked(trafficInformation);
                fragment.setGameChecked(game);
                fragment.setAnimeChecked(anime);
            }
        }.execute();
    }

    /**
     * 各項目の保存済状態を予め保持する.<br />
     * <pre>
     *   変更無い項目はsaveSettingsで保存しない
     * </pre>
     *
     * @param displayMode 情報表示
     * @param selectedCategory おすすめの情報
     * @param selectedCount イベント数
     * @param weather 天気情報の初期表示
     * @param today 今日のおすすめイベントの初期表示
     * @param festival お祭りの初期表示
     * @param cooking 料理の初期表示
     * @param economy 経済の初期表示
     * @param sports スポーツの初期表示
     */
    private void applyState (DisplayMode displayMode,
            RecommendCategory selectedCategory, Integer selectedCount,
            Boolean weather, Boolean today, Boolean festival,
            Boolean cooking, Boolean economy, Boolean sports,
            Boolean music, Boolean other, Boolean anniversary,
            Boolean annualEvents, Boolean outing, Boolean art,
            Boolean food, Boolean hobby, Boolean fashion,
            Boolean furtureTelling, Boolean trafficInformation,
            Boolean game, Boolean anime) {
        // Copies the loaded values into the baseline fields only; the widgets are set separately
        // by the setters, and onSaveInstanceState later persists these same fields.
        this.displayMode = displayMode;
        this.selectedCategory = selectedCategory;
        this.selectedCount = selectedCount;
        this.weatherSaved = weather;
        this.todaySaved = today;
        this.festivalSaved = festival;
        this.cookingSaved = cooking;
        this.economySaved = economy;
        this.sportsSaved = sports;
        this.musicSaved = music;
        this.otherSaved = other;
        this.anniversarySaved = anniversary;
        this.annualEventsSaved = annualEvents;
        this.outingSaved = outing;
        this.artSaved = art;
        this.foodSaved = food;
        this.hobbySaved = hobby;
        this.fashionSaved = fashion;
        this.furtureTellingSaved = furtureTelling;
        this.trafficInformationSaved = trafficInformation;
        this.gameSaved = game;
        this.animeSaved = anime;
    }

    /**
     * 「おすすめ情報の表示」状態の取得
     *
     * @return DisplayMode
     */
    private DisplayMode getDisplayMode() {
        // Returns null when the spinner is missing, has a different adapter class, is GONE, or has
        // a non-DisplayMode selection; saveSettings treats that null as a request to remove the
        // stored key.
        final JOptionButton spinner = displayModeSpinner;
        if (!((spinner == null ? null : spinner.getAdapter())
                instanceof DisplayModeAdapter)) {
            return null;
        }
        // A spinner hidden with GONE reports null even if it holds a selection, so hiding it and
        // saving removes the setting.
        if (displayModeSpinner.getVisibility() == View.GONE) {
            return null;
        }
        // The adapter items are DisplayMode constants, so the selected item is the enum itself,
        // not its label.
        final Object selectedItem = spinner.getSelectedItem();
        return !(selectedItem instanceof DisplayMode) ?
                null : (DisplayMode) selectedItem;
    }

    /**
     * 「おすすめ情報」状態の取得
     *
     * @return RecommendCategory
     */
    private RecommendCategory getSelectedCategory() {
        // Same rules as getDisplayMode: wrong adapter, GONE visibility or a non-RecommendCategory
        // selection all give null.
        final JOptionButton spinner = selectedCategorySpinner;
        if (!((spinner == null ? null : spinner.getAdapter())
                instanceof CategoryAdapter)) {
            return null;
        }
        if (selectedCategorySpinner.getVisibility() == View.GONE) {
            return null;
        }
        final Object selectedItem = spinner.getSelectedItem();
        return !(selectedItem instanceof RecommendCategory) ?
                null : (RecommendCategory) selectedItem;
    }

    /**
     * 「イベント数」状態の取得
     *
     * @return Integer
     */
    private Integer getSelectedCount() {
        // Same rules again; the item is one of the Integer entries of CountAdapter (3, 5 or 10),
        // or null.
        final JOptionButton spinner = selectedCountSpinner;
        if (!((spinner == null ? null : spinner.getAdapter())
                instanceof CountAdapter)) {
            return null;
        }
        if (selectedCountSpinner.getVisibility() == View.GONE) {
            return null;
        }
        final Object selectedItem = spinner.getSelectedItem();
        return !(selectedItem instanceof Integer) ?
                null : (Integer) selectedItem;
    }

    /**
     * チェックボックスのチェック状態を取得する
     *
     * @param v 項目
     * @return
     *   true : チェック状態
     *   false: 非チェック状態
     *   null :  不明
     */
    private Boolean getCheckedValue (final JCheckBox v) {
        // The null case covers a field read before onCreateView has run; isChecked is autoboxed
        // into the Boolean result.
        return v == null ? null : v.isChecked();
    }

    /**
     * 天気のチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getWeatherChecked () {
        // Each per-category getter below delegates to getCheckedValue with its own field, so they
        // share its null-for-missing rule.
        return getCheckedValue(weatherCheckBox);
    }

    /**
     * 今日のおすすめイベントのチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getTodayChecked () {
        return getCheckedValue(todayCheckBox);
    }

    /**
     * お祭りのチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getFestivalChecked () {
        return getCheckedValue(festivalCheckBox);
    }

    /**
     * 料理のチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getCookingChecked () {
        return getCheckedValue(cookingCheckBox);
    }

    /**
     * 経済のチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getEconomyChecked () {
        return getCheckedValue(economyCheckBox);
    }

    /**
     * スポーツのチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getSportsChecked () {
        return getCheckedValue(sportsCheckBox);
    }

    /**
     * 音楽のチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getMusicChecked () {
        return getCheckedValue(musicCheckBox);
    }

    /**
     * その他のチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getOtherChecked () {
        return getCheckedValue(otherCheckBox);
    }

    /**
     * 記念日のチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getAnniversaryChecked () {
        return getCheckedValue(anniversaryCheckBox);
    }

    /**
     * 年中行事のチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getAnnualEventsChecked () {
        return getCheckedValue(annualEventsCheckBox);
    }


    /**
     * おでかけのチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getOutingChecked () {
        return getCheckedValue(outingCheckBox);
    }

    /**
     * アートのチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getArtChecked () {
        return getCheckedValue(artCheckBox);
    }

    /**
     * グルメのチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getFoodChecked () {
        return getCheckedValue(foodCheckBox);
    }

    /**
     * 趣味のチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getHobbyChecked () {
        return getCheckedValue(hobbyCheckBox);
    }

    /**
     * ファッションのチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getFashionChecked () {
        return getCheckedValue(fashionCheckBox);
    }

    /**
     * 占いのチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getFurtureTellingChecked () {
        return getCheckedValue(furtureTellingCheckBox);
    }

    /**
     * 運行情報のチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getTrafficInformationChecked () {
        return getCheckedValue(trafficInformationCheckBox);
    }

    /**
     * ゲームのチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getGameChecked () {
        return getCheckedValue(gameCheckBox);
    }

    /**
     * アニメチェック状態を取得する
     *
     * @return Boolean
     */
    private Boolean getAnimeChecked () {
        return getCheckedValue(animeCheckBox);
    }

    /**
     * 「おすすめ情報の表示」状態を指定する
     *
     * @param v SettingTypes.DisplayMode
     */
    private void setDisplayMode(final DisplayMode v) {
        // Does nothing unless the spinner carries a DisplayModeAdapter; this guard also covers a
        // call made before onCreateView.
        final JOptionButton spinner = displayModeSpinner;
        if (!((spinner == null ? null : spinner.getAdapter())
                instanceof DisplayModeAdapter)) {
            return;
        }
        final DisplayModeAdapter adapter = (DisplayModeAdapter) spinner.getAdapter();
        final int pos = v == null ? -1 : adapter.getPosition(v);
        // A null value gives -1, and any negative position falls back to 0, which is TODAY in
        // DisplayModeAdapter's order.
        spinner.setSelection(pos < 0 ? 0 : pos);
    }

    /**
     * 「おすすめ情報」状態を指定する
     *
     * @param v RecommendCategory
     */
    private void setSelectedCategory (RecommendCategory v) {
        final JOptionButton spinner = selectedCategorySpinner;
        if (!((spinner == null ? null : spinner.getAdapter())
                instanceof CategoryAdapter)) {
            return;
        }
        final CategoryAdapter adapter = (CategoryAdapter) spinner.getAdapter();
        final int pos = v == null ? -1 : adapter.getPosition(v);
        // Same fallback: a null category selects position 0, the first constant in
        // RecommendCategory.values().
        spinner.setSelection(pos < 0 ? 0 : pos);
    }

    /**
     * イベント数を指定する
     *
     * @param v Integer
     */
    private void setSelectedCount (Integer v) {
        final JOptionButton spinner = selectedCountSpinner;
        if (!((spinner == null ? null : spinner.getAdapter())
                instanceof CountAdapter)) {
            return;
        }
        final CountAdapter adapter = (CountAdapter) spinner.getAdapter();
        final int pos = v == null ? -1 : adapter.getPosition(v);
        // A null or negative position selects position 0, which is 3 in CountAdapter; for example,
        // a stored 10 selects position 2.
        spinner.setSelection(pos < 0 ? 0 : pos);
    }

    /**
     * チェックボックスのチェック状態を設定する
     *
     * @param v 項目
     * @param checked
     *   true: チェックする
     *   false：チェックしない
     *   null : チェックしない
     */
    private void setCheckedValue (final JCheckBox v, final Boolean checked) {
        if (v != null) {
            // A null checked value is shown as unchecked, so a missing value and false look the
            // same in the widget.
            v.setChecked(checked != null && checked);
        }
    }

    /**
     * 天気のチェック状態を設定する
     *
     * @param v
     */
    private void setWeatherChecked (final Boolean v) {
        // Each per-category setter below delegates to setCheckedValue with its own field, so a
        // null argument leaves that box unchecked.
        setCheckedValue(weatherCheckBox, v);
    }

    /**
     * 今日のおすすめイベントのチェック状態を設定する
     *
     * @param v
     */
    private void setTodayChecked (final Boolean v) {
        setCheckedValue(todayCheckBox, v);
    }

    /**
     * お祭りのチェック状態を設定する
     *
     * @param v
     */
    private void setFestivalChecked (final Boolean v) {
        setCheckedValue(festivalCheckBox, v);
    }

    /**
     * 料理のチェック状態を設定する
     *
     * @param v
     */
    private void setCookingChecked (final Boolean v) {
        setCheckedValue(cookingCheckBox, v);
    }

    /**
     * 経済のチェック状態を設定する
     *
     * @param v
     */
    private void setEconomyChecked (final Boolean v) {
        setCheckedValue(economyCheckBox, v);
    }

    /**
     * スポーツのチェック状態を設定する
     *
     * @param v
     */
    private void setSportsChecked (final Boolean v) {
        setCheckedValue(sportsCheckBox, v);
    }

    /**
     * 音楽のチェック状態を設定する
     *
     * @param v
     */
    private void setMusicChecked (final Boolean v) {
        setCheckedValue(musicCheckBox, v);
    }

    /**
     * その他のチェック状態を設定する
     *
     * @param v
     */
    private void setOtherChecked (final Boolean v) {
        setCheckedValue(otherCheckBox, v);
    }

    /**
     * 記念日のチェック状態を設定する
     *
     * @param v
     */
    private void setAnniversaryChecked (final Boolean v) {
        setCheckedValue(anniversaryCheckBox, v);
    }

    /**
     * 年中行事のチェック状態を設定する
     *
     * @param v
     */
    private void setAnnualEventsChecked (final Boolean v) {
        setCheckedValue(annualEventsCheckBox, v);
    }

    /**
     * おでかけのチェック状態を設定する
     *
     * @param v
     */
    private void setOutingChecked (final Boolean v) {
        setCheckedValue(outingCheckBox, v);
    }

    /**
     * アートのチェック状態を設定する
     *
     * @param v
     */
    private void setArtChecked (final Boolean v) {
        setCheckedValue(artCheckBox, v);
    }

    /**
     * グルメのチェック状態を設定する
     *
     * @param v
     */
    private void setFoodChecked (final Boolean v) {
        setCheckedValue(foodCheckBox, v);
    }

    /**
     * 趣味のチェック状態を設定する
     *
     * @param v
     */
    private void setHobbyChecked (final Boolean v) {
        setCheckedValue(hobbyCheckBox, v);
    }

    /**
     * ファッションのチェック状態を設定する
     *
     * @param v
     */
    private void setFashionChecked (final Boolean v) {
        setCheckedValue(fashionCheckBox, v);
    }

    /**
     * 占いのチェック状態を設定する
     *
     * @param v
     */
    private void setFurtureTellingChecked (final Boolean v) {
        setCheckedValue(furtureTellingCheckBox, v);
    }

    /**
     * 運行情報のチェック状態を設定する
     *
     * @param v
     */
    private void setTrafficInformationChecked (final Boolean v) {
        setCheckedValue(trafficInformationCheckBox, v);
    }

    /**
     * ゲームのチェック状態を設定する
     *
     * @param v
     */
    private void setGameChecked (final Boolean v) {
        setCheckedValue(gameCheckBox, v);
    }

    /**
     * アニメのチェック状態を設定する
     *
     * @param v
     */
    private void setAnimeChecked (final Boolean v) {
        setCheckedValue(animeCheckBox, v);
    }

    /**
     * おすすめの表示のON/OFF状態を記録する
     *
     * @param operation 操作先
     * @param checked
     *   true: 表示
     *   false: 非表示
     *   null: 記録しない
     */
    private void trackStatus(String operation, Boolean checked) {
        // Either argument being null means there is nothing to record, so no event is sent.
        if (operation == null || checked == null) {
            return;
        }
        // The Boolean is converted through AnalyticsEnums.BooleanValue so the status is sent as
        // that enum's string value rather than Java's true/false text.
        FlurryManager.getInstance().sendLogEventWithPairs("recommend_setting"
            , new String[] { "operation", operation }
            , new String[] { "status", AnalyticsEnums.BooleanValue.valueOfSelf(checked).value() });
    }

    /**
     * おすすめの表示操作を記録する
     *
     * @param operation 操作先
     * @param status 選択値
     */
    private void trackOperation(String operation, String status) {
        // Same guard as trackStatus: an unknown operation or missing selection sends nothing.
        if (operation == null || status == null) {
            return;
        }
        // Uses the same event name and pair keys as trackStatus, so checkbox and option-button
        // events differ only in their values.
        FlurryManager.getInstance().sendLogEventWithPairs("recommend_setting"
            , new String[] { "operation", operation }
            , new String[] { "status", status.toString() });
    }

    /**
     * 「おすすめの情報表示」値アダプタ
     *
     */
    private class DisplayModeAdapter extends SpinnerArrayAdapter<DisplayMode> {

        /**
         * DisplayModeAdapterを構築する
         *
         * @param context
         */
        public DisplayModeAdapter(Context context) {
            // The array order fixes the positions: TODAY 0, SELECTED 1, ALL 2, HIDE 3. The
            // setters' fallback to position 0 relies on TODAY being first.
            super(context, new DisplayMode[] {
                DisplayMode.TODAY,
                DisplayMode.SELECTED,
                DisplayMode.ALL,
                DisplayMode.HIDE
            });
        }

        @Override
        public String formatItem(int position, DisplayMode value) {
            // Maps each constant to its label resource; the switch covers all four entries passed
            // to the constructor.
            switch (value) {
            case TODAY:
                return getContext().getString(R.string.todays_recommended);
            case SELECTED:
                return getContext().getString(R.string.selected_recommended);
            case ALL:
                return getContext().getString(R.string.all_recommended);
            case HIDE:
                return getContext().getString(R.string.settings__display_hide);
            }
            // Reached only for a value outside the four cases, and shows an empty label.
            return "";
        }

    }

    /**
     * 「おすすめの情報」値アダプタ
     *
     */
    private class CategoryAdapter extends SpinnerArrayAdapter<RecommendCategory> {

        /**
         * CategoryAdapterを構築する
         *
         * @param context
         */
        public CategoryAdapter(Context context) {
            // Uses every RecommendCategory constant in declaration order, so position 0, the
            // setter fallback, is the first declared constant.
            super(context, RecommendCategory.values());
        }

        @Override
        public String formatItem(int position, RecommendCategory value) {
            // Constants without a case here fall through to the empty string below and appear with
            // a blank label.
            switch (value) {
            case WEATHER:
                return getContext().getString(R.string.weather_info);
            case TODAY:
                return getContext().getString(R.string.recommend_today);
            case ANNUAL_EVENTS:
                return getContext().getString(R.string.recommend_annual_events);
            case FES_KANTOU:
                return getContext().getString(R.string.recommend_fes_kantou);
            case COOKING:
                return getContext().getString(R.string.recommend_cooking);
            case OUTING:
                return getContext().getString(R.string.recommend_outing);
            case ART:
                return getContext().getString(R.string.recommend_art);
            case SPORTS:
                return getContext().getString(R.string.recommend_sports);
            case MUSIC:
                return getContext().getString(R.string.recommend_music);
            case ECONOMY:
                return getContext().getString(R.string.recommend_economy);
            case FOOD:
                return getContext().getString(R.string.recommend_food);
            case HOBBY:
                return getContext().getString(R.string.recommend_hobby);
            case FASHION:
                return getContext().getString(R.string.recommend_fashion);
            case FURTURE_TELLING:
                return getContext().getString(R.string.recommend_furture_telling);
            case TRAFFIC_INFORMATION:
                return getContext().getString(R.string.recommend_traffic_information);
            case GAME:
                return getContext().getString(R.string.recommend_game);
            case ANIME:
                return getContext().getString(R.string.recommend_anime);
            }
            return "";
        }

    }

    /**
     * 「イベント数」値アダプタ
     *
     */
    private class CountAdapter extends SpinnerArrayAdapter<Integer> {

        /**
         * CountAdapterを構築する
         *
         * @param context
         */
        public CountAdapter(Context context) {
            // The only counts offered are 3, 5 and 10; the setter maps any other stored count to
            // position 0, which is 3.
            super(context, new Integer[] {3,5,10});
        }

        @Override
        public String formatItem(int position, Integer value) {
            // Compares with equalsNullable so a null value is handled; 10 and 5 have their own
            // labels, and any other value, including 3 and null, gets the 3 label.
            if (ValueUtils.equalsNullable(value, 10)) {
                return getContext().getString(R.string.settings__event_count_10);
            } else if (ValueUtils.equalsNullable(value, 5)) {
                return getContext().getString(R.string.settings__event_count_5);
            }
            return getContext().getString(R.string.settings__event_count_3);
        }

    }
}
