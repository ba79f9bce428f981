// Stand-in for the platform's type of an operation's business rule: its id and name.
package kd.bos.entity.operate.bizrule;

import kd.bos.dataentity.entity.LocaleString;

public class OpBizRuleType {

    private final String id;
    private final LocaleString name;

    public OpBizRuleType(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
