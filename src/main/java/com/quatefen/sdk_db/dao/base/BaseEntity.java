package com.quatefen.sdk_db.dao.base;

/**
 * エンティティの基底クラス。
 */
public abstract class BaseEntity<T> {
    /** 識別子 */
    public Long rowId;
}
