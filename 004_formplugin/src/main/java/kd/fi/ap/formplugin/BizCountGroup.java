/*
 * Groups money amounts into named, colored bands. Each instance holds a label, an optional lower
 * bound, an optional upper bound and a color code, and match tests an amount against those bounds.
 * getDefaultGroups builds the three standard bands, with their labels localized through
 * ResManager.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

class BizCountGroup {

    protected String groupName;

    protected BigDecimal beginAmount;

    protected BigDecimal endAmount;

    protected String color;

    public BizCountGroup(String groupName, BigDecimal beginAmount, BigDecimal endAmount, String color) {
        this.groupName = groupName;
        this.beginAmount = beginAmount;
        this.endAmount = endAmount;
        this.color = color;
    }

    /**
     * A null beginAmount makes the band open below, with an exclusive upper bound. A null
     * endAmount makes it open above, with an exclusive lower bound. With both bounds set, both
     * ends are inclusive. At least one bound must be non-null.
     */
    public boolean match(BigDecimal amount) {
        if (this.beginAmount == null) {
            return this.endAmount.compareTo(amount) > 0;
        }
        if (this.endAmount == null) {
            return this.beginAmount.compareTo(amount) < 0;
        }
        return this.beginAmount.compareTo(amount) <= 0 && this.endAmount.compareTo(amount) >= 0;
    }

    /**
     * Builds a new list on each call, ordered from the highest band down. Because the outer bands
     * compare strictly, 1,000,000 and 500,000 both match only the middle band.
     */
    public static List<BizCountGroup> getDefaultGroups() {

        List<BizCountGroup> defaultGroupList = new ArrayList<>();

        BizCountGroup bc1 = new BizCountGroup(ResManager.loadKDString("大于100万", "BizCountAnalysisPlugin_2", "fi-ap-formplugin", new Object[0]),
                new BigDecimal(1000000), null, "#3CB371");
        defaultGroupList.add(bc1);
        BizCountGroup bc2 = new BizCountGroup(ResManager.loadKDString("50～100万", "BizCountAnalysisPlugin_3", "fi-ap-formplugin", new Object[0]),
                new BigDecimal(500000), new BigDecimal(1000000),"#1E90FF");
        defaultGroupList.add(bc2);
        BizCountGroup bc3 = new BizCountGroup(ResManager.loadKDString("小于50万", "BizCountAnalysisPlugin_4", "fi-ap-formplugin", new Object[0]),
                null, new BigDecimal(500000),"#FFCC00");
        defaultGroupList.add(bc3);
        return defaultGroupList;
    }

}
