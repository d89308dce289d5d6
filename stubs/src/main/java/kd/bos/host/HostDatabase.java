// Stand-in for the host platform: the run's in-memory H2 database behind DB and TX.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDException;

/**
 * One database for the run, created on first use from every classpath resource db/schema.sql.
 * Statements run on the innermost open transaction of the calling thread, else on their own
 * (auto-commit). A transaction opens its connection when first used and commits on end unless
 * marked for rollback.
 */
public final class HostDatabase {

    private static final String URL = "jdbc:h2:mem:kd_db;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final String SCHEMA = "db/schema.sql";
    private static final ThreadLocal<Deque<Transaction>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);
    private static boolean created;

    private HostDatabase() {
    }

    /** A transaction of the calling thread. */
    public static final class Transaction {
        private Connection connection;
        private boolean rollback;
        private boolean ended;

        public void markRollback() {
            rollback = true;
        }

        private Connection connection() throws SQLException {
            if (connection == null) {
                connection = open();
                connection.setAutoCommit(false);
            }
            return connection;
        }
    }

    /** Opens a new transaction, independent of any open one. */
    public static Transaction begin() {
        Transaction tx = new Transaction();
        OPEN.get().push(tx);
        return tx;
    }

    /** Commits (or rolls back when marked) and closes; ending twice does nothing. */
    public static void end(Transaction tx) {
        if (tx.ended) {
            return;
        }
        tx.ended = true;
        OPEN.get().remove(tx);
        if (tx.connection == null) {
            return;
        }
        try (Connection conn = tx.connection) {
            if (tx.rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new KDException("Transaction end failed: " + e.getMessage());
        }
    }

    public static DataSet query(String sql) {
        return withConnection(conn -> {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                return AlgoSql.read(rs, null);
            }
        });
    }

    public static int execute(String sql, Object[] params) {
        return withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    Object value = params[i];
                    ps.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp)
                            ? new Timestamp(((Date) value).getTime()) : value);
                }
                return ps.executeUpdate();
            }
        });
    }

    /** Drops every table and creates the schema anew: all rows are gone. */
    public static synchronized void reset() {
        if (!created) {
            return;
        }
        try (Connection conn = DriverManager.getConnection(URL); Statement st = conn.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createSchema(st);
        } catch (SQLException | IOException e) {
            throw new KDException("Database reset failed: " + e.getMessage());
        }
    }

    private interface Work<T> {
        T run(Connection conn) throws SQLException;
    }

    private static <T> T withConnection(Work<T> work) {
        Transaction tx = OPEN.get().peek();
        try {
            if (tx != null) {
                return work.run(tx.connection());
            }
            try (Connection conn = open()) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new KDException("SQL failed: " + e.getMessage());
        }
    }

    private static synchronized Connection open() throws SQLException {
        Connection conn = DriverManager.getConnection(URL);
        if (!created) {
            try (Statement st = conn.createStatement()) {
                createSchema(st);
            } catch (IOException e) {
                throw new SQLException("cannot read " + SCHEMA + ": " + e.getMessage(), e);
            }
            created = true;
        }
        return conn;
    }

    private static void createSchema(Statement st) throws SQLException, IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = HostDatabase.class.getClassLoader();
        }
        Enumeration<URL> schemas = loader.getResources(SCHEMA);
        List<URL> urls = Collections.list(schemas);
        for (URL url : urls) {
            try (InputStream in = url.openStream()) {
                st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
