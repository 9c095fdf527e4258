/*
 * Stand-in for the platform's database access: the given SQL runs on one in-memory H2 database
 * whose tables come from schema.sql on the classpath (shipped with the main code). Keys come from
 * the store's counter.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.List;

import kd.bos.host.Store;

public final class DB {

    private static Connection connection;

    private DB() {
    }

    /** The connection, created with the schema on first use. */
    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:er" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
                try (InputStream in = DB.class.getClassLoader().getResourceAsStream("schema.sql");
                     Statement st = connection.createStatement()) {
                    if (in != null) {
                        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!sql.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                                st.execute(sql);
                            }
                        }
                    }
                }
            }
            return connection;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the database; the next use creates it anew. */
    public static synchronized void reset() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        connection = null;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                // The SqlParameter's declared dbType is ignored here: only its value goes to
                // setObject, which lets the driver choose the SQL type from the Java value, unlike
                // the platform, which binds the parameter with its declared type.
                ps.setObject(i + 1, p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p);
            }
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the statement once per parameter row, as one unit: a failing row undoes the batch. */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        boolean outermost;
        try {
            outermost = connection().getAutoCommit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Savepoint savepoint = begin();
        try {
            int[] counts = new int[params.size()];
            for (int i = 0; i < params.size(); i++) {
                counts[i] = update(route, sql, params.get(i));
            }
            return counts;
        } catch (RuntimeException e) {
            rollback(savepoint);
            throw e;
        } finally {
            if (outermost) {
                commit();
            }
        }
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().nextId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Store.get().nextId();
    }

    /** Opens a transaction level; the outermost one turns auto-commit off. */
    public static synchronized Savepoint begin() {
        try {
            connection().setAutoCommit(false);
            return connection().setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void rollback(Savepoint savepoint) {
        try {
            connection().rollback(savepoint);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the outermost transaction level: commits and turns auto-commit back on. */
    public static synchronized void commit() {
        try {
            connection().commit();
            connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
