// Stand-in for the AR/AP module's freeze template of a bill screen: the entry toolbar's freeze / unfreeze items freeze or unfreeze the chosen rows of the stored bill (opKey "m_freeze" / "m_unfreeze", after the subclass's check), asking for a reason ("arap_freezereason" form) where the org's parameter wants one; the rows' and the bill's freeze states are saved and each row logged ("arap_freezelog", as AbstractBillFreezeList); the log item lists the bill's log; unaudit unfreezes where the org's parameter says so.
package kd.fi.arapcommon.service.freeze.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * Only an audited bill ("billstatus" C) is frozen or unfrozen. The bill is wholly frozen when every
 * row of the entry is, partly frozen when some are, and not frozen when none is.
 */
public abstract class AbstractBillFreezeEdit extends AbstractBillPlugIn {

    private static final String FREEZE = "m_freeze";
    private static final String UNFREEZE = "m_unfreeze";
    private static final String LOG_ENTITY = "arap_freezelog";

    /** The bill's org field, whose parameters decide. */
    protected abstract String getOrgEntity();

    /** The bill's own freeze state field. */
    protected abstract String getFreezeStateEntity();

    /** The freeze state field of the entry's rows. */
    protected abstract String getEntryFreezeStateEntity();

    /** The entry toolbar item that freezes. */
    protected abstract String getBarFreezeEntity();

    /** The entry toolbar item that unfreezes. */
    protected abstract String getBarUnFreezeEntity();

    /** The entry toolbar item that shows the freeze log. */
    protected abstract String getBarSearchLogEntity();

    /** The org parameter that asks for a reason to freeze. */
    protected abstract String getFreezeWhySysParamEntity();

    /** The org parameter that asks for a reason to unfreeze. */
    protected abstract String getUnFreezeWhySysParamEntity();

    /** The org parameter that unfreezes a bill when it is unaudited. */
    protected abstract String getUnAuditAutoUnFreezeSysParamEntity();

    /** The entry toolbar. */
    protected abstract String getEntryToolEntity();

    /** The entry whose rows are frozen. */
    protected abstract String getEntryEntity();

    /** The bill's own work on its data, in the transaction that freezes or unfreezes. */
    protected abstract void beginHandelDataTransaction(FreezeVO freezeVO);

    /** The bill's own undoing of that work when the transaction rolls back. */
    protected abstract void rollbackHandelData(FreezeVO freezeVO);

