package com.zalrebex.project.core.dataaccess.dao;

/**
 * The operations every DAO of one item type offers. The boolean of update is the DAO's own
 * option (an external change, a hard update …).
 */
public abstract class BaseDao<T> {
    public abstract void insert(T item);

    public abstract void update(T item, boolean flag);

    public abstract void addOrUpdate(T item);

    public abstract void delete(T item);

    public abstract T getById(long id);
}
