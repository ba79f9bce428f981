/*
 * Runs the inherited settlement-record check against ap_settlerecord; getEntityName is its only
 * override.
 */
package kd.fi.ap.formplugin.check;

import kd.fi.arapcommon.check.ArApSettleRecordDataCheck;

public class ApSettleRecordDataCheck extends ArApSettleRecordDataCheck {

    @Override
    public String getEntityName() {
        return "ap_settlerecord";
    }
}
