/*
 * Binds the shared bill freeze template to payable bills: the getters give the base class the
 * header and entry field keys, toolbar and entry names, and system parameter codes it works with.
 * The transaction hooks add nothing, and onAddValidators checks each selected "planentity" row
 * before a freeze or unfreeze runs.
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

public class FinApFreezeBillEdit extends AbstractBillFreezeEdit {


    @Override
    protected String getOrgEntity() {
        return "org";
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
        return "ap_011";
    }

    @Override
    protected String getUnFreezeWhySysParamEntity() {
        return "ap_012";
    }

    @Override
    protected String getUnAuditAutoUnFreezeSysParamEntity() {
        return "ap_010";
    }

    @Override
    protected String getEntryToolEntity() {
        return "advcontoolbarap1";
    }

    @Override
    protected String getEntryEntity() {
        return "planentity";
    }

    /**
     * Left empty: no payable-specific data is handled inside the freeze transaction or on
     * rollback.
     */
    @Override
    protected void beginHandelDataTransaction(FreezeVO freezeVO) {

    }

    @Override
    protected void rollbackHandelData(FreezeVO freezeVO) {

    }

    /**
     * Returns an empty string when every selected row passes; otherwise the message for the first
     * row that fails. When several checks fail on one row, the later check's message overwrites
     * the earlier one.
     */
    @Override
    protected String onAddValidators(String opKey) {
        String msg = "";
        EntryGrid entryGrid = this.getControl(this.getEntryEntity());
        int[] selectRows = entryGrid.getSelectRows();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject row = getModel().getEntryRowEntity(this.getEntryEntity(), selectRows[i]);
            //冻结的时候，不允许选择已全冻状态的数据
            if("m_freeze".equals(opKey) && FreezeStateEnum.ALLFREEZE.getValue().equals(row.getString(this.getEntryFreezeStateEntity()))){
                // Selected row indexes start at 0, so one is added for the row number shown.
                msg = String.format(ResManager.loadKDString("分录第[%s]行,未冻结的数据才允许冻结！", "AbstractBillFreezeEdit_0","fi-ap-formplugin"), selectRows[i] + 1);
            }
            //解冻的时候，不允许操作未冻的数据
            if("m_unfreeze".equals(opKey) && FreezeStateEnum.UNFREEZE.getValue().equals(row.getString(this.getEntryFreezeStateEntity()))){
                msg = String.format(ResManager.loadKDString("分录第[%s]行,已冻结的数据才允许解冻！", "AbstractBillFreezeEdit_1","fi-ap-formplugin"), selectRows[i] + 1);
            }

            //冻结动作时，应付金额-已锁定金额为0不允许冻结
            BigDecimal freezeAmt = row.getBigDecimal("planpricetax").subtract(row.getBigDecimal("planlockedamt"));
            if("m_freeze".equals(opKey) && freezeAmt.compareTo(BigDecimal.ZERO) == 00){
                msg = String.format(ResManager.loadKDString("分录第[%s]行,应付金额-已锁定金额不等于0的数据才允许行冻结！", "AbstractBillFreezeEdit_2","fi-ap-formplugin"), selectRows[i] + 1);
            }

            // Checking stops at the first failing row.
            if(!EmptyUtils.isEmpty(msg)){
                break;
            }
        }

        return msg;
    }

}
