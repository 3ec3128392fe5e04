package app.db;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import app.sql.SqliteBinder;
import app.sql.SqliteProgram;

public class SqlQuery implements SqliteProgram, SqliteBinder {

    /**
     * Pooled queries keyed by capacity; a TreeMap allows one query per capacity, so a release
     * replaces any pooled query of the same size.
     */
    static final TreeMap<Integer, SqlQuery> queryPool = new TreeMap<>();
    int argCount;
    private volatile String sql;
    private final int[] bindingTypes;
    final int capacity;
    final long[] longArgs;
    final double[] doubleArgs;
    final String[] stringArgs;
    final byte[][] blobArgs;

    private SqlQuery(int capacity) {
        this.capacity = capacity;
        // Arrays are sized capacity + 1 because binding indexes start at 1, as in bindTo; slot 0
        // is never used.
        this.bindingTypes = new int[(capacity + 1)];
        this.longArgs = new long[(capacity + 1)];
        this.doubleArgs = new double[(capacity + 1)];
        this.stringArgs = new String[(capacity + 1)];
        this.blobArgs = new byte[(capacity + 1)][];
    }

    /**
     * Acquires a new query
     * @param sqliteQuery the defination of query
     * @param newArgCount the number of arguments.
     * @return a query
     */
    public static SqlQuery acquire(String sqliteQuery, int newArgCount) {
        synchronized (SqlQuery.queryPool) {
            // Takes the pooled query with the smallest capacity that still fits newArgCount, e.g.
            // a request for 3 args may reuse a query of capacity 5.
            Map.Entry<Integer, SqlQuery> entry = SqlQuery.queryPool.ceilingEntry(Integer.valueOf(newArgCount));
            if (entry != null) {
                SqlQuery.queryPool.remove(entry.getKey());
                SqlQuery caller = entry.getValue();
                caller.init(sqliteQuery, newArgCount);
                return caller;
            }
        }
        // A new query is created outside the lock because no other thread can see it yet.
        SqlQuery query = new SqlQuery(newArgCount);
        query.init(sqliteQuery, newArgCount);
        return query;
    }

    /**
     * Keeps the pool small: once it holds more than 15 queries,
     * the ones with the largest capacity are dropped until 10 remain.
     */
    private static void trimPool() {
        if (SqlQuery.queryPool.size() > 15) {
            Iterator<Integer> iterator = SqlQuery.queryPool.descendingKeySet().iterator();
            // For example, 16 pooled queries gives 6 removals, leaving the 10 smallest capacities.
            Integer deleteCount = Integer.valueOf(SqlQuery.queryPool.size() - 10);
            while (deleteCount.intValue() > 0) {
                iterator.next();
                iterator.remove();
                deleteCount = Integer.valueOf(deleteCount.intValue() - 1);
            }
        }
    }

    /**
     * Reuse resets only the SQL text and the count of args that bindTo walks; the value arrays are
     * kept.
     */
    void init(String query, int newArgCount) {
        this.sql = query;
        this.argCount = newArgCount;
    }

    /**
     * Returns this query to the pool.
     */
    public void release() {
        synchronized (SqlQuery.queryPool) {
            // Must be called under the pool lock because TreeMap is not thread-safe.
            SqlQuery.queryPool.put(Integer.valueOf(this.capacity), this);
            SqlQuery.trimPool();
        }
    }

    /**
     * Binds a value to the SQL statement.
     */
    @Override
    public void bindString(int index, String stringValue) {
        bindingTypes[index] = 4;
        stringArgs[index] = stringValue;
    }

    /**
     * Binds all args to the given binder
     */
    @Override
    public void bindTo(SqliteBinder binder) {
        // Type codes: 1 null, 2 long, 3 double, 4 string, 5 blob; an index never bound holds 0 and
        // is skipped.
        for (int index = 1; index <= argCount; index++) {
            switch (bindingTypes[index]) {
                case 1:
                    binder.bindNull(index);
                    break;
                case 3:
                    binder.bindDouble(index, doubleArgs[index]);
                    break;
                case 2:
                    binder.bindLong(index, longArgs[index]);
                    break;
                case 4:
                    binder.bindString(index, stringArgs[index]);
                    break;
                case 5:
                    binder.bindBlob(index, blobArgs[index]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bind a NULL value to this statement.
     */
    @Override
    public void bindNull(int index) {
        bindingTypes[index] = 1;
    }

    /**
     * Bind a double value to this statement.
     */
    @Override
    public void bindDouble(int index, double doubleValue) {
        bindingTypes[index] = 3;
        doubleArgs[index] = doubleValue;
    }

    /**
     * get the SQL query.
     */
    @Override
    public String getSql() {
        return this.sql;
    }

    /**
     * Bind a long value to this statement.
     */
    @Override
    public void bindLong(int index, long longValue) {
        bindingTypes[index] = 2;
        longArgs[index] = longValue;
    }

    /**
     * Bind a byte array value to this statement.
     */
    @Override
    public void bindBlob(int index, byte[] blobValue) {
        bindingTypes[index] = 5;
        blobArgs[index] = blobValue;
    }

    @Override
    public void close() {
    }
}
