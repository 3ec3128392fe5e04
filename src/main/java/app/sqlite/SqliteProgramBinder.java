/*
 * Adapts an Android SQLiteProgram to the SqliteBinder interface by forwarding every bind call and
 * close straight to the wrapped program; parameter indexes follow SQLite's 1-based numbering.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import app.sql.SqliteBinder;

class SqliteProgramBinder implements SqliteBinder {
    private final SQLiteProgram program;

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void close() {
        // Closing here closes the wrapped program itself, so no bind should follow.
        program.close();
    }

    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void bindNull(int index) {
        program.bindNull(index);
    }

    @Override
    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    @Override
    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }
}
