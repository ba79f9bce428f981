// Stand-in for the platform's arguments of a conversion: the selected source rows and the default org
// of the target bills.
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ConvertArgs {

    private final List<ListSelectedRow> selectedRows;
    private long defOrgId;

    public ConvertArgs(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public long getDefOrgId() {
        return defOrgId;
    }

    public void setDefOrgId(long defOrgId) {
        this.defOrgId = defOrgId;
    }
}
