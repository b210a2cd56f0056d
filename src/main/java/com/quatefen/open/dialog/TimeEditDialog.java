/*
 * A keypad dialog fragment that lets the user type a time as four digits (hour tens, hour ones,
 * minute tens, minute ones) in 12-, 24- or 36-hour mode. It hands the result to its target
 * fragment as minutes since 00:00. newInstance picks the mode and clamps the initial value into
 * the arguments bundle, and onCreateView wires every key to onClick and restores state. The text
 * of the four digit buttons is the only stored time: each key press writes a digit, reads the
 * value back through getValueMinutes, and redraws all four buttons with setDisplayedTime. OK and
 * Clear report through OnTimeEditListener, and OK, Clear and Cancel then close the dialog.
 */
package com.quatefen.open.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.types.AmPm;
import com.quatefen.sdk_common.types.HourFormat;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.text.DateFormatSymbols;

/**
 * 時間入力ダイアログ
 */
public class TimeEditDialog extends BaseDialogFragment implements View.OnClickListener {

    private JTextView timeLabel;
    private JButton ampmSwitch;
    private JButton[] hourButtons;
    private JButton[] minuteButtons;
    private JButton[] allButtons;
    /**
     * Stays -1 when neither the saved state nor the arguments hold a request code; it is passed
     * back unchanged to the listener callbacks.
     */
    private int requestCode = -1;
    /**
     * Selects the hour limits in validation, display and reading, and whether the AM/PM switch or
     * the time label is shown.
     */
    private HourFormat inputType = HourFormat.HOUR_24;
    /**
     * Index into allButtons of the digit that the next key press writes: 0 and 1 are the hour
     * digits, 2 and 3 the minute digits.
     */
    private int position = 0;
    /**
     * Only affects values in HOUR_12, where PM adds 720 minutes in getValueMinutes;
     * setDisplayedTime sets it to null for 24- and 36-hour input.
     */
    private AmPm amPm = null;

    /**
     * リスナ
     */
    public interface OnTimeEditListener {
        /**
         * 時刻変更時
         * @param requestCode リクエストID
         * @param minutes 00:00からの経過時間[分]
         */
        public void onTimeSet(int requestCode, int minutes);
        /**
         * 時刻リセット時
         * @param requestCode リクエストID
         */
        public void onTimeCleared(int requestCode);
    }

    public TimeEditDialog() {
    }

    /**
     * The 12-hour mode wins over intermediateTime whenever the device is not set to 24-hour time.
     * The initial value is capped from above only, so 2200 minutes in HOUR_36 becomes 35*60+59 =
     * 2159, while a negative value passes through.
     */
    public static TimeEditDialog newInstance(Context context, Fragment fragment, int requestCode, String title, boolean intermediateTime, Integer minutes) {
        HourFormat inputType;
        if(!android.text.format.DateFormat.is24HourFormat(context)) {
            inputType = HourFormat.HOUR_12;
        } else if(intermediateTime) {
            inputType = HourFormat.HOUR_36;
        } else {
            inputType = HourFormat.HOUR_24;
        }
        if(minutes!=null) {
            int max;
            switch (inputType) {
                case HOUR_36:
                    max = 35 * 60 + 59;
                    minutes = Math.min(minutes, max);
                    break;
                case HOUR_24:
                    max = 23 * 60 + 59;
                    minutes = Math.min(minutes, max);
                    break;
                // The cap is 1439 here as well, because the value is still minutes since midnight;
                // setDisplayedTime later splits it into AM/PM.
                case HOUR_12:
                    max = 23 * 60 + 59;
                    minutes = Math.min(minutes, max);
                    break;
            }
        }
        return createWithArgs(fragment, requestCode, title, inputType, minutes);
    }

