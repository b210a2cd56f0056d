/*
 * Holds a lunar date copied from a ChineseDate, and orders, compares and hashes it through one
 * packed integer.
 */
package com.quatefen.sdk_common.calendar.lunar;

public class SimpleChineseDate implements Comparable<SimpleChineseDate> {

	/** 4桁の旧暦の年 */
	public int year;
	/** 旧暦の月(1-12) */
	public int month;
	/** 	旧暦の日 */
	public int day;
	/** 旧暦の閏月かどうかのフラグ */
	public boolean leap;
	
	/**
	 * 旧歴の日付データを作成する。
	 * @param cc 旧歴オブジェクト
	 */
	public SimpleChineseDate(ChineseDate cc) {
		this.year = cc.getYear();
		this.month = cc.getMonth();
		this.day = cc.getDay();
		this.leap = cc.isLeapMonth();
	}
	
	@Override
	public int compareTo(SimpleChineseDate obj) {
		return compareDate(obj);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SimpleChineseDate) {
			return compareDate((SimpleChineseDate) obj) == 0;
		}
		return super.equals(obj);
	}

	public int compareDate(SimpleChineseDate another) {
		if (another == null) {
			return -1;
		}
		// Packs day into bits 0-4, leap into bit 5, month into bits 6-9 and year from bit 10; e.g.
		// year 2023, month 4, day 15 gives 2071552+256+15 = 2071823, plus 32 if leap, so a leap
		// month sorts after the ordinary month with the same number.
		int a = this.day + ((this.leap ? 1 : 0) << 5)  + (this.month << 6) + (this.year << 10); //  (32 * 2) day, month, leap, year
		int b = another.day + ((another.leap ? 1 : 0) << 5) + (another.month << 6) + (another.year << 10);
		return a == b ? 0 : a - b;
	}

	@Override
	public int hashCode() {
		return this.day + ((this.leap ? 1 : 0) << 5)  + (this.month << 6) + (this.year << 10); //  (32 * 2) day, month, leap, year
	}
}
