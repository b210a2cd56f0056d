/*
 * Lets the user build an event mark from a shape, text, text color and background-fill flag, or
 * pick one from recent history, and reports the result to a listener. Each editor control goes
 * through a setter that reads the current mark from getMark, creates an EventMark when there is
 * none, changes one field, passes it to setMark and refreshes markPreview, so the preview follows
 * every edit. onCreateView wires listeners and presets before updateViewsFromMark and
 * loadMarkHistory run, because those drive the wired views. Confirming notifies the target
 * fragment, or failing that the activity, then records the mark in history on a background task
 * and dismisses.
 */
package com.quatefen.open.dialog;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quatefen.open.calendarset.HistoryStore;
import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.types.MarkerShape;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JIconMarkButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * マーク編集ダイアログ
 *
 */
public class MarkEditDialog extends EventDialogFragment implements View.OnClickListener, ColorSelectDialog.OnColorSelectListener {
    private static final String TAG = "n";

    /**
     * マーク選択リスナ
     */
    public static interface OnMarkEditListener {
        /**
         * onMarkSelected receives the chosen mark, from either the editor or a history entry;
         * onMarkDeleted receives only the request code.
         */
        void onMarkSelected(int requestCode, EventMark mark);
        void onMarkDeleted(int requestCode);
    }