    /** The first error of the chosen rows for the operation ("m_freeze" / "m_unfreeze"); empty when none. */
    protected abstract String onAddValidators(String opKey);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(getEntryToolEntity());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (getBarFreezeEntity().equals(key)) {
            start(FREEZE);
        } else if (getBarUnFreezeEntity().equals(key)) {
            start(UNFREEZE);
        } else if (getBarSearchLogEntity().equals(key)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(LOG_ENTITY);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter filter = new ListFilterParameter();
            filter.setFilter(new QFilter("billentity", "=", billEntity()).and(new QFilter("billid", "=", billId())));
            parameter.setListFilterParameter(filter);
            this.getView().showForm(parameter);
        }
    }

    private void start(String opKey) {
        if (billId() == 0L || !"C".equals(this.getModel().getValue("billstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已审核的单据才允许冻结或解冻。",
                "AbstractBillFreezeEdit_4", "fi-arapcommon"));
            return;
        }
        EntryGrid grid = this.getControl(getEntryEntity());
        if (grid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的分录。",
                "AbstractBillFreezeEdit_5", "fi-arapcommon"));
            return;
        }
        String msg = onAddValidators(opKey);
        if (msg != null && !msg.isEmpty()) {
            this.getView().showErrorNotification(msg);
            return;
        }
        String reasonParam = FREEZE.equals(opKey) ? getFreezeWhySysParamEntity() : getUnFreezeWhySysParamEntity();
        if (SystemParameterHelper.getAPBooleanParam(orgId(), reasonParam)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("arap_freezereason");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("operation", opKey);
            parameter.setCloseCallBack(new CloseCallBack(this, opKey));
            this.getView().showForm(parameter);
        } else {
            handle(opKey, selectedRowIds(), null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (!FREEZE.equals(actionId) && !UNFREEZE.equals(actionId) || e.getReturnData() == null) {
            return;
        }
        String reason = String.valueOf(e.getReturnData()).trim();
        if (reason.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写原因。", "AbstractBillFreezeEdit_6",
                "fi-arapcommon"));
            return;
        }
        handle(actionId, selectedRowIds(), reason);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("unaudit".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()
            && !FreezeStateEnum.UNFREEZE.getValue().equals(this.getModel().getValue(getFreezeStateEntity()))
            && SystemParameterHelper.getAPBooleanParam(orgId(), getUnAuditAutoUnFreezeSysParamEntity())) {
            Set<Long> all = new HashSet<>();
            for (DynamicObject row : this.getModel().getEntryEntity(getEntryEntity())) {
                all.add(row.getLong("id"));
            }
            handle(UNFREEZE, all, null);
        }
    }

    private Set<Long> selectedRowIds() {
        EntryGrid grid = this.getControl(getEntryEntity());
        Set<Long> ids = new HashSet<>();
        for (int row : grid.getSelectRows()) {
            ids.add(this.getModel().getEntryEntity(getEntryEntity()).get(row).getLong("id"));
        }
        return ids;
    }

    /**
     * Sets the rows frozen or not on the stored bill and on the screen, with the bill's state, logs
     * each row and runs the bill's own hook, all in one transaction; the error is shown when it fails.
     */
    private void handle(String opKey, Set<Long> rowIds, String reason) {
        String state = FREEZE.equals(opKey) ? FreezeStateEnum.ALLFREEZE.getValue() : FreezeStateEnum.UNFREEZE.getValue();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId(), billEntity());
        FreezeVO freezeVO = new FreezeVO(FREEZE.equals(opKey) ? "freeze" : "unfreeze", billEntity(), getEntryEntity());
        freezeVO.setReason(reason);
        freezeVO.getBillIds().add(bill.getPkValue());
        List<DynamicObject> logs = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject row : bill.getDynamicObjectCollection(getEntryEntity())) {
            if (!rowIds.contains(row.getLong("id"))) {
                continue;
            }
            row.set(getEntryFreezeStateEntity(), state);
            freezeVO.getEntryIds().add(row.getPkValue());
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            log.set("billentity", billEntity());
            log.set("billid", bill.getPkValue());
            log.set("billno", bill.getString("billno"));
            log.set("entryid", row.getPkValue());
            log.set("operation", freezeVO.getOperation());
            log.set("reason", reason == null ? "" : reason);
            log.set("operator", RequestContext.get().getCurrUserId());
            log.set("optime", now);
            logs.add(log);
        }
        bill.set(getFreezeStateEntity(), billState(bill));
        try (TXHandle tx = TX.required("freeze")) {
            try {
                beginHandelDataTransaction(freezeVO);
                SaveServiceHelper.save(new DynamicObject[] {bill});
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                tx.markRollback();
                rollbackHandelData(freezeVO);
                this.getView().showErrorNotification(e.getMessage() == null ? e.toString() : e.getMessage());
                return;
            }
        }
        int count = this.getModel().getEntryRowCount(getEntryEntity());
        for (int i = 0; i < count; i++) {
            if (rowIds.contains(this.getModel().getEntryEntity(getEntryEntity()).get(i).getLong("id"))) {
                this.getModel().setValue(getEntryFreezeStateEntity(), state, i);
            }
        }
        this.getModel().setValue(getFreezeStateEntity(), bill.getString(getFreezeStateEntity()));
        this.getModel().setDataChanged(false);
        this.getView().showSuccessNotification(FREEZE.equals(opKey)
            ? ResManager.loadKDString("冻结成功。", "AbstractBillFreezeEdit_7", "fi-arapcommon")
            : ResManager.loadKDString("解冻成功。", "AbstractBillFreezeEdit_8", "fi-arapcommon"));
    }

    private String billState(DynamicObject bill) {
        int frozen = 0;
        int rows = 0;
        for (DynamicObject row : bill.getDynamicObjectCollection(getEntryEntity())) {
            rows++;
            if (FreezeStateEnum.ALLFREEZE.getValue().equals(row.getString(getEntryFreezeStateEntity()))) {
                frozen++;
            }
        }
        if (frozen == 0) {
            return FreezeStateEnum.UNFREEZE.getValue();
        }
        return frozen == rows ? FreezeStateEnum.ALLFREEZE.getValue() : FreezeStateEnum.PARTFREEZE.getValue();
    }

    private long orgId() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(getOrgEntity());
        return org == null ? 0L : org.getLong("id");
    }

    private long billId() {
        Object id = this.getModel().getValue("id");
        return id instanceof Number ? ((Number) id).longValue() : 0L;
    }

    private String billEntity() {
        return this.getModel().getDataEntityType().getName();
    }
}
