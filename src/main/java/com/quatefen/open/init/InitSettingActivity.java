/*
 * Runs the startup settings as a chain of single-step screens. Each instance shows one fragment,
 * chosen by an ordinal passed in the intent. On next, it launches a fresh instance for the
 * following step and finishes itself. The step order is the declaration order of SettingType, and
 * the current step is recovered from the class of the fragment in the container rather than kept
 * in a field. Cancel ends the chain at the current step.
 */
package com.quatefen.open.init;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quatefen.open.base.BaseLocationActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * 起動時に初期設定を行うための共通画面です。
 */
public class InitSettingActivity extends BaseLocationActivity implements SettingFragment.OnInitSettingListener {
    /**
     * Declaration order is the step order. The ordinal travels as the extra_setting_type extra, so
     * reordering constants changes which screen each ordinal opens.
     */
    private enum SettingType {
        COLOR_SET,
        FONT,
        HOLIDAY,
        GENDER,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        if (savedInstanceState == null) {
            // 初期表示設定項目
            int type = 0;
            Intent startIntent = getIntent();
            if (startIntent != null) {
                type = startIntent.getIntExtra("extra_setting_type", 0);
            }
            // A missing extra or an ordinal outside 0 to 3 falls back to the first step; for
            // example, 7 shows the color set screen instead of failing.
            if (type < 0 || type >= SettingType.values().length) {
                type = 0;
            }
            SettingType st = SettingType.values()[type];

            // 表示設定
            getSupportFragmentManager().beginTransaction().replace(R.id.container, createFragment(st)).commit();
        }

        // 画面外タッチでの終了を禁止
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onSettingNext() {
        // 次の項目を表示する
        SettingType st = getCurrentSettingType();
        // If the container holds no recognised fragment, the step counts as the first, so next
        // moves on to the second step.
        if (st == null) {
            st = SettingType.values()[0];
        }

        // Example: from FONT (ordinal 1) next is 2, HOLIDAY; from GENDER (3) next is 4, equal to
        // the constant count, so the chain just finishes.
        int next = st.ordinal() + 1;
        if (next < SettingType.values().length) {
            Intent nextIntent = new Intent(this, InitSettingActivity.class);
            // CLEAR_TOP clears activities above an existing instance in the task. FORWARD_RESULT
            // hands this activity's result target to the new instance, so whoever started the
            // chain gets the result from the last step.
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            nextIntent.putExtra("extra_setting_type", next);
            startActivity(nextIntent);

            // Finishing right after starting the successor means back from the next step does not
            // return here.
            finish();

        } else {
            // 次がなければ終了
            finish();
        }
    }

    @Override
    public void onSettingCancel() {
        // 終了
        finish();
    }

    private Fragment createFragment(SettingType type) {
        final SettingFragment f;
        switch (type) {
            case COLOR_SET:
                f = ColorSetSelectFragment.newInstance();
                break;
            case FONT:
                f = FontSelectFragment.newInstance();
                break;
            case HOLIDAY:
                f = HolidayDisplayFragment.newInstance();
                break;
            case GENDER:
                f = GenderSelectFragment.newInstance();
                break;
            default:
                // Unreachable for the current constants; a constant added without a case here
                // fails when its step is launched.
                throw new IllegalStateException("Fragment is not found for setting type.");
        }
        return f;
    }

    /**
     * Maps the container's fragment class back to its step; returns null when the container is
     * empty or holds some other fragment.
     */
    private SettingType getCurrentSettingType() {
        SettingType type = null;

        Fragment c = getCurrentFragment();
        if (c instanceof ColorSetSelectFragment) {
            type = SettingType.COLOR_SET;
        } else if (c instanceof FontSelectFragment) {
            type = SettingType.FONT;
        } else if (c instanceof HolidayDisplayFragment) {
            type = SettingType.HOLIDAY;
        } else if (c instanceof GenderSelectFragment) {
            type = SettingType.GENDER;
        }

        return type;
    }

    @Override
    protected Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    protected boolean isLocationRequired() {
        return false;
    }
}
