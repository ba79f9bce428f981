// Stand-in for the platform's grouped data set: sums and counts per group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class GroupbyDataSet {

    private final List<String> groupFields;
    private final List<Map<String, Object>> rows;
    private final List<String[]> sums = new ArrayList<>();
    private String countAlias;

    GroupbyDataSet(List<String> groupFields, List<Map<String, Object>> rows) {
        this.groupFields = groupFields;
        this.rows = rows;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        sums.add(new String[] {field, alias});
        return this;
    }

    public GroupbyDataSet count(String alias) {
        countAlias = alias;
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < groupFields.size(); i++) {
                    values.put(groupFields.get(i), k.get(i));
                }
                for (String[] sum : sums) {
                    values.put(sum[1], BigDecimal.ZERO);
                }
                if (countAlias != null) {
                    values.put(countAlias, 0L);
                }
                return values;
            });
            for (String[] sum : sums) {
                group.put(sum[1], ((BigDecimal) group.get(sum[1])).add(DynamicObject.toBigDecimal(row.get(sum[0]))));
            }
            if (countAlias != null) {
                group.put(countAlias, (Long) group.get(countAlias) + 1);
            }
        }
        List<String> fields = new ArrayList<>(groupFields);
        for (String[] sum : sums) {
            fields.add(sum[1]);
        }
        if (countAlias != null) {
            fields.add(countAlias);
        }
        return new DataSet(fields, new ArrayList<>(groups.values()));
    }
}
