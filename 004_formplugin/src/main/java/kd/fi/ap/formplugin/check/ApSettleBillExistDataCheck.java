/*
 * Points the inherited settlement-bill reference check at ap_settlerecord; getEntityName is the
 * only method it overrides.
 */
package kd.fi.ap.formplugin.check;

import kd.fi.arapcommon.check.ArApSettleBillExistsDataCheck;

/**
 * 应付核销明细是否缺失单据引用
 *
 */
public class ApSettleBillExistDataCheck extends ArApSettleBillExistsDataCheck {
    @Override
    public String getEntityName() {
        return "ap_settlerecord";
    }
}
