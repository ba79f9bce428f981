// Stand-in for the AR/AP module's freeze template of bill lists: the freeze / unfreeze toolbar buttons run the list's "freeze" / "unfreeze" operation on the selected bills, after asking for a reason ("arap_freezereason" form) where the org's parameter wants one, then set the bill's and its rows' freeze states and log each row ("arap_freezelog": billentity, billid, billno, entryid, operation, reason, operator, optime); the log button lists a bill's log; unaudit unfreezes where the org's parameter says so.
package kd.fi.arapcommon.service.freeze.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

public abstract class AbstractBillFreezeList extends AbstractListPlugin {

    private static final String FREEZE = "freeze";
    private static final String UNFREEZE = "unfreeze";
    private static final String REASON = "freezereason";
    private static final String LOG_ENTITY = "arap_freezelog";

    /** The bill's org field, whose parameters decide. */
    protected abstract String getOrgEntity();

    /** The bill's own freeze state field. */
    protected abstract String getFreezeStateEntity();

    /** The freeze state field of the entry's rows. */
    protected abstract String getEntryFreezeStateEntity();

    /** The toolbar button that freezes. */
    protected abstract String getBarFreezeEntity();

    /** The toolbar button that unfreezes. */
    protected abstract String getBarUnFreezeEntity();

    /** The toolbar button that shows the freeze log. */
    protected abstract String getBarSearchLogEntity();

    /** The org parameter that asks for a reason to freeze. */
    protected abstract String getFreezeWhySysParamEntity();

    /** The org parameter that asks for a reason to unfreeze. */
    protected abstract String getUnFreezeWhySysParamEntity();

    /** The org parameter that unfreezes a bill when it is unaudited. */
    protected abstract String getUnAuditAutoUnFreezeSysParamEntity();

    /** The entry whose rows are frozen. */
    protected abstract String getEntryEntity();

    /** The bill's own work on its data, in the transaction that freezes or unfreezes. */
    protected abstract void beginHandelDataTransaction(FreezeVO freezeVO);

    /** The bill's own undoing of that work when the transaction rolls back. */
    protected abstract void rollbackHandelData(FreezeVO freezeVO);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (getBarFreezeEntity().equals(key)) {
            start(FREEZE);
        } else if (getBarUnFreezeEntity().equals(key)) {
            start(UNFREEZE);
        } else if (getBarSearchLogEntity().equals(key)) {
            showLog();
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
            getView().showTipNotification(ResManager.loadKDString("请填写原因。", "AbstractBillFreezeList_0",
                "fi-arapcommon"));
            return;
        }
        getPageCache().put(REASON, reason);
        getView().invokeOperation(actionId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        if (result == null || result.getSuccessPkIds().isEmpty()) {
            return;
        }
        if (FREEZE.equals(key) || UNFREEZE.equals(key)) {
            String reason = getPageCache().get(REASON);
            getPageCache().put(REASON, null);
            if (handle(key, load(result.getSuccessPkIds().toArray()), reason)) {
                getView().showSuccessNotification(FREEZE.equals(key)
                    ? ResManager.loadKDString("冻结成功。", "AbstractBillFreezeList_1", "fi-arapcommon")
                    : ResManager.loadKDString("解冻成功。", "AbstractBillFreezeList_2", "fi-arapcommon"));
            }
            getView().invokeOperation("refresh");
        } else if ("unaudit".equals(key)) {
            List<DynamicObject> frozen = new ArrayList<>();
            for (DynamicObject bill : load(result.getSuccessPkIds().toArray())) {
                if (isFrozen(bill) && paramOn(getUnAuditAutoUnFreezeSysParamEntity(), orgId(bill))) {
                    frozen.add(bill);
                }
            }
            if (!frozen.isEmpty()) {
                handle(UNFREEZE, frozen.toArray(new DynamicObject[0]), null);
            }
        }
    }

