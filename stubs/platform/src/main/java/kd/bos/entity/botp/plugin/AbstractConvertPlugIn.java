// Stand-in for the platform's base of conversion plug-ins: the source and target types, the way of
// converting, and the events a push fires, in order.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public abstract class AbstractConvertPlugIn {

    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;
    private ConvertOpType opType = ConvertOpType.Push;
    private ConvertRuleElement rule;

    /** Set by the host's conversion before it fires the events. */
    public void setContext(BillEntityType srcMainType, BillEntityType tgtMainType, ConvertOpType opType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.opType = opType;
    }

    /** Set by the host's conversion: the rule it converts by. */
    public void setRule(ConvertRuleElement rule) {
        this.rule = rule;
    }

    public ConvertRuleElement getRule() {
        return rule;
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

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
