/*
 * Payable variant of the inherited verification-material check: isAr returns false and the entity
 * checked is ap_verifyrecord.
 */
package kd.fi.ap.formplugin.check;

import kd.fi.arapcommon.check.ArApVerifyMaterialDataCheck;

/**
 * 应付立账单据行找不到应付单明细行
 *
 */
public class ApVerifyMaterialDataCheck extends ArApVerifyMaterialDataCheck {
    @Override
    protected boolean isAr() {
        return false;
    }

    @Override
    public String getEntityName() {
        return "ap_verifyrecord";
    }
}
