/*
 * Pairs an SQL string with optional arguments and binds each argument to a SqliteBinder according
 * to its Java type. Arguments go to 1-based positions in array order, and a null array binds
 * nothing.
 */
package app.sql;

/**
 * A SQL statement, with query arguments.
 */
public final class SqlQuery implements SqlStatement {
    private final String sql;
    private final Object[] bindArgs;

    public SqlQuery(final String sql) {
        this(sql, null);
    }

    public SqlQuery(final String sql, final Object[] bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

	private static void bindArg(final SqliteBinder binder, int index, final Object arg) {
		// Floats widen to double, every integer type to long, and Boolean to 1 or 0; any other
		// type throws IllegalArgumentException after the earlier arguments have been bound.
		if (arg == null)
			binder.bindNull(index);
		else if (arg instanceof byte[])
			binder.bindBlob(index, (byte[]) arg);
		else if (arg instanceof Float)
			binder.bindDouble(index, (Float) arg);
		else if (arg instanceof Double)
			binder.bindDouble(index, (Double) arg);
		else if (arg instanceof Long)
			binder.bindLong(index, (Long) arg);
		else if (arg instanceof Integer)
			binder.bindLong(index, (Integer) arg);
		else if (arg instanceof Short)
			binder.bindLong(index, (Short) arg);
		else if (arg instanceof Byte)
			binder.bindLong(index, (Byte) arg);
		else if (arg instanceof String)
			binder.bindString(index, (String) arg);
		else if (arg instanceof Boolean)
			binder.bindLong(index, (Boolean) arg ? 1 : 0);
		else
			throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index
					+ " Supported types: null, byte[], float, double, long, int, short, byte" +
					", string");
	}

	public static void bindAll(SqliteBinder binder, Object[] args) {
        if (args == null)
            return;

        // Pre-increment makes the first position 1, so {"a", 3, null} binds a string at 1, long 3
        // at 2 and null at 3.
        int index = 0;
        for (final Object arg : args) {
            bindArg(binder, ++index, arg);
        }
    }

    @Override
    public void bind(final SqliteBinder binder) {
        bindAll(binder, bindArgs);
    }

    @Override
    public String getSql() {
        return sql;
    }
}
