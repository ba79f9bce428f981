// Stand-in for the platform's join of two data sets on equal fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

public class JoinDataSet {

    private final List<String> leftFields;
    private final List<Map<String, Object>> left;
    private final List<String> rightFields;
    private final List<Map<String, Object>> right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private List<String> selectLeft;
    private List<String> selectRight;

    JoinDataSet(List<String> leftFields, List<Map<String, Object>> left, List<String> rightFields,
                List<Map<String, Object>> right, JoinType type) {
        this.leftFields = leftFields;
        this.left = left;
        this.rightFields = rightFields;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftSelect, String[] rightSelect) {
        selectLeft = Arrays.asList(leftSelect);
        selectRight = rightSelect == null ? new ArrayList<>() : Arrays.asList(rightSelect);
        return this;
    }

    public JoinDataSet select(String[] leftSelect) {
        return select(leftSelect, null);
    }

    public DataSet finish() {
        List<String> fromLeft = selectLeft == null ? leftFields : selectLeft;
        List<String> fromRight = selectRight == null ? rightFields : selectRight;
        List<String> fields = new ArrayList<>();
        for (String field : fromLeft) {
            fields.add(Store.selectFields(field).get(0)[1]);
        }
        for (String field : fromRight) {
            fields.add(Store.selectFields(field).get(0)[1]);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : left) {
            boolean found = false;
            for (Map<String, Object> r : right) {
                if (matches(l, r)) {
                    found = true;
                    rows.add(row(fromLeft, l, fromRight, r));
                }
            }
            // Only LEFT keeps a left row that has no match. RIGHT and FULL act as INNER in this
            // stub and drop unmatched rows, unlike the platform's outer joins, which keep them.
            if (!found && type == JoinType.LEFT) {
                rows.add(row(fromLeft, l, fromRight, new LinkedHashMap<>()));
            }
        }
        return new DataSet(fields, rows);
    }

    private boolean matches(Map<String, Object> l, Map<String, Object> r) {
        for (String[] pair : on) {
            if (Store.compare(l.get(pair[0]), r.get(pair[1])) != 0) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Object> row(List<String> fromLeft, Map<String, Object> l, List<String> fromRight,
                                           Map<String, Object> r) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : fromLeft) {
            String[] parts = Store.selectFields(field).get(0);
            row.put(parts[1], l.get(parts[0]));
        }
        for (String field : fromRight) {
            String[] parts = Store.selectFields(field).get(0);
            row.put(parts[1], r.get(parts[0]));
        }
        return row;
    }
}
