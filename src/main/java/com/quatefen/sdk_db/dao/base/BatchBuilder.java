/*
 * Declares a chaining contract for database work on entities, on DAOs and on rows related to an
 * owner entity, run by one of the applyBatch overloads. Every add method returns a BatchBuilder,
 * so calls can be chained before a single applyBatch call. applyBatch takes either a
 * ContentResolver with a provider authority or a ContentOperations client, and always hands back a
 * BatchResult.
 */
package com.quatefen.sdk_db.dao.base;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.quatefen.sdk_db.ContentOperations;

import java.util.Set;

/**
 * 処理をバッチとして実行するクラス。
 */
public abstract class BatchBuilder {

    abstract public <T extends BaseEntity<?>> BatchBuilder addSave(T entity);

    abstract public <T extends BaseEntity<?>> BatchBuilder addEntity(T entity);

    abstract public <T extends BaseEntity<?>> BatchBuilder addById(T entity, long id);

    abstract public <T extends BaseEntity<?>> BatchBuilder addEntityValues(T entity, ContentValues values);

    /**
     * This is overloaded with the TableDao form further down. Java picks between the two by the
     * static type of the first argument, so passing a DAO reaches the DAO version even with the
     * same where arguments.
     */
    abstract public <T extends BaseEntity<?>> BatchBuilder addEntityWhere(T entity
            , String whereClause, String[] whereArgs);

    abstract public <T extends BaseEntity<?>> BatchBuilder addEntityColumnsById(T entity, Set<String> dirtys, long id);

    abstract public <T extends BaseEntity<?>> BatchBuilder addEntityColumnsWhere(T entity, Set<String> dirtys
            , String whereClause, String[] whereArgs);

    abstract public <T extends BaseEntity<?>> BatchBuilder addEntityFlag(T entity, boolean plain);

    abstract public <T extends BaseEntity<?>> BatchBuilder addEntityFlagById(T entity, boolean plain, long id);

    abstract public <T extends BaseEntity<?>> BatchBuilder addEntityFlagWhere(T entity, boolean plain
            , String whereClause, String[] whereArgs);

    abstract public <T extends BaseEntity<?>> BatchBuilder addClassWhere(Class<T> entityClass
            , String whereClause, String[] whereArgs);

    abstract public <T extends TableDao<?>> BatchBuilder addById(T dao, long id);

    /**
     * In the related forms, the DAO's entity type E must match the owner's type, so a DAO paired
     * with an owner of another entity type does not compile.
     */
    abstract public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addRelated(T dao, E owner);

    abstract public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addRelatedById(T dao, E owner, long id);

    abstract public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addRelatedValues(T dao, E owner, ContentValues values);

    abstract public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addRelatedColumnsById(T dao, E owner, Set<String> dirtys, long id);

    abstract public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addRelatedFlag(T dao, E owner, boolean plain);

    abstract public <T extends TableDao<?>> BatchBuilder addEntityWhere(T dao
            , String whereClause, String[] whereArgs);

    /**
     * The three overloads share the BatchResult return type. The caller chooses one by whether it
     * holds a ContentResolver plus an authority string or a ContentOperations client.
     */
    public abstract BatchResult applyBatch(ContentResolver resolver, String authority);

    public abstract BatchResult applyBatch(ContentOperations databaseClient);

    public abstract BatchResult applyBatch(ContentOperations databaseClient, boolean async);
}
