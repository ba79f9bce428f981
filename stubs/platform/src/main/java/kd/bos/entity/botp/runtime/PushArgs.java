// Stand-in for the platform's arguments of a push from source bills to a target entity.
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs extends ConvertArgs {

    public PushArgs(List<ListSelectedRow> selectedRows) {
        super(selectedRows);
    }
}
