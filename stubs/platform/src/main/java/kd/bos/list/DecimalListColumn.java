// Stand-in for the platform's amount column of a list: the field, and whether the list sums it (1) or not (0).
package kd.bos.list;

public class DecimalListColumn extends ListColumn {

    private int summary;

    public DecimalListColumn(String listFieldKey) {
        super(listFieldKey);
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    @Override
    public String toString() {
        return getListFieldKey() + (summary == 1 ? " (sum)" : "");
    }
}