    /** Checks the selection, then asks for the reason or runs the operation. */
    private void start(String operation) {
        Object[] pks = ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        if (pks.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractBillFreezeList_3",
                "fi-arapcommon"));
            return;
        }
        DynamicObject[] bills = load(pks);
        List<String> refused = new ArrayList<>();
        boolean needReason = false;
        String reasonParam = FREEZE.equals(operation) ? getFreezeWhySysParamEntity() : getUnFreezeWhySysParamEntity();
        for (DynamicObject bill : bills) {
            boolean allFrozen = FreezeStateEnum.ALLFREEZE.getValue().equals(bill.getString(getFreezeStateEntity()));
            if (FREEZE.equals(operation) ? allFrozen : !isFrozen(bill)) {
                refused.add(bill.getString("billno"));
            }
            needReason = needReason || paramOn(reasonParam, orgId(bill));
        }
        if (!refused.isEmpty()) {
            getView().showTipNotification(String.format(FREEZE.equals(operation)
                ? ResManager.loadKDString("单据%s已全部冻结，未冻结的单据才允许冻结。", "AbstractBillFreezeList_4", "fi-arapcommon")
                : ResManager.loadKDString("单据%s未冻结，已冻结的单据才允许解冻。", "AbstractBillFreezeList_5", "fi-arapcommon"),
                String.join("、", refused)));
            return;
        }
        if (needReason) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("arap_freezereason");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(FREEZE.equals(operation)
                ? ResManager.loadKDString("冻结原因", "AbstractBillFreezeList_6", "fi-arapcommon")
                : ResManager.loadKDString("解冻原因", "AbstractBillFreezeList_7", "fi-arapcommon"));
            parameter.setCustomParam("operation", operation);
            parameter.setCloseCallBack(new CloseCallBack(this, operation));
            getView().showForm(parameter);
        } else {
            getPageCache().put(REASON, null);
            getView().invokeOperation(operation);
        }
    }

    /**
     * Sets the bills and all rows of their entry frozen or not, logs each row, and runs the bill's
     * own hook, all in one transaction; false, with the error shown, when that fails.
     */
    private boolean handle(String operation, DynamicObject[] bills, String reason) {
        FreezeVO freezeVO = new FreezeVO(operation, getBillEntity(), getEntryEntity());
        freezeVO.setReason(reason);
        String state = FREEZE.equals(operation) ? FreezeStateEnum.ALLFREEZE.getValue() : FreezeStateEnum.UNFREEZE.getValue();
        List<DynamicObject> logs = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject bill : bills) {
            freezeVO.getBillIds().add(bill.getPkValue());
            bill.set(getFreezeStateEntity(), state);
            for (DynamicObject row : bill.getDynamicObjectCollection(getEntryEntity())) {
                row.set(getEntryFreezeStateEntity(), state);
                freezeVO.getEntryIds().add(row.getPkValue());
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
                log.set("billentity", getBillEntity());
                log.set("billid", bill.getPkValue());
                log.set("billno", bill.getString("billno"));
                log.set("entryid", row.getPkValue());
                log.set("operation", operation);
                log.set("reason", reason == null ? "" : reason);
                log.set("operator", RequestContext.get().getCurrUserId());
                log.set("optime", now);
                logs.add(log);
            }
        }
        try (TXHandle tx = TX.required("freeze")) {
            try {
                beginHandelDataTransaction(freezeVO);
                SaveServiceHelper.save(bills);
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                tx.markRollback();
                rollbackHandelData(freezeVO);
                getView().showErrorNotification(e.getMessage() == null ? e.toString() : e.getMessage());
                return false;
            }
        }
        return true;
    }

    /** Lists the freeze log of the selected bills. */
    private void showLog() {
        Object[] pks = ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        if (pks.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractBillFreezeList_3",
                "fi-arapcommon"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(LOG_ENTITY);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("billentity", "=", getBillEntity()).and(new QFilter("billid", "in", pks)));
        parameter.setListFilterParameter(filter);
        getView().showForm(parameter);
    }

    private boolean isFrozen(DynamicObject bill) {
        String state = bill.getString(getFreezeStateEntity());
        return !state.isEmpty() && !FreezeStateEnum.UNFREEZE.getValue().equals(state);
    }

    /** Whether the yes/no parameter is on for the org, read on receivables for an "ar_" parameter. */
    private boolean paramOn(String param, long orgId) {
        if (param.startsWith("ar_")) {
            Object value = SystemParameterHelper.getAppParameter("/BBRH+122=39", orgId, param);
            return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
        }
        return SystemParameterHelper.getAPBooleanParam(orgId, param);
    }

    private long orgId(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject(getOrgEntity());
        return org == null ? 0L : org.getLong("id");
    }

    private DynamicObject[] load(Object[] pks) {
        Set<Object> ids = new LinkedHashSet<>(List.of(pks));
        return BusinessDataServiceHelper.load(getBillEntity(), null, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The entity of the list's bills. */
    private String getBillEntity() {
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }
}
