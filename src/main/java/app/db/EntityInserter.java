/*
 * Base for inserts that reuse one shared statement: insert acquires it, has the subclass bind the
 * entity, runs the insert, and releases it even when either step throws.
 */
package app.db;

import androidx.room.h_2;

import app.sql.SqliteStatement;

public abstract class EntityInserter<T> extends SharedSqliteStatement {

    public EntityInserter(h_2 database) {
        super(database);
    }

    protected abstract void bind(SqliteStatement statement, T entity);

    public final void insert(T entity) {
        SqliteStatement statement = acquire();
        try {
            bind(statement, entity);
            statement.executeInsert();
        } finally {
            release(statement);
        }
    }
}
