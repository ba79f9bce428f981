// Stand-in for the platform's table of values for new entry rows: named fields, then rows of values in their order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /**
     * This stub ignores values; the platform's class fills that field's column with them.
     */
    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        int index = fields.indexOf(field);
        Object[] values = rows.get(row);
        return index >= 0 && index < values.length ? values[index] : null;
    }
}
