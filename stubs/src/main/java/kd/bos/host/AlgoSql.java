// Stand-in for the host platform: evaluates DataSet expressions with an in-memory H2 database.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.exception.KDException;

/**
 * Each call loads the rows into one H2 table (columns named and typed after the RowMeta, plus a
 * row ordinal), runs one SELECT written with the caller's expressions and reads the result back.
 * Identifiers keep their case and match field names case-insensitively; a field name holding dots
 * (a query path such as a.b.name) may be written bare in an expression.
 */
public final class AlgoSql {

    // Names keep their case and match case-insensitively; a few SQL words may name fields.
    private static final String URL = "jdbc:h2:mem:kd_algo;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;"
            + "NON_KEYWORDS=DAY,HOUR,MINUTE,MONTH,SECOND,YEAR,KEY,VALUE,LIMIT,MINUS,ROW,ROWNUM,TOP";
    private static final String TABLE = "\"algo_rows\"";
    private static final String ORDINAL = "\"__rn\"";
    // Words of the expression language that are never read as a field name.
    private static final Set<String> SQL_WORDS = Set.of("and", "or", "not", "null", "is", "case", "when", "then",
            "else", "end", "as", "in", "like", "between", "true", "false", "asc", "desc", "nulls", "first", "last",
            "distinct", "exists");

    private static Connection connection;

    private AlgoSql() {
    }

    /** Evaluates the select list (e.g. "a, b*2 c, 'x' as d") once per row, in row order. */
    public static MemoryDataSet evaluate(RowMeta meta, List<Object[]> rows, String items) {
        String sql = "SELECT " + quoteFields(items, meta) + " FROM " + TABLE + " ORDER BY " + ORDINAL;
        return run(meta, rows, sql, false);
    }

    /**
     * Groups by the fields (null: one group over all rows, none when there are no rows) and
     * evaluates the select list, which names group fields and aggregates; groups come in the
     * order of their first row.
     */
    public static MemoryDataSet aggregate(RowMeta meta, List<Object[]> rows, String[] groupFields, String items) {
        String sql = "SELECT " + quoteFields(items, meta) + " FROM " + TABLE;
        if (groupFields != null && groupFields.length > 0) {
            sql += " GROUP BY " + quoteFields(String.join(",", groupFields), meta) + " ORDER BY MIN(" + ORDINAL + ")";
        }
        return run(meta, rows, sql, rows.isEmpty());
    }

    /** Positions of the rows that pass the condition (null: all), sorted by orderBy (null: kept). */
    public static List<Integer> positions(RowMeta meta, List<Object[]> rows, String condition, String orderBy) {
        String sql = "SELECT " + ORDINAL + " FROM " + TABLE;
        if (condition != null) {
            sql += " WHERE " + quoteFields(condition, meta);
        }
        sql += " ORDER BY " + (orderBy == null ? "" : quoteFields(orderBy, meta) + ", ") + ORDINAL;
        List<Integer> positions = new ArrayList<>();
        for (Row row : run(meta, rows, sql, false)) {
            positions.add(((Number) row.get("__rn")).intValue());
        }
        return positions;
    }

