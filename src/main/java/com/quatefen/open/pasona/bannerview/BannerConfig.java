/*
 * Supplies a fixed information-page address built from the current year, plus a plain Entry
 * record.
 */
package com.quatefen.open.pasona.bannerview;

import java.util.Calendar;

public class BannerConfig {
	/**
	 * The year is read once, when the class initializes, and stays fixed for the process.
	 */
	private static final String url = String.format("https://www.staffing-portal.example/information/job/%1$d/info/index.html", Calendar.getInstance().get(Calendar.YEAR));

	public static class Entry {
		public String imagePath;
		public String title;
		public String description;
		public String linkUrl;
		public boolean visible = true;
	}
	
	public static String getUrl() {
		return url;
	}
	
	public BannerConfig() {
	}
}
