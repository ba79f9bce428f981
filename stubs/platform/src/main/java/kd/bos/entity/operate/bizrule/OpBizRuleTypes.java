// Stand-in for the platform's list of operation business rule types.
package kd.bos.entity.operate.bizrule;

import java.util.List;

public class OpBizRuleTypes {

    private final List<OpBizRuleType> ruleTypes;

    public OpBizRuleTypes(List<OpBizRuleType> ruleTypes) {
        this.ruleTypes = ruleTypes;
    }

    public List<OpBizRuleType> getRuleTypes() {
        return ruleTypes;
    }
}
