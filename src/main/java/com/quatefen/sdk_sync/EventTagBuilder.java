/*
 * Event tag entity bound to its sync DAO through the annotation, with a chaining setter that
 * writes the tag name.
 */
package com.quatefen.sdk_sync;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.annotation.DaoBinding;

/**
 * タグ同期用の予定タグクラス
 */
@DaoBinding(entityClass=SyncEventAccessor.EventTagDao2.class)
class EventTagBuilder extends QuatefenContract.EventTag {
	/**
	 * <p>タグ名を設定します</p>
	 * @param tagName
	 * @return
	 */
	public EventTagBuilder setTagName(String tagName) {
		this.tag = tagName;
		return this;
	}

}
