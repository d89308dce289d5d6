// Stand-in for the host platform: flat queries and QFilter evaluation over the data store.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * One query over one entity, the way the platform's ORM answers it:
 * - a path is "field", "ref.field" (follows references, any depth), "ref" or "ref.id" (the id),
 *   "entry.field" or "entry.id" (an entry row; an entry's refs are followed the same way);
 *   names match case-insensitively;
 * - rows are the entity's records joined with the rows of every entry named in the selector,
 *   the filters or the order (left join: a record without rows gives one row with no entry
 *   values); entries named only in filters or order do not multiply the result;
 * - empty stored values read as the database would hold them: 0 for numbers and ids, "" for
 *   text, false for booleans; dates stay null, and so does every value of a missing entry row
 *   or referenced record;
 * - selector items are comma-separated "path", "path alias" or "path as alias"; in queryDataSet
 *   an item may also be an expression (with an alias), computed by the DataSet's select.
 */
final class StoreQuery {

    private static final Pattern PATH = Pattern.compile("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*");
    private static final Pattern AS_ALIAS = Pattern.compile("(?is)(.*\\S)\\s+as\\s+([A-Za-z_]\\w*)");
    private static final Pattern SPACE_ALIAS = Pattern.compile("(?s)(.*\\S)\\s+([A-Za-z_]\\w*)");
    private static final Pattern IDENTIFIER = Pattern.compile("'(?:[^']|'')*'|([A-Za-z_][\\w.]*)(\\s*\\()?");
    private static final Set<String> KEYWORDS = Set.of("case", "when", "then", "else", "end", "and", "or",
            "not", "null", "is", "in", "like", "true", "false", "as", "between");

    private final String entityName;
    private final DynamicObjectType type;
    private final Map<String, Path> paths = new HashMap<>();

    StoreQuery(String entityName) {
        this.entityName = entityName;
        this.type = EntityMetadataCache.getDataEntityType(entityName);
    }

    // ---- the callers

    /** Stored records with at least one joined row matching all filters. */
    List<DynamicObject> matching(QFilter[] filters) {
        Set<String> dims = new LinkedHashSet<>();
        collectDims(filters, dims);
        List<DynamicObject> result = new ArrayList<>();
        // Each stored record is read from the in-memory store, and every filter is tested in Java
        // against each joined row, whereas the platform's ORM turns the filters into SQL that the
        // database runs.
        for (DynamicObject record : DataStore.records(entityName)) {
            for (Map<String, DynamicObject> rows : joinedRows(record, new ArrayList<>(dims))) {
                if (matches(filters, record, rows)) {
                    result.add(record);
                    break;
                }
            }
        }
        return result;
    }

    DynamicObjectCollection query(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Item> items = items(selectFields);
        for (Item item : items) {
            if (item.path == null) {
                throw new UnsupportedOperationException("QueryServiceHelper.query: expression '"
                        + item.expression + "' in the selector of " + entityName);
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (Item item : items) {
            rowType.getProperties().add(new DynamicProperty(item.name, null, item.path.valueType));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] values : rows(items, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < items.size(); i++) {
                row.set(items.get(i).name, values[i]);
            }
            result.add(row);
        }
        return result;
    }

    DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBy) {
        List<Item> items = items(selectFields);
        List<Object[]> rows = rows(items, filters, orderBy, -1);
        String[] names = new String[items.size()];
        DataType[] types = new DataType[items.size()];
        List<Item> expressions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            names[i] = item.name;
            if (item.path != null) {
                types[i] = DataType.forClass(item.path.valueType);
            } else {
                expressions.add(item);
            }
        }
        if (!expressions.isEmpty()) {
            evaluate(items, rows, types);
        }
        return new MemoryDataSet(new RowMeta(names, types), rows);
    }

    // ---- rows

    /** Selected values per output row: filtered, de-duplicated over filter-only entries, ordered, cut. */
    private List<Object[]> rows(List<Item> items, QFilter[] filters, String orderBy, int top) {
        Set<String> selectedDims = new LinkedHashSet<>();
        for (Item item : items) {
            for (Path path : item.inputs) {
                if (path.dim != null) {
                    selectedDims.add(path.dim);
                }
            }
        }
        List<Order> orders = orders(orderBy, items);
        Set<String> dims = new LinkedHashSet<>(selectedDims);
        collectDims(filters, dims);
        orders.stream().filter(o -> o.path != null && o.path.dim != null).forEach(o -> dims.add(o.path.dim));

        List<Object[]> values = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        Set<List<Object>> seen = new HashSet<>();
        for (DynamicObject record : DataStore.records(entityName)) {
            for (Map<String, DynamicObject> joined : joinedRows(record, new ArrayList<>(dims))) {
                if (!matches(filters, record, joined)) {
                    continue;
                }
                List<Object> identity = new ArrayList<>();
                identity.add(record.get("id"));
                for (String dim : selectedDims) {
                    DynamicObject row = joined.get(dim);
                    identity.add(row == null ? null : row.get("id"));
                }
                if (!seen.add(identity)) {
                    continue;
                }
                Object[] row = new Object[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    Item item = items.get(i);
                    row[i] = item.path != null ? item.path.value(record, joined) : inputValues(item, record, joined);
                }
                Object[] key = new Object[orders.size()];
                for (int i = 0; i < orders.size(); i++) {
                    Order order = orders.get(i);
                    key[i] = order.path != null ? order.path.value(record, joined) : row[order.column];
                }
                values.add(row);
                keys.add(key);
            }
        }
        List<Integer> index = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            index.add(i);
        }
        if (!orders.isEmpty()) {
            index.sort((a, b) -> {
                for (int i = 0; i < orders.size(); i++) {
                    int c = compareForOrder(keys.get(a)[i], keys.get(b)[i]);
                    if (c != 0) {
                        return orders.get(i).descending ? -c : c;
                    }
                }
                return 0;
            });
        }
        List<Object[]> result = new ArrayList<>();
        for (int i : index) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(values.get(i));
        }
        return result;
    }

    /** Every combination of one row per entry in dims (null for an entry without rows). */
    private static List<Map<String, DynamicObject>> joinedRows(DynamicObject record, List<String> dims) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String dim : dims) {
            DynamicObjectCollection rows = (DynamicObjectCollection) record.get(dim);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> partial : result) {
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> joined = new HashMap<>(partial);
                    joined.put(dim, null);
                    next.add(joined);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> joined = new HashMap<>(partial);
                    joined.put(dim, row);
                    next.add(joined);
                }
            }
            result = next;
        }
        return result;
    }

    // ---- filters

    private void collectDims(QFilter[] filters, Set<String> dims) {
        if (filters == null) {
            return;
        }
        for (QFilter filter : filters) {
            if (filter != null) {
                collectDims(filter, dims);
            }
        }
    }

    private void collectDims(QFilter filter, Set<String> dims) {
        Path path = path(filter.getProperty());
        if (path.dim != null) {
            dims.add(path.dim);
        }
        for (QFilter.Nest nest : filter.getNests()) {
            collectDims(nest.filter(), dims);
        }
    }

    private boolean matches(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> rows) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !matches(filter, record, rows)) {
                return false;
            }
        }
        return true;
    }

    /** The own condition, then each nested filter joined by its and/or, from left to right. */
    private boolean matches(QFilter filter, DynamicObject record, Map<String, DynamicObject> rows) {
        boolean result = condition(filter, path(filter.getProperty()).value(record, rows));
        for (QFilter.Nest nest : filter.getNests()) {
            boolean other = matches(nest.filter(), record, rows);
            result = QFilter.OR.equals(nest.op()) ? result || other : result && other;
        }
        return result;
    }

    private boolean condition(QFilter filter, Object actual) {
        String cp = filter.getCP().trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        Object expected = filter.getValue();
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
                return actual != null && values(expected).stream().anyMatch(v -> Objects.equals(compare(actual, v), 0));
            case "not in":
                return actual != null && values(expected).stream().noneMatch(v -> Objects.equals(compare(actual, v), 0));
            case "like", "ftlike":
                return actual != null && expected != null && like(actual.toString(), expected.toString());
            case "not like":
                return actual != null && expected != null && !like(actual.toString(), expected.toString());
            default:
                break;
        }
        Integer c = compare(actual, expected);
        if (c == null) {
            return false;
        }
        return switch (cp) {
            case "=" -> c == 0;
            case "!=", "<>" -> c != 0;
            case ">" -> c > 0;
            case ">=" -> c >= 0;
            case "<" -> c < 0;
            case "<=" -> c <= 0;
            default -> throw new UnsupportedOperationException("QFilter: operator '" + filter.getCP() + "' on "
                    + filter.getProperty() + " of " + entityName);
        };
    }

    private static List<Object> values(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof Collection<?> collection) {
            result.addAll(collection);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(Array.get(value, i));
            }
        } else {
            result.add(value);
        }
        return result;
    }

    /** SQL-like comparison: null when either side is null or the two cannot be compared. */
    static Integer compare(Object actual, Object expected) {
        if (expected instanceof DynamicObject object) {
            expected = object.getPkValue();
        }
        if (actual == null || expected == null) {
            return null;
        }
        if (actual instanceof Boolean flag) {
            Object other = DataStore.convert(Boolean.class, expected instanceof Boolean ? expected : expected.toString());
            return Boolean.compare(flag, (Boolean) other);
        }
        if (actual instanceof Number || expected instanceof Number) {
            BigDecimal a = number(actual);
            BigDecimal b = number(expected);
            if (a != null && b != null) {
                return a.compareTo(b);
            }
        }
        if (actual instanceof Date date) {
            Date other = expected instanceof Date d ? d : parseDate(expected.toString());
            return other == null ? null : Long.compare(date.getTime(), other.getTime());
        }
        return text(actual).compareTo(text(expected));
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof Number || value instanceof String ? DataStore.toDecimal(value) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object value) {
        return value instanceof BigDecimal decimal ? decimal.toPlainString() : value.toString();
    }

    private static Date parseDate(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(text.trim());
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static int compareForOrder(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compare(a, b);
        return c == null ? 0 : c;
    }

    // ---- selector and order

    private List<Item> items(String selectFields) {
        List<Item> items = new ArrayList<>();
        for (String part : splitTopLevel(selectFields)) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String expression = text;
            String alias = null;
            Matcher as = AS_ALIAS.matcher(text);
            Matcher space = SPACE_ALIAS.matcher(text);
            if (as.matches()) {
                expression = as.group(1).trim();
                alias = as.group(2);
            } else if (space.matches() && !KEYWORDS.contains(space.group(2).toLowerCase(Locale.ROOT))) {
                expression = space.group(1).trim();
                alias = space.group(2);
            }
            items.add(item(expression, alias));
        }
        return items;
    }

    private Item item(String expression, String alias) {
        String name = alias != null ? alias : expression;
        if (PATH.matcher(expression).matches()) {
            Path path = path(expression);
            return new Item(name, expression, path, List.of(path));
        }
        List<Path> inputs = new ArrayList<>();
        Matcher m = IDENTIFIER.matcher(expression);
        while (m.find()) {
            String identifier = m.group(1);
            if (identifier != null && m.group(2) == null
                    && !KEYWORDS.contains(identifier.toLowerCase(Locale.ROOT))
                    && inputs.stream().noneMatch(p -> p.text.equals(identifier))) {
                inputs.add(path(identifier));
            }
        }
        return new Item(name, expression, null, inputs);
    }

    private static Object[] inputValues(Item item, DynamicObject record, Map<String, DynamicObject> rows) {
        Object[] values = new Object[item.inputs.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = item.inputs.get(i).value(record, rows);
        }
        return values;
    }

    /**
     * Computes the expression items: one DataSet per expression holding its input fields, whose
     * select gives the value for each row (rows keep their order). Replaces the input values in
     * rows by the results and fills in the result types.
     */
    private static void evaluate(List<Item> items, List<Object[]> rows, DataType[] types) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.path != null) {
                continue;
            }
            Object constant = literal(item.expression);
            if (constant != null) {
                types[i] = DataType.forClass(constant.getClass());
                for (Object[] row : rows) {
                    row[i] = constant;
                }
                continue;
            }
            String[] inputNames = new String[item.inputs.size()];
            DataType[] inputTypes = new DataType[inputNames.length];
            for (int j = 0; j < inputNames.length; j++) {
                Path input = item.inputs.get(j);
                inputNames[j] = input.text;
                inputTypes[j] = DataType.forClass(input.valueType);
            }
            List<Object[]> inputRows = new ArrayList<>();
            for (Object[] row : rows) {
                inputRows.add((Object[]) row[i]);
            }
            DataSet computed = new MemoryDataSet(new RowMeta(inputNames, inputTypes), inputRows)
                    .select(new String[]{item.expression + " " + item.name});
            types[i] = computed.getRowMeta().getDataTypes()[0];
            int r = 0;
            for (Row result : computed) {
                rows.get(r++)[i] = result.get(item.name);
            }
        }
    }

    /** The value of a number or 'text' literal, else null. */
    private static Object literal(String expression) {
        if (expression.matches("-?\\d+")) {
            long number = Long.parseLong(expression);
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        if (expression.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(expression);
        }
        if (expression.matches("'([^']|'')*'")) {
            return expression.substring(1, expression.length() - 1).replace("''", "'");
        }
        return null;
    }

    private List<Order> orders(String orderBy, List<Item> items) {
        List<Order> orders = new ArrayList<>();
        if (orderBy == null || orderBy.isBlank()) {
            return orders;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            boolean descending = words.length > 1 && words[1].equalsIgnoreCase("desc");
            int column = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).name.equalsIgnoreCase(words[0])) {
                    column = i;
                    break;
                }
            }
            // An order naming a selected column whose values are computed uses that column.
            if (column >= 0 && items.get(column).path == null) {
                throw new UnsupportedOperationException("QueryServiceHelper: order by the expression column "
                        + words[0]);
            }
            orders.add(new Order(column >= 0 ? items.get(column).path : path(words[0]), column, descending));
        }
        return orders;
    }

    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        if (text == null) {
            return parts;
        }
        int depth = 0;
        boolean quoted = false;
        StringBuilder current = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                parts.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(ch);
        }
        parts.add(current.toString());
        return parts;
    }

    // ---- paths

    private Path path(String text) {
        if (text == null) {
            throw new IllegalArgumentException("QFilter without a property on " + entityName);
        }
        return paths.computeIfAbsent(text.trim(), this::compile);
    }

    private Path compile(String text) {
        String[] segments = text.split("\\.");
        DynamicObjectType current = type;
        String dim = null;
        int start = 0;
        IDataEntityProperty first = find(type, segments[0]);
        if (DataStore.isCollection(first)) {
            dim = first.getName();
            current = ((DynamicProperty) first).getItemType();
            start = 1;
            if (segments.length == 1) {
                throw unknown(text, "names an entry, not a field");
            }
        }
        List<Step> steps = new ArrayList<>();
        Class<?> valueType = null;
        for (int i = start; i < segments.length; i++) {
            boolean last = i == segments.length - 1;
            String segment = segments[i];
            if (segment.equalsIgnoreCase("id")) {
                if (!last) {
                    throw unknown(text, "continues after id");
                }
                steps.add(new Step("id", null, true));
                valueType = Long.class;
                break;
            }
            IDataEntityProperty property = find(current, segment);
            if (property == null) {
                throw unknown(text, "'" + segment + "' is not a field of " + current.getName());
            }
            Class<?> javaType = property.getPropertyType();
            if (DynamicObject.class.equals(javaType)) {
                if (last || (i == segments.length - 2 && segments[i + 1].equalsIgnoreCase("id"))) {
                    steps.add(new Step(property.getName(), null, true));
                    valueType = Long.class;
                    break;
                }
                DynamicObjectType refType = ((DynamicProperty) property).getItemType();
                steps.add(new Step(property.getName(), refType.getName(), false));
                current = refType;
            } else if (DataStore.isCollection(property)) {
                throw unknown(text, "goes through the entry '" + segment + "' below the header");
            } else {
                if (!last) {
                    throw unknown(text, "continues after the field '" + segment + "'");
                }
                steps.add(new Step(property.getName(), null, false));
                valueType = javaType;
            }
        }
        return new Path(text, dim, steps, valueType);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty candidate : type.getProperties()) {
            if (candidate.getName().equalsIgnoreCase(name)) {
                return candidate;
            }
        }
        return null;
    }

    private IllegalArgumentException unknown(String text, String why) {
        return new IllegalArgumentException("Query on " + entityName + ": path '" + text + "' " + why);
    }

    // ---- small types

    private record Item(String name, String expression, Path path, List<Path> inputs) {
    }

    private record Order(Path path, int column, boolean descending) {
    }

    /** A step reads a field of the current object; a ref step with refEntity moves to the referenced record. */
    private record Step(String field, String refEntity, boolean id) {
    }

    private record Path(String text, String dim, List<Step> steps, Class<?> valueType) {

        Object value(DynamicObject record, Map<String, DynamicObject> rows) {
            DynamicObject current = dim == null ? record : rows.get(dim);
            for (Step step : steps) {
                if (current == null) {
                    return null;
                }
                Object value = current.get(step.field);
                if (step.refEntity != null) {
                    current = DataStore.record(step.refEntity, (Long) value);
                    continue;
                }
                if (step.id) {
                    return value == null ? Long.valueOf(0L) : value;
                }
                return value != null ? value : emptyValue(valueType);
            }
            return null;
        }

        private static Object emptyValue(Class<?> javaType) {
            if (javaType == String.class) {
                return "";
            }
            if (javaType == Long.class) {
                return 0L;
            }
            if (javaType == Integer.class) {
                return 0;
            }
            if (javaType == BigDecimal.class) {
                return BigDecimal.ZERO;
            }
            return javaType == Boolean.class ? Boolean.FALSE : null;
        }
    }
}
