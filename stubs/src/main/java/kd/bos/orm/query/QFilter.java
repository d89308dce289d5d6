// Stand-in for the host platform: a query condition, built here and evaluated by the store.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One condition (property, cp, value) followed by nested filters joined with "and"/"or".
 * and()/or() add to this filter and return it. Meaning: start with the own condition, then
 * combine with each nested filter (each a group of its own) from left to right, so
 * a.or(b).and(c) is (a or b) and c.
 */
public class QFilter {

    public static final String AND = "and";
    public static final String OR = "or";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter other) {
        nests.add(new Nest(AND, Objects.requireNonNull(other, "other")));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Nest(OR, Objects.requireNonNull(other, "other")));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    /** The operator as given, e.g. "=", "in", "is null". */
    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested filters in the order they were added. */
    public List<Nest> getNests() {
        return Collections.unmodifiableList(nests);
    }

    /** A nested filter and how it joins: op is AND or OR. */
    public record Nest(String op, QFilter filter) {
    }
}
