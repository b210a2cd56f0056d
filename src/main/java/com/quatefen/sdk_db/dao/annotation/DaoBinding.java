package com.quatefen.sdk_db.dao.annotation;

import com.quatefen.sdk_db.dao.base.TableDao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Dao クラスをアノテーションで明示的に対応づける。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DaoBinding {
    /**
     * 対象エンティティの Dao クラスを指定する
     * @return Dao クラス
     */
    Class<? extends TableDao<?>> entityClass();
}
