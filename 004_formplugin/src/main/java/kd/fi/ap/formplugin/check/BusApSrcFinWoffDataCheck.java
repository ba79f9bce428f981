/*
 * Points the inherited source financial write-off check at ap_busbill and marks it as payable-side
 * by returning false from isAr.
 */
package kd.fi.ap.formplugin.check;

import kd.fi.arapcommon.check.BusArApSrcFinWoffDataCheck;

/**
 * 销售上游为金额财务核销的资产暂估单是多笔的
 */
public class BusApSrcFinWoffDataCheck extends BusArApSrcFinWoffDataCheck {
    @Override
    protected boolean isAr() {
        return false;
    }

    @Override
    public String getEntityName() {
        return "ap_busbill";
    }
}
