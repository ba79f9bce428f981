/*
 * List-side counterpart of the payment application freeze edit plugin. It gives
 * AbstractBillFreezeList the same settlement org, freeze-state, toolbar, entry and ap_013 to
 * ap_015 parameter keys, but no entry toolbar key, and its transaction begin and rollback hooks do
 * nothing.
 */
package kd.fi.ap.formplugin;

import kd.fi.arapcommon.service.freeze.template.AbstractBillFreezeList;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

public class ApplyPayFreezeBillList extends AbstractBillFreezeList {

    @Override
    protected String getOrgEntity() {
        return "settleorg";
    }

    @Override
    protected String getFreezeStateEntity() {
        return "freezestate";
    }

    @Override
    protected String getEntryFreezeStateEntity() {
        return "e_freezestate";
    }

    @Override
    protected String getBarFreezeEntity() {
        return "bar_freeze";
    }

    @Override
    protected String getBarUnFreezeEntity() {
        return "bar_unfreeze";
    }

    @Override
    protected String getBarSearchLogEntity() {
        return "bar_searchlog";
    }

    @Override
    protected String getFreezeWhySysParamEntity() {
        return "ap_014";
    }

    @Override
    protected String getUnFreezeWhySysParamEntity() {
        return "ap_015";
    }

    @Override
    protected String getUnAuditAutoUnFreezeSysParamEntity() {
        return "ap_013";
    }

    @Override
    protected String getEntryEntity() {
        return "entry";
    }

    /**
     * Both hooks are empty, so only the base class's freeze handling runs.
     */
    @Override
    protected void beginHandelDataTransaction(FreezeVO freezeVO) {
    }

    @Override
    protected void rollbackHandelData(FreezeVO freezeVO) {
    }

}
