package com.quatefen.sdk_db.auth;

import com.quatefen.sdk_db.dao.annotation.DaoBinding;
import com.quatefen.sdk_db.dao.base.BaseEntity;

/**
 * アカウント情報。
 */
@DaoBinding(entityClass = AccountDataDao.class)
public class AccountData extends BaseEntity<AccountData> {
    /** アカウント名 */
    public String name;
    /** 同期可能かどうか */
    public Boolean syncable;
    /** 連携サービス種別 */
    public String type;
    /** 認証ID */
    public String authnId;
    /** クレデンシャル */
    public String credential;
    /** スコープ */
    public String scope;
}
