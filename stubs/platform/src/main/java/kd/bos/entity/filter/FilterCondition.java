// Stand-in for the platform's filter condition: its rows.
package kd.bos.entity.filter;

import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow;

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
