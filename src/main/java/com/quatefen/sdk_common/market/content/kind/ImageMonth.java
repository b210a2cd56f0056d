package com.quatefen.sdk_common.market.content.kind;

/**
 * 月別画像の月。value() is the key of the month's list in a theme's calImages.
 */
public enum ImageMonth {
    JANUARY(1, "jan"),
    FEBRUARY(2, "feb"),
    MARCH(3, "mar"),
    APRIL(4, "apr"),
    MAY(5, "may"),
    JUNE(6, "jun"),
    JULY(7, "jul"),
    AUGUST(8, "aug"),
    SEPTEMBER(9, "sep"),
    OCTOBER(10, "oct"),
    NOVEMBER(11, "nov"),
    DECEMBER(12, "dec");

    private final int no;
    private final String code;

    ImageMonth(int no, String code) {
        this.no = no;
        this.code = code;
    }

    /** The month of number no (1 = January); null when out of range. */
    public static ImageMonth valueOfNo(int no) {
        for (ImageMonth m : values()) {
            if (m.no == no) {
                return m;
            }
        }
        return null;
    }

    public static ImageMonth valueOfSelf(String code) {
        for (ImageMonth m : values()) {
            if (m.code.equalsIgnoreCase(code)) {
                return m;
            }
        }
        return null;
    }

    public int no() {
        return no;
    }

    public String value() {
        return code;
    }
}