    /**
     * The bundle keys are the same ones onCreateView reads and onSaveInstanceState writes. The
     * target request code is set to 0, so callers identify the dialog only by the requestCode that
     * is passed back to the listener.
     */
    private static TimeEditDialog createWithArgs(Fragment targetFragment, int requestCode, String title, HourFormat inputType, Integer minutes) {
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString("title", title);
        if(inputType!=null) {
            args.putString("arg_input_type", inputType.name());
        }
        if(minutes!=null) {
            args.putInt("arg_minutes", minutes);
        }
        TimeEditDialog fragment = new TimeEditDialog();
        fragment.setTargetFragment(targetFragment, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The array index equals the digit on the key, and indexOfKey relies on this to turn a view ID
     * into the typed digit.
     */
    private final int[] keyIds = new int[] {
            R.id.key_zero,
            R.id.key_one,
            R.id.key_two,
            R.id.key_three,
            R.id.key_four,
            R.id.key_five,
            R.id.key_six,
            R.id.key_seven,
            R.id.key_eight,
            R.id.key_nine,
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_time_edit, container, false);
        timeLabel = (JTextView)v.findViewById(R.id.time_label);
        ampmSwitch = (JButton)v.findViewById(R.id.ampm_switch);
        hourButtons = new JButton[] {
                (JButton)v.findViewById(R.id.hour_ten),
                (JButton)v.findViewById(R.id.hour_one),
        };
        minuteButtons = new JButton[] {
                (JButton)v.findViewById(R.id.minute_ten),
                (JButton)v.findViewById(R.id.minute_one),
        };
        // The order of allButtons is hours then minutes, tens before ones, and it defines what
        // position means everywhere else.
        this.allButtons = new JButton[hourButtons.length + minuteButtons.length];
        int i=0;
        for(JButton button : hourButtons) {
            allButtons[i] = button;
            i++;
        }
        for(JButton button : minuteButtons) {
            allButtons[i] = button;
            i++;
        }

        timeLabel.setOnClickListener(this);
        ampmSwitch.setOnClickListener(this);
        // All ten digit keys fall into the default branch of onClick, where indexOfKey turns the
        // view ID back into a digit.
        for(int keyId : keyIds) {
            v.findViewById(keyId).setOnClickListener(this);
        }
        for(JButton key : allButtons) {
            key.setOnClickListener(this);
        }
        v.findViewById(R.id.key_back).setOnClickListener(this);
        v.findViewById(R.id.key_now).setOnClickListener(this);
        v.findViewById(R.id.ok).setOnClickListener(this);
        v.findViewById(R.id.clear).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);

        Bundle args = getArguments();
        // Saved state comes before the arguments, so a recreated view keeps the typed value and
        // cursor instead of returning to the initial value.
        if(savedInstanceState!=null) {
            this.requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
            this.inputType = savedInstanceState.containsKey("arg_input_type") ? HourFormat.valueOf(savedInstanceState.getString("arg_input_type")) : HourFormat.HOUR_24;
            // The saved position indexes allButtons directly, so it must be within 0 to 3, which
            // stepBack and stepForward guarantee.
            this.selectButton(allButtons[savedInstanceState.containsKey("arg_input_pos") ? savedInstanceState.getInt("arg_input_pos") : 0].getId());
            this.setDisplayedTime(savedInstanceState.containsKey("arg_minutes") ? savedInstanceState.getInt("arg_minutes") : null);
        } else if(args!=null) {
            this.requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
            this.inputType = args.containsKey("arg_input_type") ? HourFormat.valueOf(args.getString("arg_input_type")) : HourFormat.HOUR_24;
            this.selectButton(allButtons[0].getId());
            this.setDisplayedTime(args.containsKey("arg_minutes") ? args.getInt("arg_minutes") : null);
        } else {
            this.inputType = HourFormat.HOUR_24;
            this.selectButton(allButtons[0].getId());
            this.setDisplayedTime((Integer)null);
        }
        // Runs after setDisplayedTime because that method is what sets amPm, which the switch
        // label shows.
        this.updateAmPmViews();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("request_code", requestCode);
        outState.putString("arg_input_type", inputType.name());
        outState.putInt("arg_input_pos", position);
        // The minutes are saved rather than the raw button texts, but the display has already been
        // normalised to the same value after each key, so nothing is lost.
        Integer minutes = this.getValueMinutes();
        if(minutes != null) {
            outState.putInt("arg_minutes", minutes);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v!=null ? v.getId() : -1;
        switch (id) {
            default:
                // Views that are not digit keys give -1, which isValidDigit rejects in every
                // position, so such a click changes nothing.
                int keyCode = indexOfKey(id);
                if(isValidDigit(getValueMinutes(), position, keyCode)) {
                    if(this.allButtons!=null) {
                        // A first hour digit that cannot start a valid hour is taken as the ones
                        // digit: a 0 is written into hour tens and the cursor moves on. In
                        // HOUR_24, pressing 5 at position 0 shows 05, then stepForward moves to
                        // the minute tens.
                        if(position==0) {
                            if(HourFormat.HOUR_36.equals(inputType)) {
                                if(keyCode > 3) {
                                    allButtons[position++].setText(String.valueOf(0));
                                }
                            } else if(HourFormat.HOUR_24.equals(inputType)) {
                                if(keyCode > 2) {
                                    allButtons[position++].setText(String.valueOf(0));
                                }
                            } else if(HourFormat.HOUR_12.equals(inputType)) {
                                if(keyCode > 1) {
                                    allButtons[position++].setText(String.valueOf(0));
                                }
                            }
                        }
                        // After this the value is read back and redrawn, so blank digits become 0.
                        // Typing 1 on an empty 24-hour display reads "1-" as hour 10 and shows
                        // 10:00.
                        this.allButtons[position].setText(String.valueOf(keyCode));
                        this.setDisplayedTime(getValueMinutes());
                    }
                    this.stepForward();
                }
                break;
            case R.id.key_back:
                this.stepBack();
                break;
            case R.id.key_now:
                {
                    // Only the hour and minute fields of the CalendarTime are used, as
                    // hour*60+minute, and setDisplayedTime clamps them to the current mode.
                    CalendarTime now = new CalendarTime();
                    now.setNow();
                    setTimeOfDay(now);
                    this.updateAmPmViews();
                }
                break;
            case R.id.hour_ten:
            case R.id.hour_one:
            case R.id.minute_ten:
            case R.id.minute_one:
                selectButton(id);
                break;
            case R.id.ampm_switch:
                if(HourFormat.HOUR_12.equals(inputType)) {
                    // A null amPm is treated as AM, so the first press gives PM. The digits are
                    // not redrawn; only the 720-minute offset in getValueMinutes changes.
                    if(this.amPm==null || AmPm.AM.equals(this.amPm)) {
                        this.amPm = AmPm.PM;
                    } else {
                        this.amPm = AmPm.AM;
                    }
                    this.updateAmPmViews();
                }
                break;
            case R.id.ok:
                Fragment listener = getTargetFragment();
                if(listener instanceof OnTimeEditListener) {
                    // A fully blank display gives null, so OK then behaves like Clear.
                    Integer minutes = getValueMinutes();
                    if(minutes==null) {
                        ((OnTimeEditListener) listener).onTimeCleared(this.requestCode);
                    } else {
                        ((OnTimeEditListener) listener).onTimeSet(this.requestCode, minutes);
                    }
                    onDismiss(getDialog());
                } else {
                    throw new IllegalStateException("OnTimeEditDialogListener is not implemented in fragment.");
                }
                break;
            // Cancel sends no callback, but it still requires the target fragment to implement the
            // listener and throws otherwise, like OK and Clear.
            case R.id.cancel:
                Fragment listener2 = getTargetFragment();
                if(listener2 instanceof OnTimeEditListener) {
                    onDismiss(getDialog());
                } else {
                    throw new IllegalStateException("OnTimeEditDialogListener is not implemented in fragment.");
                }
                break;
            case R.id.clear:
                Fragment listener1 = getTargetFragment();
                if(listener1 instanceof OnTimeEditListener) {
                    ((OnTimeEditListener)listener1).onTimeCleared(this.requestCode);
                    onDismiss(getDialog());
                } else {
                    throw new IllegalStateException("OnTimeEditDialogListener is not implemented in fragment.");
                }
                break;
        }
    }

    /**
     * 押下したボタンの数値が妥当かチェック
     * @return true: 妥当
     */
    private boolean isValidDigit(Integer minutes, int position, int digit) {
        // The local copies and the null check let this return false when called before
        // onCreateView has created the buttons.
        HourFormat inputType = this.inputType;
        JButton[] hourButtons = this.hourButtons;
        JButton[] minuteButtons = this.minuteButtons;
        if(hourButtons==null || minuteButtons==null) {
            return false;
        }
        switch (position) {
            // Any first digit is accepted because onClick moves digits that are too large for a
            // tens place into the ones place.
            case 0:
                // 1桁目
                return digit >= 0 && digit <= 9;
            case 1:
                // 2桁目
                Integer hour = minutes==null ? null : minutes / 60;
                if(HourFormat.HOUR_36.equals(inputType)) {
                    if(hour!=null && hour >= 30) {
                        return digit >= 0 && digit <= 5;
                    } else {
                        return digit >= 0 && digit <= 9;
                    }
                } else if(HourFormat.HOUR_24.equals(inputType)) {
                    if(hour!=null && hour >= 20) {
                        return digit >= 0 && digit <= 3;
                    } else {
                        return digit >= 0 && digit <= 9;
                    }
                } else if(HourFormat.HOUR_12.equals(inputType)) {
                    // In HOUR_12, a tens digit of 1 limits the ones digit to 0-2, which gives
                    // hours 10 to 12.
                    if("1".equals(hourButtons[0].getText())) {
                        return digit >= 0 && digit <= 2;
                    } else {
                        return digit >= 0 && digit <= 9;
                    }
                }
                return false;
            // Minute digits are only limited to 0-9 here. getValueMinutes caps the minute at 59, so a tens
            // digit of 7 ends up as 59.
            case 2:
                // 3桁目
                return digit >= 0 && digit <= 9;
            case 3:
                // 4桁目
                return digit >= 0 && digit <= 9;
        }
        return false;
    }

    /**
     * キー配列から押下位置を算出
     */
    private int indexOfKey(int keyId) {
        // This is a linear search over the ten key IDs, and the index found is the digit itself.
        for(int i=0; i<keyIds.length; i++) {
            if(keyIds[i]==keyId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 指定位置のボタンを選択
     */
    private void selectButton(int buttonId) {
        if(allButtons==null) {
            return;
        }
        // If no button has the given ID, every button is deselected and position keeps its old
        // value.
        for(int i=0; i<allButtons.length; i++) {
            if(allButtons[i].getId() == buttonId) {
                position = i;
                allButtons[i].setSelected(true);
            } else {
                allButtons[i].setSelected(false);
            }
        }
    }

    /**
     * 指定位置を1つ戻した位置のボタンを選択
     */
    private void stepBack() {
        if(allButtons==null) {
            return;
        }
        // The position is clamped at 0, so pressing back on the first digit only selects it again;
        // no digit text is erased.
        position--;
        if(position < 0) {
            position = 0;
        }
        selectButton(allButtons[position].getId());
    }

    /**
     * 指定位置を1つ進めた位置のボタンを選択
     */
    private void stepForward() {
        if(allButtons==null) {
            return;
        }
        // The position is clamped at the last index, so further digits keep overwriting the minute
        // ones digit.
        position++;
        if(position>=allButtons.length) {
            position = allButtons.length - 1;
        }
        selectButton(allButtons[position].getId());
    }

    /**
     * 指定時刻を表示する
     */
    private void setDisplayedTime(Integer minutes) {
        JButton[] hourButtons = this.hourButtons;
        JButton[] minuteButtons = this.minuteButtons;
        if(hourButtons!=null && minuteButtons!=null) {
            // A null value blanks all four digits with "-", which readDigits treats as not
            // entered, and resets amPm to AM in 12-hour mode.
            if(minutes==null) {
                switch (inputType) {
                    case HOUR_12:
                        amPm = AmPm.AM;
                        break;
                    case HOUR_24:
                    case HOUR_36:
                        amPm = null;
                        break;
                }
                for(JButton button : hourButtons) {
                    button.setText("-");
                }
                for(JButton button : minuteButtons) {
                    button.setText("-");
                }
            } else {
                int hour = minutes / 60;
                int minute = minutes % 60;
                switch (inputType) {
                    // The value is converted to 12-hour form: 780 minutes gives hour 13, which
                    // becomes PM and 1, shown as 01:00. Hour 0 becomes AM 12.
                    case HOUR_12:
                        if(hour >= 24) {
                            hour = 23;
                        }
                        if(hour < 12) {
                            this.amPm = AmPm.AM;
                        } else {
                            this.amPm = AmPm.PM;
                            hour -= 12;
                        }
                        if(hour==0) {
                            hour = 12;
                        }
                        break;
                    case HOUR_24:
                        if(hour >= 24) {
                            hour = 23;
                        }
                        break;
                    case HOUR_36:
                        if(hour >= 36) {
                            hour = 35;
                        }
                        break;
                }
                switch (inputType) {
                    case HOUR_12:
                        // When the hour tens already shows 0, hour 12 is drawn as 00, so a 0 the
                        // user has just typed stays in the tens place. Otherwise it would become
                        // "1" and limit the next digit to 0-2.
                        if(hour==12 && "0".equals(hourButtons[0].getText())) {
                            hourButtons[0].setText(String.valueOf(0));
                            hourButtons[1].setText(String.valueOf(0));
                        } else {
                            hourButtons[0].setText(String.valueOf(hour/10));
                            hourButtons[1].setText(String.valueOf(hour%10));
                        }
                        break;
                    default:
                        hourButtons[0].setText(String.valueOf(hour/10));
                        hourButtons[1].setText(String.valueOf(hour%10));
                        break;
                }
                // The minute is below 60 here because it is the remainder of a division by 60.
                minuteButtons[0].setText(String.valueOf(minute/10));
                minuteButtons[1].setText(String.valueOf(minute%10));
            }
        }
    }

    /**
     * 指定時間を表示する
     */
    private void setTimeOfDay(CalendarTime time) {
        // Assumes an hour of 0-23; larger hours are clamped by setDisplayedTime in each mode.
        setDisplayedTime(time.hour * 60 + time.minute);
    }

    /**
     * 時刻を[分]で取得する
     * @return 未入力の場合はnull
     */
    private Integer getValueMinutes() {
        Integer hour = readDigits(hourButtons);
        Integer minute = readDigits(minuteButtons);
        if(hour==null && minute==null) {
            return null;
        }
        switch(inputType) {
            case HOUR_12:
                // Displayed hour 12 counts as 0, so "12:30" PM gives 0*60+30+720 = 750 and "12:30"
                // AM gives 30. A missing hour or minute counts as 0.
                return Math.min(11, hour==null || hour==12 ? 0 : hour) * 60 + Math.min(59, minute==null ? 0 : minute) + (AmPm.PM.equals(amPm) ? 12 * 60 : 0);
            case HOUR_24:
                // A value is returned as soon as either half has a digit. For example "23:45"
                // gives 23*60+45 = 1425.
                return Math.min(23, hour==null ? 0 : hour) * 60 + Math.min(59, minute==null ? 0 : minute);
            case HOUR_36:
                return Math.min(35, hour==null ? 0 : hour) * 60 + Math.min(59, minute==null ? 0 : minute);
        }
        return null;
    }

    /**
     * 数値ボタンから値を読み取る
     * @param buttons ボタン
     * @return 未入力の場合はnull
     */
    private Integer readDigits(JButton[] buttons) {
        if(buttons==null) {
            return null;
        }
        // The flag stays true only when every button shows "-". A single digit makes the result
        // non-null, and the blank place counts as 0.
        boolean nulls = true;
        int result = 0;
        for(int i=0; i<buttons.length; i++) {
            if(buttons[i] == null) {
                return null;
            }
            String digit = buttons[i].getText().toString();
            if(!"-".equals(digit)) {
                try {
                    // The weight is 10 to the power of the places to the right, so for two buttons
                    // the result is tens*10+ones. The compound += narrows the double product back
                    // to int, and non-numeric text is skipped but still counts as entered.
                    result += Integer.parseInt(digit) * Math.floor(Math.pow(10, buttons.length-i-1));
                } catch (NumberFormatException e) {
                }
                nulls = false;
            }
        }
        return nulls ? null : result;
    }

    /**
     * 午前/午後表示を更新
     */
    private void updateAmPmViews() {
        switch (inputType) {
            case HOUR_12:
                if(this.timeLabel!=null) {
                    this.timeLabel.setVisibility(View.GONE);
                }
                if(this.ampmSwitch!=null) {
                    this.ampmSwitch.setVisibility(View.VISIBLE);
                    // The AM and PM labels come from DateFormatSymbols for the default locale,
                    // with index 0 for AM and 1 for PM.
                    String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();
                    if(this.amPm!=null && !AmPm.AM.equals(this.amPm)) {
                        this.ampmSwitch.setText(amPmStrings[1]);
                    } else {
                        this.ampmSwitch.setText(amPmStrings[0]);
                    }
                }
                break;
            case HOUR_24:
            case HOUR_36:
                // In 24- and 36-hour modes the switch is hidden and the time label is shown in its
                // place.
                if(this.timeLabel!=null) {
                    this.timeLabel.setVisibility(View.VISIBLE);
                }
                if(this.ampmSwitch!=null) {
                    this.ampmSwitch.setVisibility(View.GONE);
                }
                break;
        }
    }

}
