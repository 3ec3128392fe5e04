/*
 * Adds statement execution to the program binder. It keeps a second reference typed as
 * SQLiteStatement because the superclass field only exposes SQLiteProgram methods.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import app.sql.SqliteStatement;

class SqliteStatementBinder extends SqliteProgramBinder implements SqliteStatement {
    private final SQLiteStatement statement;

    SqliteStatementBinder(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }
}
