// Stand-in for the platform's data set: rows read once, grouped, joined and joined up in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<String> fields;
    private final List<Row> rows;
    private int cursor;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = new ArrayList<>(fields);
        this.rows = new ArrayList<>();
        for (Map<String, Object> values : rows) {
            Map<String, Object> ordered = new LinkedHashMap<>();
            for (String field : fields) {
                ordered.put(field, values.get(field));
            }
            this.rows.add(new Row(ordered));
        }
    }

    private List<Map<String, Object>> rest() {
        List<Map<String, Object>> rest = new ArrayList<>();
        for (int i = cursor; i < rows.size(); i++) {
            rest.add(rows.get(i).values());
        }
        return rest;
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public void close() {
        cursor = rows.size();
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    public DataSet copy() {
        return new DataSet(fields, rest());
    }

    public DataSet union(DataSet other) {
        List<Map<String, Object>> all = rest();
        for (Map<String, Object> values : other.rest()) {
            Map<String, Object> row = new LinkedHashMap<>();
            int i = 0;
            for (Object value : values.values()) {
                if (i < fields.size()) {
                    row.put(fields.get(i++), value);
                }
            }
            all.add(row);
        }
        return new DataSet(fields, all);
    }

    public DataSet distinct() {
        return new DataSet(fields, new ArrayList<>(new LinkedHashSet<>(rest())));
    }

    /** The rest of the rows in the order of the fields ("field" or "field desc"), empty values first going up. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] orderFields) {
        List<Map<String, Object>> sorted = rest();
        java.util.Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (String orderField : orderFields) {
            String[] parts = orderField.trim().split("\\s+");
            java.util.Comparator<Map<String, Object>> by = java.util.Comparator.comparing(
                row -> (Comparable) row.get(parts[0]), java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? by.reversed() : by);
        }
        sorted.sort(order);
        return new DataSet(fields, sorted);
    }

    /** The number of the rest of the rows, or of their distinct values of the field where distinct. */
    public int count(String field, boolean distinct) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : rest()) {
            values.add(row.get(field));
        }
        return distinct ? new LinkedHashSet<>(values).size() : values.size();
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(groupFields == null ? new ArrayList<>() : Arrays.asList(groupFields), rest());
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this.fields, rest(), right.fields, right.rest(), type);
    }
}
