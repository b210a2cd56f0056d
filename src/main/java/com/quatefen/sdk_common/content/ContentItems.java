/*
 * Plain Jackson data classes for the items of a content body; each class's TYPE constant holds the
 * matching ContentType label, unknown JSON fields are skipped when reading, and null fields are
 * left out when writing.
 */
package com.quatefen.sdk_common.content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

public class ContentItems {
	/**
	 * 要素アイテム（テキスト）
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class TextItem {
		@JsonIgnore
		public static final String TYPE = ContentType.TEXT.value();

		public String text;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class WeblinkItem {
		@JsonIgnore
		public static final String TYPE = ContentType.WEBLINK.value();
		@JsonIgnoreProperties(ignoreUnknown = true)
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public static class WeblinkAppearance {
			public String text;
			public String textStyle;
			/**
			 * Boxed so that an unset preview stays null and is omitted from the JSON instead of
			 * being written as false.
			 */
			public Boolean preview;
		}

		public String url;
		public WeblinkAppearance appearance;
	}

	/**
	 * Has no fields, so it is written as an empty JSON object and is told apart by TYPE alone.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class BreakItem {
		@JsonIgnore
		public static final String TYPE = ContentType.BREAK.value();
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class PhotoItem2 {
		@JsonIgnore
		public static final String TYPE = ContentType.PHOTO.value();

		public String uri;
		public String mimeType;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class QuatefenPhotoItem {
		@JsonIgnore
		public static final String TYPE = ContentType.QUATEFEN_PHOTO.value();
		/**
		 * Appearance options for a QuatefenPhotoItem; both fields are nullable and dropped from
		 * output when unset.
		 */
		@JsonIgnoreProperties(ignoreUnknown = true)
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public static class QuatefenPhotoAppearance {
			public Boolean frame;
			public String size;
		}

		public String uri;
		public String verifier;
		public String mimeType;
		public QuatefenPhotoAppearance appearance;
	}
}