    /**
     * Reads a result set into a DataSet named after the column labels. A column typed NULL (a bare
     * null literal) takes the type of the same-named field of the input meta, else string.
     */
    public static MemoryDataSet read(ResultSet rs, RowMeta input) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        String[] names = new String[count];
        DataType[] types = new DataType[count];
        for (int i = 0; i < count; i++) {
            names[i] = md.getColumnLabel(i + 1);
            int sqlType = md.getColumnType(i + 1);
            types[i] = sqlType == Types.NULL ? inputType(input, names[i])
                    : typeOf(sqlType, md.getColumnTypeName(i + 1));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
                row[i] = value(rs.getObject(i + 1), types[i]);
            }
            rows.add(row);
        }
        return new MemoryDataSet(new RowMeta(names, types), rows);
    }

    /** The H2 column type that holds values of a DataType. */
    public static String sqlType(DataType type) {
        if (type instanceof StringType) {
            return "VARCHAR";
        } else if (type instanceof LongType) {
            return "BIGINT";
        } else if (type instanceof IntegerType) {
            return "INTEGER";
        } else if (type instanceof BigDecimalType) {
            return "NUMERIC(50,20)";
        } else if (type instanceof BooleanType) {
            return "BOOLEAN";
        } else if (type instanceof DateType) {
            return "TIMESTAMP";
        }
        throw new IllegalArgumentException("AlgoSql: no SQL type for " + type);
    }

    /** SQL function date(): today's date. */
    public static java.sql.Date today() {
        return java.sql.Date.valueOf(java.time.LocalDate.now());
    }

    /** SQL function to_date(text, format), format written as in to_char (yyyy, mm, dd, hh24, mi, ss). */
    public static Timestamp toDate(String text, String format) throws ParseException {
        if (text == null || format == null) {
            return null;
        }
        SimpleDateFormat parser = new SimpleDateFormat(javaPattern(format));
        parser.setLenient(false);
        return new Timestamp(parser.parse(text).getTime());
    }

    private static String javaPattern(String format) {
        StringBuilder out = new StringBuilder();
        String rest = format;
        while (!rest.isEmpty()) {
            String upper = rest.toUpperCase(Locale.ROOT);
            String[][] tokens = {{"YYYY", "yyyy"}, {"HH24", "HH"}, {"HH12", "hh"}, {"YY", "yy"}, {"MM", "MM"},
                {"DD", "dd"}, {"HH", "hh"}, {"MI", "mm"}, {"SS", "ss"}};
            String[] match = null;
            for (String[] token : tokens) {
                if (upper.startsWith(token[0])) {
                    match = token;
                    break;
                }
            }
            if (match != null) {
                out.append(match[1]);
                rest = rest.substring(match[0].length());
            } else if (Character.isLetter(rest.charAt(0))) {
                throw new IllegalArgumentException("to_date: unsupported format " + format);
            } else {
                out.append('\'').append(rest.charAt(0) == '\'' ? "''" : rest.charAt(0)).append('\'');
                rest = rest.substring(1);
            }
        }
        return out.toString();
    }

    private static synchronized MemoryDataSet run(RowMeta meta, List<Object[]> rows, String sql, boolean dropRows) {
        String[] names = meta.getFieldNames();
        DataType[] types = meta.getDataTypes();
        StringBuilder create = new StringBuilder("CREATE TABLE ").append(TABLE).append(" (");
        for (int i = 0; i < names.length; i++) {
            create.append(quote(names[i])).append(' ').append(sqlType(types[i])).append(", ");
        }
        create.append(ORDINAL).append(" INTEGER)");
        try {
            Connection conn = connection();
            try (Statement st = conn.createStatement()) {
                st.execute("DROP TABLE IF EXISTS " + TABLE);
                st.execute(create.toString());
                insert(conn, names.length, rows);
                try (ResultSet rs = st.executeQuery(sql)) {
                    MemoryDataSet result = read(rs, meta);
                    return dropRows ? new MemoryDataSet(result.getRowMeta(), new ArrayList<>()) : result;
                }
            } finally {
                try (Statement st = conn.createStatement()) {
                    st.execute("DROP TABLE IF EXISTS " + TABLE);
                }
            }
        } catch (SQLException e) {
            throw new KDException("DataSet expression failed: " + e.getMessage());
        }
    }

    private static void insert(Connection conn, int width, List<Object[]> rows) throws SQLException {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(TABLE).append(" VALUES (");
        for (int i = 0; i < width; i++) {
            sql.append("?, ");
        }
        sql.append("?)");
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            int ordinal = 0;
            for (Object[] row : rows) {
                for (int i = 0; i < width; i++) {
                    Object value = row[i];
                    ps.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp)
                            ? new Timestamp(((Date) value).getTime()) : value);
                }
                ps.setInt(width + 1, ordinal++);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(URL);
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE ALIAS IF NOT EXISTS date FOR '" + AlgoSql.class.getName() + ".today'");
                st.execute("CREATE ALIAS IF NOT EXISTS to_date FOR '" + AlgoSql.class.getName() + ".toDate'");
            }
        }
        return connection;
    }

    private static DataType inputType(RowMeta input, String name) {
        if (input != null) {
            String[] names = input.getFieldNames();
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(name)) {
                    return input.getDataTypes()[i];
                }
            }
        }
        return DataType.StringType;
    }

    private static DataType typeOf(int sqlType, String typeName) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return DataType.forClass(String.class);
            case Types.BIGINT:
                return DataType.forClass(Long.class);
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.forClass(Integer.class);
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.forClass(BigDecimal.class);
            case Types.BOOLEAN:
                return DataType.forClass(Boolean.class);
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.forClass(Date.class);
            default:
                throw new KDException("DataSet: unsupported column type " + typeName);
        }
    }

    // Decimals lose the trailing zeros of the storage scale: 2000.0000000000 reads as 2000.
    private static Object value(Object raw, DataType type) {
        if (raw == null) {
            return null;
        }
        if (type instanceof BigDecimalType) {
            BigDecimal decimal = raw instanceof BigDecimal ? (BigDecimal) raw : new BigDecimal(raw.toString());
            decimal = decimal.stripTrailingZeros();
            return decimal.scale() < 0 ? decimal.setScale(0) : decimal;
        } else if (type instanceof IntegerType) {
            return ((Number) raw).intValue();
        } else if (type instanceof LongType) {
            return ((Number) raw).longValue();
        } else if (type instanceof DateType) {
            if (raw instanceof Date) {
                return new Date(((Date) raw).getTime());
            }
            if (raw instanceof java.time.OffsetDateTime) {
                return Date.from(((java.time.OffsetDateTime) raw).toInstant());
            }
        } else if (type instanceof StringType) {
            return raw.toString();
        }
        return raw;
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * Writes each bare word (dots allowed) that names a field of the meta as a quoted field name;
     * literals, quoted names, function names and the language's own words are left as they are.
     */
    static String quoteFields(String expression, RowMeta meta) {
        Map<String, String> fields = new HashMap<>();
        for (String name : meta.getFieldNames()) {
            fields.put(name.toLowerCase(Locale.ROOT), name);
        }
        StringBuilder out = new StringBuilder();
        int n = expression.length();
        int i = 0;
        while (i < n) {
            char c = expression.charAt(i);
            int j = i + 1;
            if (c == '\'' || c == '"') {
                // A doubled quote stands for one quote inside the literal or name.
                while (j < n) {
                    if (expression.charAt(j) == c) {
                        if (j + 1 < n && expression.charAt(j + 1) == c) {
                            j += 2;
                            continue;
                        }
                        j++;
                        break;
                    }
                    j++;
                }
                out.append(expression, i, j);
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isLetterOrDigit(expression.charAt(j)) || expression.charAt(j) == '.')) {
                    j++;
                }
                out.append(expression, i, j);
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (isWordChar(expression.charAt(j))
                        || (expression.charAt(j) == '.' && j + 1 < n && isWordStart(expression.charAt(j + 1))))) {
                    j++;
                }
                String word = expression.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(expression.charAt(k))) {
                    k++;
                }
                String lower = word.toLowerCase(Locale.ROOT);
                String field = fields.get(lower);
                boolean call = k < n && expression.charAt(k) == '(';
                out.append(field != null && !call && !SQL_WORDS.contains(lower) ? quote(field) : word);
            } else {
                out.append(c);
            }
            i = j;
        }
        return out.toString();
    }

    private static boolean isWordStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
