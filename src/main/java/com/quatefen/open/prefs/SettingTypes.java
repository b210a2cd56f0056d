/*
 * Holds two deprecated enums that map settings to stored forms: DisplayMode to integer codes and
 * RecommendCategory to preference key strings. Each enum gives value() for the stored form and a
 * static valueOfSelf that scans values() to map a stored form back, returning null when nothing
 * matches.
 */
package com.quatefen.open.prefs;

import com.quatefen.open.define.VisibilityMode;

/**
 * 設定値指定用列挙値
 */
public interface SettingTypes {

	/* 共通パラメータ */

	/**
	 * 表示制御
	 */
	@Deprecated
	public enum DisplayMode {
		/** 非表示 */
		HIDE(VisibilityMode.HIDE.value()),
		/** 当日表示 */
		TODAY(VisibilityMode.SHOW.value()),
		/** 選択したもの */
		SELECTED(3),
		/** すべて */
		ALL(4)
		;

		/**
		 * HIDE and TODAY reuse VisibilityMode's codes, while SELECTED and ALL use 3 and 4; lookups
		 * return the first match in declaration order.
		 */
		private final Integer code;

		DisplayMode(Integer code) {
			this.code = code;
		}

		public Integer value() {
			return code;
		}

		public static DisplayMode valueOfSelf(Integer code) {
			// Null gives null; equals compares the boxed values by number rather than by
			// reference.
			if (code != null) {
				for (DisplayMode val : values()) {
					if (val.code.equals(code)) {
						return val;
					}
				}
			}
			return null;
		}

		public static DisplayMode valueOfSelf(String code) {
			// Integer.valueOf throws NumberFormatException for null or non-numeric text, and those
			// cases give null. For example, "4" gives ALL and "x" gives null.
			try {
				return valueOfSelf(Integer.valueOf(code));
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}


	/* おすすめパラメータ */

	/**
	 * おすすめカテゴリ(廃止)
	 */
	@Deprecated
	public enum RecommendCategory {
		/** お天気 */
		WEATHER("recommend_setting_category_weather"),
		/** 今日 */
		TODAY("recommend_setting_category_today"),
		/** 年間行事 */
		ANNUAL_EVENTS("recommend_setting_category_annual_events"),
		/** お祭り */
		FES_KANTOU("recommend_setting_category_fes_kantou"),
		/** お出かけ情報 */
		OUTING("recommend_setting_category_outing"),
		/** アート */
		ART("recommend_setting_category_art"),
		/** スポーツ */
		SPORTS("recommend_setting_category_sports"),
		/** ミュージック */
		MUSIC("recommend_setting_category_music"),
		/** 経済 */
		ECONOMY("recommend_setting_category_economy"),
		/** 料理 */
		COOKING("recommend_setting_category_cooking"),
		/** フード */
		FOOD("recommend_setting_category_food"),
		/** ホビー */
		HOBBY("recommend_setting_category_hobby"),
		/** ファッション */
		FASHION("recommend_setting_category_fashion"),
		/** 占星術・占い */
		FURTURE_TELLING("recommend_setting_category_furture_telling"),
		/** 交通情報 */
		TRAFFIC_INFORMATION("recommend_setting_category_traffic_information"),
		/** ゲーム */
		GAME("recommend_setting_category_game"),
		/** アニメ */
		ANIME("recommend_setting_category_anime")
		;

		private final String key;

		RecommendCategory(String key) {
			this.key = key;
		}

		public String value() {
			return key;
		}

		public static RecommendCategory valueOfSelf(String key) {
			if (key != null) {
				for (RecommendCategory val : values()) {
					// The match ignores case, so RECOMMEND_SETTING_CATEGORY_ART also resolves to
					// ART; a null key gives null.
					if (val.key.equalsIgnoreCase(key)) {
						return val;
					}
				}
			}
			return null;
		}
	}
}
