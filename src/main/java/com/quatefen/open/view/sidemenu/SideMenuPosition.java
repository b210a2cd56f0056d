/*
 * Defines five side-menu entries, each pairing an integer code with a Gravity side: MAIN, SETTING
 * and CALENDAR on the left, DATA_LIST and NOTIFICATION on the right. valueOfSelf maps a code back
 * to its constant, and isLeftMenu and isRightMenu test the stored gravity bits.
 */
package com.quatefen.open.view.sidemenu;

import android.view.Gravity;

/**
 * サイドメニュー項目定数です。<br/>
 *
 */
public enum SideMenuPosition {
    MAIN            (Integer.valueOf(1), Gravity.LEFT),
    SETTING         (Integer.valueOf(2), Gravity.LEFT),
    CALENDAR        (Integer.valueOf(3), Gravity.LEFT),
    DATA_LIST       (Integer.valueOf(4), Gravity.RIGHT),
    NOTIFICATION    (Integer.valueOf(5), Gravity.RIGHT);

    private final Integer code;
    private final int gravityFlags;
    private SideMenuPosition(Integer code, int gravityFlags) {
        this.code = code;
        this.gravityFlags = gravityFlags;
    }
    /**
     * {@link Integer}の値からこの列挙子を返します。<br/>
     *
     * @param code 列挙子を指定する値
     * @return 列挙子
     */
    public static SideMenuPosition valueOfSelf(Integer code) {
        // Scans the constants in declaration order and compares with equals, so any Integer of
        // equal value matches; valueOfSelf(4) returns DATA_LIST.
        for (SideMenuPosition item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        // Returns null for a code with no constant, such as 0 or 6, and also for a null argument,
        // because equals(null) is false.
        return null;
    }

    /**
     * {@link Integer}値をこの列挙子の値から返します。<br/>
     *
     * @return 列挙子に対応した値
     */
    public Integer value() {
        return code;
    }

    public int gravity() {
        return gravityFlags;
    }

    /**
     * 表示位置が画面左側にあるかどうかを返します。<br/>
     * @return 画面左側にあるか否か
     */
    public boolean isLeftMenu() {
        // Every bit of Gravity.LEFT must be present, not just some of them. Gravity.LEFT and
        // Gravity.RIGHT share one bit, so a right-side constant does not pass this test.
        return (gravityFlags & Gravity.LEFT) == Gravity.LEFT;
    }

    /**
     * 表示位置が画面右側にあるかどうかを返します。<br/>
     * @return 画面右側にあるか否か
     */
    public boolean isRightMenu() {
        return (gravityFlags & Gravity.RIGHT) == Gravity.RIGHT;
    }

}
