// Stand-in of the host platform: a query condition on a field path, joined with others by "and".
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The SQL condition, with the column of each field path and each value as a parameter. */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(column.apply(property)).append(' ').append(cp);
        if (value instanceof Collection) {
            params.addAll((Collection<?>) value);
            sql.append(" (").append(String.join(",", Collections.nCopies(((Collection<?>) value).size(), "?"))).append(')');
        } else if (value != null) {
            params.add(value);
            sql.append(" ?");
        }
        for (QFilter filter : ands) {
            sql.append(" and ").append(filter.toSql(column, params));
        }
        return sql.append(')').toString();
    }
}
