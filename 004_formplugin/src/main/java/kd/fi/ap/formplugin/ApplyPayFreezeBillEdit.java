/*
 * Bill-edit freeze plugin for the payment application. It hands AbstractBillFreezeEdit the keys of
 * the settlement org, the head and entry freeze-state fields, the toolbar buttons, the entry grid
 * and the ap_013 to ap_015 system parameters, and leaves both data-transaction hooks empty.
 * onAddValidators checks the selected entry rows before a row freeze or unfreeze, and returns the
 * first failing row's error text or an empty string when every row passes.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.service.freeze.template.AbstractBillFreezeEdit;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;
import kd.fi.arapcommon.util.EmptyUtils;

public class ApplyPayFreezeBillEdit extends AbstractBillFreezeEdit {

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
    protected String getEntryToolEntity() {
        return "advcontoolbarap2";
    }

    @Override
    protected String getEntryEntity() {
        return "entry";
    }

    /**
     * Left empty, so nothing beyond the base handling runs here; the same holds for the rollback
     * hook below.
     */
    @Override
    protected void beginHandelDataTransaction(FreezeVO freezeVO) {
    }

    @Override
    protected void rollbackHandelData(FreezeVO freezeVO) {
    }

    @Override
    protected String onAddValidators(String opKey){
        String msg = "";

        EntryGrid entryGrid = this.getControl(this.getEntryEntity());
        int[] selectRows = entryGrid.getSelectRows();

        // Rows are checked in selection order; within one row a later failed check overwrites an
        // earlier message, and the loop stops after the first row that produced one.
        for (int i = 0 ; i < selectRows.length ; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity(this.getEntryEntity(),selectRows[i]);

            if("m_freeze".equals(opKey) && FreezeStateEnum.ALLFREEZE.getValue().equals(row.getString(this.getEntryFreezeStateEntity()))){
                // selectRows holds zero-based indexes, so one is added to show the row number the
                // user sees.
                msg = String.format(ResManager.loadKDString("分录第[%s]行,未冻结的数据才允许冻结！", "AbstractBillFreezeEdit_0","fi-ap-formplugin", new Object[0]),selectRows[i]+1);
            }

            if("m_unfreeze".equals(opKey) && FreezeStateEnum.UNFREEZE.getValue().equals(row.getString(this.getEntryFreezeStateEntity()))){
                msg = String.format(ResManager.loadKDString("分录第[%s]行,已冻结的数据才允许解冻！", "AbstractBillFreezeEdit_1","fi-ap-formplugin", new Object[0]),selectRows[i]+1);
            }

            // 明细核准金额-明细已锁定金额
            BigDecimal freezeAmt = row.getBigDecimal("e_approvedamt").subtract(row.getBigDecimal("lockedamt"));
            // Freezing is refused when approved minus locked is zero, for example approved 100 and
            // locked 100.
            if("m_freeze".equals(opKey) && freezeAmt.compareTo(BigDecimal.ZERO) == 0){
                msg = String.format(ResManager.loadKDString("分录第[%s]行,明细核准金额-明细已锁定金额大于0的数据才允许行冻结！", "AbstractBillFreezeEdit_3","fi-ap-formplugin", new Object[0]),selectRows[i]+1);
            }

            if (!EmptyUtils.isEmpty(msg)) {
                break;
            }
        }

        // An empty result means all selected rows passed; with no rows selected the loop does not
        // run and the result is also empty.
        return msg;
    }


}
