/*
 * Extends the event hash tag entity with a chaining setter that stores the tag name.
 */
package com.quatefen.sdk_sync;

import com.quatefen.sdk_db.QuatefenContract;

/**
 * タグ同期用の予定ハッシュタグビルダクラス
 */
class EventHashTagBuilder extends QuatefenContract.EventHashTag {
	/**
	 * <p>タグ名を設定します</p>
	 * @param tagName
	 * @return
	 */
	public EventHashTagBuilder setTagName(String tagName) {
		this.tag = tagName;
		return this;
	}

}
