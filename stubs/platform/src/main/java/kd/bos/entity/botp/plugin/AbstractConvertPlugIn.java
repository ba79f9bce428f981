// Stand-in for the platform's base of conversion plug-ins: the source and target types, the way of
// converting, and the events a push fires, in order.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public abstract class AbstractConvertPlugIn {

    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;
    private ConvertOpType opType = ConvertOpType.Push;

    /** Set by the host's conversion before it fires the events. */
    public void setContext(BillEntityType srcMainType, BillEntityType tgtMainType, ConvertOpType opType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.opType = opType;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertOpType getOpType() {
        return opType;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