    /**
     * インスタンスを生成する
     * @param target このダイアログを起動する親フラグメント（親アクティビティよりも優先して親として扱う）
     * @param requestCode リクエストコード
     * @param source アイコン (nullable)
     * @param mark マーク (nullable)
     * @return ダイアログ
     */
    public static MarkEditDialog newInstance(Fragment target, int requestCode, EventIcon source, EventMark mark) {
        // A null icon or mark leaves its key out of the bundle instead of storing null. The
        // request code travels in the bundle, while the target fragment itself is registered with
        // code 0.
        Bundle arguments = new Bundle();
        arguments.putInt("title", R.string.marks__edit);
        arguments.putInt("request_code", requestCode);
        if (source != null) {
            arguments.putParcelable("arg_icon", source);
        }
        if (mark != null) {
            arguments.putParcelable("arg_mark", mark);
        }

        MarkEditDialog dialog = new MarkEditDialog();
        dialog.setTargetFragment(target, 0);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * マークの円
     */
    private JIconMarkButton circleMarkButton;

    /**
     * マークの角丸方形
     */
    private JIconMarkButton roundBoxMarkButton;

    /**
     * マークの方形
     */
    private JIconMarkButton boxMarkButton;

    /**
     * マークの上向き三角
     */
    private JIconMarkButton triangleMarkButton;

    /**
     * マークの下向き三角
     */
    private JIconMarkButton downTriangleMarkButton;

    /**
     * マークなし
     */
    private JIconMarkButton noneMarkButton;

    /**
     * マークの各種ボタン
     */
    private JIconMarkButton[] markButtons;

    /**
     * テキスト色
     */
    private JButton textColorButton;

    /**
     * 背景塗りつぶしチェック
     */
    private JCheckBox fillBackgroundCheckBox;

    /**
     * マークテキスト編集
     */
    private JEditText markTextEdit;

    /**
     * マークプレビュー
     */
    private JIconMarkButton markPreview;

    /**
     * アイコン選択ボタン
     */
    private JButton iconButton;

    /**
     * 設定ボタン
     */
    private JButton settingButton;

    /**
     * 削除
     */
    private JButton deleteButton;

    /**
     * キャンセル
     */
    private JButton cancelButton;

    /**
     * 履歴テキスト
     */
    private JTextView recentText;

    /**
     * 履歴リスト
     */
    private LinearLayout historyLayout;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ダイアログ全体のレイアウト
        final View rootView = inflater.inflate(R.layout.fragment_mark_edit, container, false);

        getArguments();

        // ダイアログコンポーネント
        circleMarkButton = (JIconMarkButton) rootView.findViewById(R.id.mark_circle);
        roundBoxMarkButton = (JIconMarkButton) rootView.findViewById(R.id.mark_round_box);
        boxMarkButton = (JIconMarkButton) rootView.findViewById(R.id.mark_box);
        triangleMarkButton = (JIconMarkButton) rootView.findViewById(R.id.mark_triangle);
        downTriangleMarkButton = (JIconMarkButton) rootView.findViewById(R.id.mark_downtriangle);
        noneMarkButton = (JIconMarkButton) rootView.findViewById(R.id.mark_none);
        textColorButton = (JButton) rootView.findViewById(R.id.text_color);
        fillBackgroundCheckBox = (JCheckBox) rootView.findViewById(R.id.fill_background);
        markTextEdit = (JEditText) rootView.findViewById(R.id.mark_text);
        markPreview = (JIconMarkButton) rootView.findViewById(R.id.mark_preview);
        iconButton = (JButton) rootView.findViewById(com.salesforce.androidsdk.R.id.icon);
        settingButton = (JButton) rootView.findViewById(R.id.setting);
        deleteButton = (JButton) rootView.findViewById(R.id.delete);
        cancelButton = (JButton) rootView.findViewById(R.id.cancel);
        historyLayout = (LinearLayout) rootView.findViewById(R.id.history);
        recentText = (JTextView) rootView.findViewById(R.id.txt_recent);
        // setMarkShape uses this array only to clear every shape button's selection before
        // selecting one.
        markButtons = new JIconMarkButton[]{
                circleMarkButton
                , roundBoxMarkButton
                , boxMarkButton
                , triangleMarkButton
                , downTriangleMarkButton
                , noneMarkButton
        };

        // イベントリスナ
        circleMarkButton.setOnClickListener(this);
        roundBoxMarkButton.setOnClickListener(this);
        boxMarkButton.setOnClickListener(this);
        triangleMarkButton.setOnClickListener(this);
        downTriangleMarkButton.setOnClickListener(this);
        noneMarkButton.setOnClickListener(this);
        textColorButton.setOnClickListener(this);
        fillBackgroundCheckBox.setOnClickListener(this);
        markPreview.setOnClickListener(this);
        iconButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // マークのプリセットを登録
        setupMarkPresets();

        // Registered before updateViewsFromMark, so the setText there also fires this watcher; the
        // comparison below makes that a no-op when the text already matches the mark's name.
        markTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                EventMark mark = getMark();
                String before = mark == null ? null : mark.name;
                String after = s == null ? null : s.toString();
                // Null and empty are both treated as "", so a null name and an empty field count
                // as unchanged and setMarkText is skipped; only a real difference rewrites
                // mark.name.
                if (!(TextUtils.isEmpty(before) ? "" : before).equals(TextUtils.isEmpty(after) ? "" : after)) {
                    // 変更
                    setMarkText(s == null ? null : s.toString());
                }
            }
        });

        // 表示初期化
        historyLayout.setVisibility(View.GONE);
        recentText.setVisibility(View.GONE);
        // Must follow listener and preset setup: it calls the same setters a click would,
        // selecting the right shape button and syncing the checkbox, color button and preview.
        updateViewsFromMark();
        // History loads asynchronously; the two views hidden above become visible only if it
        // returns at least one mark.
        loadMarkHistory();

        // アイコン表示制御
        if (getTargetFragment() instanceof FlagSource) {
            iconButton.setVisibility((((FlagSource) getTargetFragment()).isEnabled() ? View.VISIBLE : View.INVISIBLE));
        } else if (getActivity() instanceof FlagSource) {
            iconButton.setVisibility((((FlagSource) getActivity()).isEnabled() ? View.VISIBLE : View.INVISIBLE));
        }

        return rootView;
    }

    /**
     * マークを編集
     * @param v
     */
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so nothing happens.
        switch (v == null ? -1 : v.getId()) {
            case R.id.mark_circle:
                // マーク選択
                setMarkShape(MarkerShape.CIRCLE);
                break;
            case R.id.mark_round_box:
                // マーク選択
                setMarkShape(MarkerShape.ROUND_BOX);
                break;
            case R.id.mark_box:
                // マーク選択
                setMarkShape(MarkerShape.BOX);
                break;
            case R.id.mark_triangle:
                // マーク選択
                setMarkShape(MarkerShape.TRIANGLE);
                break;
            case R.id.mark_downtriangle:
                // マーク選択
                setMarkShape(MarkerShape.DOWN_TRIANGLE);
                break;
            case R.id.mark_none:
                // マーク選択
                setMarkShape(MarkerShape.NONE);
                break;
            case R.id.text_color:
                // テキスト色
                EventMark mark = getMark();
                // The current color name is passed so the picker can start from it; the answer
                // comes back through onColorSelected with R.id.text_color as the dialog id.
                String code = mark == null || mark.colorCode == null ? null : mark.colorCode.code;
                final ColorSelectDialog dialog = ColorSelectDialog.newInstance(this, R.id.text_color, code);
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            case R.id.fill_background:
                // 背景塗りつぶし
                setFillBackground(fillBackgroundCheckBox.isChecked());
                break;
            case com.salesforce.androidsdk.R.id.icon:
                // 外部アイコン
                final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(getTargetFragment());
                final int requestCode = getRequestCode();
                final EventIcon icon = getIcon();
                final EventMark mark1 = getMark();
                // Posting defers the switch between dialogs until the current click handling has
                // finished.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        onDismiss(getDialog());
                        Fragment fragment = fragmentRef.get();
                        if (fragment == null) {
                            return;
                        }
                        // The icon picker is aimed at the same target fragment and request code,
                        // carrying the current icon and edited mark, so its result reaches the
                        // original caller.
                        IconSelectFragment dialog = IconSelectFragment.newInstance(fragment, requestCode, icon, mark1);
                        ActivityUtils.showDialog(fragment.getActivity(), dialog);
                    }
                });
                break;
            case R.id.setting:
                // 設定
                EventMark mark2 = getMark();
                FragmentActivity activity2 = getActivity();
                Fragment fragment2 = getTargetFragment();
                // Listener lookup prefers the target fragment, then the activity; with neither,
                // the click throws IllegalStateException before anything is saved or dismissed.
                if (fragment2 instanceof OnMarkEditListener) {
                    ((OnMarkEditListener) fragment2).onMarkSelected(getRequestCode(), mark2);
                } else if (activity2 instanceof OnMarkEditListener) {
                    ((OnMarkEditListener) activity2).onMarkSelected(getRequestCode(), mark2);
                } else {
                    throw new IllegalStateException("OnMarkEditListener is not implemented in fragment or activity.");
                }
                // The mark is written to history only after the listener has accepted it, then the
                // dialog closes.
                saveMark(mark2);
                onDismiss(getDialog());
                break;
            case R.id.delete:
                // 削除
                FragmentActivity activity1 = getActivity();
                Fragment fragment1 = getTargetFragment();
                // Same lookup order as confirming; deletion passes no mark and writes no history.
                if (fragment1 instanceof OnMarkEditListener) {
                    ((OnMarkEditListener) fragment1).onMarkDeleted(getRequestCode());
                } else if (activity1 instanceof OnMarkEditListener) {
                    ((OnMarkEditListener) activity1).onMarkDeleted(getRequestCode());
                } else {
                    throw new IllegalStateException("OnMarkEditListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            case R.id.cancel:
                // キャンセル
                onDismiss(getDialog());
                break;
        }
    }

    /**
     * マークを履歴に保存
     */
    private void saveMark(EventMark mark) {
        // The activity reference is weak. If the activity is gone by the time the background thread
        // runs, nothing is saved.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final EventMark markRef = mark;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                EventMark mark = markRef;
                // Runs off the main thread and stores name, shape, color code and ARGB values as
                // the history entry that loadMarkHistory later lists.
                HistoryStore.saveMarkHistory(activity, mark.name, mark.type, mark.colorCode, mark.colorArgb);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };
        task.execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onColorSelected(int dialogId, String colorName) {
        // Answers from other color dialogs are ignored, so only the text color picker opened in
        // onClick changes the mark.
        if (dialogId == R.id.text_color) {
            setTextColor(colorName);
        }
    }

    private void updateViewsFromMark() {
        EventMark mark = getMark();

        // The field is set first, with a null name shown as empty; the watcher then sees no
        // change.
        markTextEdit.setText(mark == null || TextUtils.isEmpty(mark.name) ? "" : mark.name);

        setMarkShape(mark == null ? MarkerShape.NONE : mark.type);
        setMarkText(mark == null ? "" : mark.name);
        // Without a mark or color code the defaults are NONE shape, empty text, the title_color
        // theme color and a null fill flag, which shows as unchecked.
        setTextColor((mark == null || mark.colorCode == null) ? "title_color" : mark.colorCode.code);
        setFillBackground((mark == null || mark.colorCode == null) ? null : mark.colorCode.enabled);

        if (mark != null) {
            EventMark.ColorArgb colorArgb = mark.colorArgb;
        }
    }

    /**
     * マーク形状選択
     */
    private void setMarkShape(MarkerShape type) {
        EventMark mark = getMark();
        if (mark == null) {
            mark = new EventMark();
        }

        if (markButtons != null) {
            // Clears every shape button so exactly one is selected after the switch below.
            for (JIconMarkButton button : markButtons) {
                button.setSelected(false);
            }
        }
        // マーク選択
        switch (type == null ? MarkerShape.NONE : type) {
            case CIRCLE:
                circleMarkButton.setSelected(true);
                break;
            case ROUND_BOX:
                roundBoxMarkButton.setSelected(true);
                break;
            case BOX:
                boxMarkButton.setSelected(true);
                break;
            case TRIANGLE:
                triangleMarkButton.setSelected(true);
                break;
            case DOWN_TRIANGLE:
                downTriangleMarkButton.setSelected(true);
                break;
            case NONE:
                noneMarkButton.setSelected(true);
                break;
        }
        mark.type = type;

        setMark(mark);
        // Each setter ends with setMark then markPreview.setMark, keeping the stored mark and the
        // preview in step.
        markPreview.setMark(mark);
    }

    /**
     * マーク文字列設定
     */
    private void setMarkText(String text) {
        EventMark mark = getMark();
        if (mark == null) {
            mark = new EventMark();
        }
        mark.name = text;

        setMark(mark);
        markPreview.setMark(mark);
    }

    /**
     * テキスト色選択
     * @param colorCode 色コード
     */
    private void setTextColor(String colorCode) {
        EventMark mark = getMark();
        if (mark == null) {
            mark = new EventMark();
        }
        if (mark.colorCode == null) {
            mark.colorCode = new EventMark.ColorCode();
        }

        // 色調整
        CalendarColorSet calendarColorSet = ThemeManager.getInstance().getColorSet();
        // A name the theme does not know gives null and the button text falls back to title_color;
        // the name itself is still stored unchanged in colorCode.code.
        Integer themeColor = calendarColorSet.getColorByName(colorCode);
        textColorButton.setTextColor(themeColor == null ? calendarColorSet.title_color : themeColor);

        // 設定
        mark.colorCode.code = colorCode;
        setMark(mark);
        markPreview.setMark(mark);
    }

    /**
     * 背景塗りつぶし設定
     * @param enabled 背景塗りつぶし状態
     */
    private void setFillBackground(Boolean enabled) {
        EventMark mark = getMark();
        if (mark == null) {
            mark = new EventMark();
        }
        if (mark.colorCode == null) {
            mark.colorCode = new EventMark.ColorCode();
        }
        // A null flag shows as unchecked but is stored as null, not false, in colorCode.enabled.
        fillBackgroundCheckBox.setChecked(enabled == null ? false : enabled);
        mark.colorCode.enabled = enabled;
        setMark(mark);
        markPreview.setMark(mark);
    }

    /**
     * プリセット登録
     */
    private void setupMarkPresets() {
        // The circle preset is the template: the other five come from copy() of it with only their
        // type changed, so all share the title_color code.
        EventMark circleMark = new EventMark();
        circleMark.type = MarkerShape.CIRCLE;
        circleMark.colorCode = new EventMark.ColorCode();
        circleMark.colorCode.code = "title_color";

        EventMark roundboxMark = circleMark.copy();
        roundboxMark.type = MarkerShape.ROUND_BOX;

        EventMark boxMark = circleMark.copy();
        boxMark.type = MarkerShape.BOX;

        EventMark triangleMark = circleMark.copy();
        triangleMark.type = MarkerShape.TRIANGLE;

        EventMark downtriangleMark = circleMark.copy();
        downtriangleMark.type = MarkerShape.DOWN_TRIANGLE;

        EventMark noneMark = circleMark.copy();
        noneMark.type = MarkerShape.NONE;

        circleMarkButton.setMark(circleMark);
        roundBoxMarkButton.setMark(roundboxMark);
        boxMarkButton.setMark(boxMark);
        triangleMarkButton.setMark(triangleMark);
        downTriangleMarkButton.setMark(downtriangleMark);
        noneMarkButton.setMark(noneMark);
    }

    /**
     * マーク履歴の取得
     */
    private void loadMarkHistory() {
        // A weak reference, so if the activity is gone the background step returns null and
        // nothing is shown.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());

        // マーククリック
        final View.OnClickListener markListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(v instanceof JIconMarkButton)) {
                    return;
                }
                EventMark mark = ((JIconMarkButton) v).getMark();

                FragmentActivity activity2 = getActivity();
                Fragment fragment2 = getTargetFragment();
                if (fragment2 instanceof OnMarkEditListener) {
                    ((OnMarkEditListener) fragment2).onMarkSelected(getRequestCode(), mark);
                } else if (activity2 instanceof OnMarkEditListener) {
                    ((OnMarkEditListener) activity2).onMarkSelected(getRequestCode(), mark);
                } else {
                    throw new IllegalStateException("OnMarkEditListener is not implemented in fragment or activity.");
                }
                saveMark(mark);
                onDismiss(getDialog());
            }
        };

        AsyncTask<Void, Void, List<EventMark>> task = new AsyncTask<Void, Void, List<EventMark>>() {
            @Override
            protected List<EventMark> doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                List<InternalContract.MarkHistory> list = HistoryStore.listRecentMarkHistory(activity);
                List<EventMark> marks = new ArrayList<>();
                // Entries whose hex values fail to parse are logged in debug builds and left out;
                // the rest keep the store's order.
                for (InternalContract.MarkHistory history : list) {
                    // argb is reassigned before each parse so the log message names the exact
                    // string that failed.
                    String argb = history.colorArgbFrame;
                    try {
                        // Each color is parsed as base 16, e.g. "FF8000" gives 16744448; a null
                        // string stays null. Text above 7FFFFFFF, such as eight digits starting
                        // with FF, exceeds int range and throws, so that entry is dropped.
                        Integer a = (argb = history.colorArgbFrame) == null ? null : Integer.parseInt(history.colorArgbFrame, 16);
                        Integer r = (argb = history.colorArgbBackground) == null ? null : Integer.parseInt(history.colorArgbBackground, 16);
                        Integer g = (argb = history.colorArgbForeground) == null ? null : Integer.parseInt(history.colorArgbForeground, 16);
                        EventMark mark = new EventMark();
                        mark.name = history.text;
                        mark.type = MarkerShape.valueOfSelf(history.shape);
                        mark.colorCode = new EventMark.ColorCode(history.colorId, history.colorFill);
                        mark.colorArgb = new EventMark.ColorArgb(a, r, g);
                        marks.add(mark);
                    } catch (NumberFormatException nfe) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.e(TAG, "Cannot parse argb hex. value: " + argb, nfe);
                        }
                    }
                }
                return marks;
            }

            @Override
            protected void onPostExecute(List<EventMark> marks) {
                super.onPostExecute(marks);
                // A null result (activity gone) or an empty list leaves the history header and row
                // hidden.
                if (marks != null && marks.size() > 0) {
                    recentText.setVisibility(View.VISIBLE);
                    historyLayout.setVisibility(View.VISIBLE);
                    DimensionConverter converter = new DimensionConverter(activityRef.get());
                    for (EventMark mark: marks) {
                        JIconMarkButton markButton = new JIconMarkButton(getActivity());
                        markButton.setMark(mark);
                        markButton.setOnClickListener(markListener);
                        // Each history button is 52dp square, converted to pixels by
                        // DimensionConverter.
                        markButton.setWidth((int)converter.dpToPxScaled(52));
                        markButton.setHeight((int)converter.dpToPxScaled(52));
                        historyLayout.addView(markButton);
                    }
                }
            }
        };

        task.execute();
    }

}
