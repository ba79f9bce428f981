// Stand-in for the platform's arguments before a write-back reads its source bills: the source type and
// the source fields to read, to which the plug-in may add.
package kd.bos.entity.botp.plugin.args;

import java.util.Set;

import kd.bos.entity.BillEntityType;

public class BeforeReadSourceBillEventArgs {

    private final BillEntityType srcMainType;
    private final Set<String> fieldKeys;

    public BeforeReadSourceBillEventArgs(BillEntityType srcMainType, Set<String> fieldKeys) {
        this.srcMainType = srcMainType;
        this.fieldKeys = fieldKeys;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
