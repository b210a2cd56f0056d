/*
 * Dialog for entering a minute count up to 999 on a keypad, using three buttons as hundreds, tens
 * and ones digits. Keypad presses shift those digits left and append the new one; getValue reads
 * them back by concatenating, parsing and capping at 999. The request code and current value
 * survive recreation through onSaveInstanceState, and onCreateView prefers that saved state over
 * the creation arguments. OK, Clear and Cancel deal with the target fragment only, never the
 * activity.
 */
package com.quatefen.open.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

/**
 * 時間ピッカーダイアログ
 *
 */
public class MinuteEditDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * 時刻選択済みリスナ
     */
    public static interface OnTimeEditDialogListener {
        /**
         * onTimeSet receives the capped value; onTimeCleared is sent by Clear, or by OK when the
         * digits do not parse.
         */
        void onTimeSet(int requestCode, int minutes);
        void onTimeCleared(int requestCode);
    }

    /**
     * インスタンスを生成する
     * @param target このダイアログを起動する親フラグメント
     * @param requestCode リクエストコード
     * @param title タイトル
     * @param minutes 分
     * @return インタンス
     */
    public static MinuteEditDialog newInstance(Fragment target, int requestCode, String title, Integer minutes) {
        // Null minutes leaves arg_minutes out, which onCreateView shows as 0, 0, 0.
        Bundle arguments = new Bundle();
        arguments.putInt("request_code", requestCode);
        arguments.putString("title", title);
        if (minutes != null) {
            arguments.putInt("arg_minutes", minutes);
        }

        MinuteEditDialog dialog = new MinuteEditDialog();
        dialog.setTargetFragment(target, 0);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * 桁ボタン
     */
    private JButton[] digitButtons;

    /**
     * ボタンID
     */
    private final int[] digitIds = new int[]{
            R.id.key_zero
            , R.id.key_one
            , R.id.key_two
            , R.id.key_three
            , R.id.key_four
            , R.id.key_five
            , R.id.key_six
            , R.id.key_seven
            , R.id.key_eight
            , R.id.key_nine
    };

    /**
     * リクエストコード
     */
    private int requestCode = -1;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ダイアログ全体のレイアウト
        final View rootView = inflater.inflate(R.layout.fragment_minute_time_edit, container, false);

        // ダイアログコンポーネント
        digitButtons = new JButton[3];
        // Index order matters: index 0 is hundreds and 2 is ones; appendDigit writes the last one
        // and shiftDigits moves text toward index 0.
        digitButtons[0] = (JButton)rootView.findViewById(R.id.minute_hundred);
        digitButtons[1] = (JButton)rootView.findViewById(R.id.minute_ten);
        digitButtons[2] = (JButton)rootView.findViewById(R.id.minute_one);
        // Keypad keys and digit buttons share this listener; digit button presses fall into a case
        // that does nothing.
        for (int buttonId : digitIds) {
            rootView.findViewById(buttonId).setOnClickListener(this);
        }
        for (JButton button : digitButtons) {
            button.setOnClickListener(this);
        }
        rootView.findViewById(R.id.key_back).setOnClickListener(this);
        rootView.findViewById(R.id.key_now).setOnClickListener(this);
        rootView.findViewById(R.id.ok).setOnClickListener(this);
        rootView.findViewById(R.id.clear).setOnClickListener(this);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);

        // 初期値／リクエストコード
        Bundle arguments = getArguments();
        // Saved state wins over arguments; with neither, the display shows zeros and requestCode
        // stays -1.
        if (savedInstanceState != null) {
            requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
            setDisplayedValue(savedInstanceState.containsKey("arg_minutes") ? savedInstanceState.getInt("arg_minutes") : null);
        } else if (arguments != null) {
            requestCode = arguments.containsKey("request_code") ? arguments.getInt("request_code") : -1;
            setDisplayedValue(arguments.containsKey("arg_minutes") ? arguments.getInt("arg_minutes") : null);
        } else {
            setDisplayedValue((Integer)null);
        }

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 入力値／リクエストコード
        outState.putInt("request_code", requestCode);
        // If the digits do not parse, the key is omitted and the restored dialog shows zeros.
        Integer value = getValue();
        if (value != null) {
            outState.putInt("arg_minutes", value);
        }
    }

    /**
     * {@inheritDoc}
     *
     * OKで値設定、キャンセルで元のまま閉じる
     */
    @Override
    public void onClick(View v) {
        switch (v == null ? -1 : v.getId()) {
            case R.id.key_one:
            case R.id.key_two:
            case R.id.key_three:
            case R.id.key_four:
            case R.id.key_five:
            case R.id.key_six:
            case R.id.key_seven:
            case R.id.key_eight:
            case R.id.key_nine:
            case R.id.key_zero:
                // 数字ボタン
                appendDigit(indexOfDigitId(v.getId()));
                break;
            case R.id.minute_hundred:
            case R.id.minute_ten:
            case R.id.minute_one:
                // （未使用）
                break;
            case R.id.key_back:
                break;
            case R.id.key_now:
                // 0を設定
                setDisplayedValue(0);
                break;
            case R.id.ok:
                // 終了
                Fragment fragment = getTargetFragment();
                // Only the target fragment counts as a listener; otherwise this throws before
                // dismissing. A null value reports a clear instead of a set.
                if (fragment instanceof OnTimeEditDialogListener) {
                    Integer value = getValue();
                    if (value == null) {
                        ((OnTimeEditDialogListener) fragment).onTimeCleared(requestCode);
                    } else {
                        ((OnTimeEditDialogListener) fragment).onTimeSet(requestCode, value);
                    }
                } else {
                    throw new IllegalStateException("OnTimeEditDialogListener is not implemented in fragment.");
                }
                onDismiss(getDialog());
                break;
            case R.id.clear:
                // 初期化
                Fragment fragmentClear = getTargetFragment();
                // Clear notifies when it can but, unlike OK and Cancel, never throws, and it
                // dismisses in every case.
                if (fragmentClear instanceof OnTimeEditDialogListener) {
                    ((OnTimeEditDialogListener) fragmentClear).onTimeCleared(requestCode);
                }
                onDismiss(getDialog());
                break;
            case R.id.cancel:
                // キャンセル
                if (getTargetFragment() instanceof OnTimeEditDialogListener) {
                    onDismiss(getDialog());
                } else {
                    throw new IllegalStateException("OnTimeEditDialogListener is not implemented in fragment.");
                }
                break;
        }
    }

    /**
     * 数字をセット
     * @param number
     */
    @SuppressLint("SetTextI18n")
    private void appendDigit(int number) {
        if (digitButtons == null || digitButtons.length == 0) {
            return;
        }
        // E.g. digits 0, 1, 2 and key 5: the shift gives 1, 2, 2, then the last becomes 5, showing
        // 125.
        shiftDigits();
        digitButtons[digitButtons.length - 1].setText(Integer.toString(number));
    }

    /**
     * 数字を左にシフト
     */
    private void shiftDigits() {
        // Runs left to right so each digit copies its right neighbour before that neighbour
        // changes; the last digit is left for appendDigit.
        for (int i = 0, size = digitButtons.length - 1; i < size; i++) {
            digitButtons[i].setText(digitButtons[i + 1].getText());
        }
    }

    /**
     * 数字のインデックスを返却
     */
    private int indexOfDigitId(int digitId) {
        for (int i = 0; i < digitIds.length; i++) {
            if (digitIds[i] == digitId) {
                return i;
            }
        }
        // -1 only for ids outside digitIds; onClick passes only keypad ids.
        return -1;
    }

    /**
     * ピッカーに値をセット
     * @param minutes 分
     */
    private void setDisplayedValue(Integer minutes) {
        if (digitButtons == null) {
            return;
        }
        if (minutes == null) {
            minutes = 0;
        }
        // Splits into digits, e.g. 125 gives 1, 2, 5. Above 999 the hundreds button gets several
        // digits: 1234 shows 12, 3, 4, which getValue reads as 1234 and caps to 999.
        digitButtons[0].setText(String.valueOf(minutes / 100));
        digitButtons[1].setText(String.valueOf((minutes % 100) / 10));
        digitButtons[2].setText(String.valueOf(minutes % 10));
    }

    /**
     * 有効な入力値を取得
     */
    private Integer getValue() {
        Integer value = parseDigits(digitButtons);
        if (value == null) {
            return null;
        }
        value = Math.min(value, 999);
        return value;
    }

    /**
     * 数字をパース
     */
    private Integer parseDigits(JButton[] digits) {
        if (digits == null) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        // Returns null if any button is missing or the joined text is not an integer; leading
        // zeros parse, e.g. "045" gives 45.
        for (int i = 0, size = digits.length; i < size; i++) {
            if (digits[i] == null) {
                return null;
            }
            value.append(digits[i].getText().toString());
        }
        Integer number;
        try {
            number = Integer.parseInt(value.toString());
        } catch (NumberFormatException nfe) {
            return null;
        }
        return number;
    }

}
