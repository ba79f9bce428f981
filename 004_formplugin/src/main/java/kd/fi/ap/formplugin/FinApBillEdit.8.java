package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.PushAndSave;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.formplugin.formservice.fin.FinApBillFormHelper;
import kd.fi.ap.helper.BillmodifyVerify;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * Edit-form plugin for the payable bill. It validates entry field changes before postback, checks
 * operations before they run, and refreshes the view afterwards.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FinApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {

    // Set when a copy-row or split-row operation is about to run.
    private boolean isCopyEntryRow = false;

    /** 字段变更事件 **/
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent event) {
        // The base allocation plugin handles the field change first.
        super.beforeFieldPostBack(event);
        Control source = (Control) event.getSource();
        // 获得字段标识key；
        String key = source.getKey();
        Object value = event.getValue();
        int rowIndex = event.getRowIndex();
        // Row index -1 means a header field. Only entry-row changes are validated below.
        if (rowIndex == -1) {
            // 表头字段不处理
        } else {
            IDataModel model = this.getModel();
            // The current value is read before the change commits, so it can be restored or handed
            // on if the change is rejected.
            Object oldValue = model.getValue(key, rowIndex);
            // These header flags are unboxed directly, so a null value would throw here.
            boolean isFXPriceTotal = (boolean) model.getValue("isfxpricetaxtotal");
            boolean isFX = (boolean) model.getValue("isfx");
            boolean isPriceTotal = (boolean) model.getValue("ispricetotal");
            switch (key) {
                case "discountrate":
                    if (null != value) {
                        // The value is parsed from its string form, so a non-numeric value would
                        // throw NumberFormatException.
                        verifDiscount(new BigDecimal(value.toString()), rowIndex, event);
                    }
                    break;
                case "currency":
                case "exratetable":
                case "exratedate":
                    verifHeadNull(value, key, event);
                    break;
                case "e_pricetaxtotal":
                case "e_amount":
                case "e_tax":
                case "e_adjustamount":
                    if (isFXPriceTotal || isFX) {
                        // oldValue is cast to BigDecimal, so these amount fields must hold
                        // decimals.
                        ifFxCalculate(model, rowIndex, key, (BigDecimal) oldValue, event);
                    }
                    break;
                case "ispresent":
                    if (null != value) {
                        boolean isPresent = Boolean.parseBoolean(value.toString());
                        // When price-total mode is on, marking a row as present is cancelled with
                        // an error.
                        if (isPriceTotal && isPresent) {
                            this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改",
                                    "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                            event.setCancel(true);
                        }
                    }
                    break;
                case "quantity": {
                    // A cleared quantity is not allowed. The old value is put back and the change
                    // is cancelled.
                    if (null == value) {
                        FormServiceHelper.recoverOldValue(getView(), "quantity", oldValue, rowIndex);
                        event.setCancel(true);
                        return;
                    }
                    DynamicObject payproperty = (DynamicObject) model.getValue("payproperty");
                    // For amount-based payment properties the quantity must be exactly 1 or -1.
                    // For example, 2 or 0.5 is reverted and cancelled. compareTo ignores scale, so
                    // 1.00 is accepted.
                    if (payproperty != null && payproperty.getBoolean("isbasedonamt")) {
                        if (ArApHelper.getBigDecimal(value).abs().compareTo(BigDecimal.ONE) != 0) {
                            FormServiceHelper.recoverOldValue(getView(), "quantity", oldValue, rowIndex);
                            event.setCancel(true);
                            getView().showTipNotification(ResManager.loadKDString("金额基准业务，数量应为1或-1！",
                                    "FinApBillEdit_14", "fi-ap-formplugin", new Object[0]));
                            // break skips the zero check, which a value of 1 or -1 could never
                            // trip anyway.
                            break;
                        }
                    }
                    // A zero quantity, including forms like 0.000, is reverted and cancelled
                    // without a message.
                    if (BigDecimal.ZERO.compareTo(ArApHelper.getBigDecimal(value)) == 0) {
                        FormServiceHelper.recoverOldValue(getView(), "quantity", oldValue, rowIndex);
                        event.setCancel(true);
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // 汇率和币别不为空校验
    private void verifHeadNull(Object value, String key, BeforeFieldPostBackEvent event) {
        // Currency, exchange-rate table and rate date may not be cleared. updateView restores the
        // displayed old value.
        if (null == value) {
            // 值被置空时取消本次变更并还原
            event.setCancel(true);
            getView().updateView(key);
        }
    }

    // 重算计划应付日期
    private void calculatePlanDuedate() {
        // Plan rows are ordered by due date. If the count of computed rows matches the plan entry,
        // each row gets its own date and the header takes the last one in the sorted order.
        // Otherwise only the first row gets the header due date. An empty plan entry leaves
        // everything unchanged.
        List<PlanRow> planRows = FinApBillFormHelper.calculatePlanRow(getModel());
        int planEntrySize = getModel().getEntryRowCount("planentity");
        if (planEntrySize == 0) {
            // 直接退出了
            return;
        }
        if (planEntrySize > 1) {
            planRows.sort(
                    (o1, o2) -> {
                        if (o1.getDueDate() == null || o2.getDueDate() == null) {
                            // 到底比不了
                            return -1;
                        }
                        return o1.getDueDate().compareTo(o2.getDueDate());
                    }
            );
        }
        if (planRows.size() == planEntrySize) {
            // 退化计划行跟当前有效行一致
            for (int i = 0; i < planEntrySize; i++) {
                PlanRow planRow = planRows.get(i);
                getModel().setValue("planduedate", planRow.getDueDate(), i);
            }
            getModel().setValue("duedate", planRows.get(planRows.size() - 1).getDueDate());
        } else {
            // 退化计划行跟当前有效行不一致,
            getModel().setValue("planduedate", getModel().getValue("duedate"), 0);
        }
    }

    /**
     * 折扣率录入校验
     * 1.非负数
     * 2.折扣方式为折扣率时,小于100
     *
     * @param value    折扣额或折扣率的值
     * @param rowIndex 当前所在的行号
     * @param event    BeforeFieldPostBackEvent对象，用于取消本次操作
     */
    private void verifDiscount(BigDecimal value, int rowIndex, BeforeFieldPostBackEvent event) {
        // Negative values are rejected in every discount mode. updateView redraws the row so the
        // rejected input disappears.
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showMessage(ResManager.loadKDString("录入的数字不能为负数",
                    "FinApBillEdit_4", "fi-ap-formplugin", new Object[0]));
            event.setCancel(true);
            this.getView().updateView("discountrate", rowIndex);
        } else {
            // 当折扣方式为折扣率时,最大录入不能超过100
            if (DiscountModeEnum.PERCENT.getValue().equals(getModel().getValue("discountmode"))) {
                // In percent mode, exactly 100 is rejected only when price-total mode is on,
                // because the unit price cannot be back-computed. Values above 100 are rejected
                // whenever percent mode is on. In other modes, any non-negative value passes.
                if (value.compareTo(new BigDecimal(100)) == 0 && (boolean) getModel().getValue("ispricetotal")) {
                    this.getView().showMessage(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改",
                            "FinApBillEdit_25", "fi-ap-formplugin", new Object[0]));
                    event.setCancel(true);
                    this.getView().updateView("discountrate", rowIndex);
                } else if (value.compareTo(new BigDecimal(100)) > 0) {
                    this.getView().showMessage(ResManager.loadKDString("录入的数字不能超过100",
                            "FinApBillEdit_5", "fi-ap-formplugin", new Object[0]));
                    event.setCancel(true);
                    this.getView().updateView("discountrate", rowIndex);
                }
            }
        }
    }

    /**
     * 往来户账户F7返回后,收款账户信息的处理
     */
    private void closeassaccountF7(Object returnData) {
        // asstacttype must be set, or toString throws. Only the first returned row is used. For
        // customers and suppliers, the bank row is matched by entry key, and if no row matches,
        // the payee fields stay unchanged.
        String assacttype = getModel().getValue("asstacttype").toString();
        ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
        if (!ObjectUtils.isEmpty(returnColl)) {
            ListSelectedRow rowInfo = returnColl.get(0);
            Object entryKey = rowInfo.getEntryPrimaryKeyValue();
            Object pk = rowInfo.getPrimaryKeyValue();
            if (assacttype.equals("bd_customer") || assacttype.equals("bd_supplier")) {
                // 往来户为客户或供应商时,取选中的银行分录
                DynamicObject cutstomer = BusinessDataServiceHelper.loadSingleFromCache(pk, assacttype, "bankaccount,accountname,bank,name,entry_bank");
                DynamicObjectCollection bankEntry = cutstomer.getDynamicObjectCollection("entry_bank");
                for (DynamicObject row : bankEntry) {
                    if (row.getPkValue().equals(entryKey)) {
                        getModel().setValue("payeebanknum", row.getString("bankaccount"));
                        getModel().setValue("bebank", row.getLong("bank.id"));
                        break;
                    }
                }
            } else if (assacttype.equals("bos_user")) {
                // 往来户为员工时代码逻辑
                DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, "er_payeer", "id,payerbank,payeraccount");
                if (!ObjectUtils.isEmpty(payeerInfo)) {
                    getModel().setValue("payeebanknum", payeerInfo.getString("payeraccount"));
                    getModel().setValue("bebank", payeerInfo.getDynamicObject("payerbank").getPkValue());
                }
            } else {
                // 其他往来户类型时取银行账户
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_accountbanks", "id,bankaccountnumber,bank.id,bank.bebank");
                if (!ObjectUtils.isEmpty(account)) {
                    getModel().setValue("payeebanknum", account.getString("bankaccountnumber"));
                    getModel().setValue("bebank", account.getDynamicObject("bank.bebank").getPkValue());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // ignoreCheck skips the pre-operation check once and is cleared right away, so the next
        // operation is checked again.
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        // For push operations, the current bill id is passed as a one-element set to the custom
        // control service.
        if ((Object) op instanceof Push || (Object) op instanceof PushAndSave) {
            Long pkValue = (Long) this.getModel().getDataEntity().getLong("id");
            Set<Long> billIds = new HashSet<>(1);
            billIds.add(pkValue);
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, new Object[]{billIds});
        }
        String key = op.getOperateKey();
        if ("pushpayapply".equals(key) || "push".equals(key)) {
            checkPayhold(key, args);
        }
        // 账单修改
        if (Objects.equals("billmodify", key)) {
            // On billmodify the bill is verified by id and cancelled with the returned message if
            // it fails. Because of the else branch, billmodify never runs the plan amount check.
            CheckResult result = BillmodifyVerify.check(getModel().getDataEntity().getLong("id"));
            if (!result.isIspass()) {
                args.setCancel(true);
                getView().showErrorNotification(result.getMessage());
            }
        } else if ((Object) op instanceof Save || (Object) op instanceof Submit || (Object) op instanceof SubmitAndNew) {
            checkAmount(args);
        }
        if ("copyentryrow".equals(key)) {
            EntryGrid grid = this.getControl("detailentry");
            int length = grid.getSelectRows().length;
            // Copying needs exactly one selected row. The discount check then reads the model's
            // current row of detailentry.
            if (length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单行分录复制。",
                        "EntryCopyMsg_0", "fi-ap-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else {
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("detailentry");
                boolean isPriceTotal = (boolean) getModel().getValue("ispricetotal");
                String discountType = (String) getModel().getValue("discountmode", entryCurrentRowIndex);

                BigDecimal discountRate = (BigDecimal) getModel().getValue("discountrate", entryCurrentRowIndex);
                // A copied row with a 100% discount in price-total mode would make its price
                // impossible to back-compute, so the copy is cancelled.
                if (isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0) {
                    // 折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改
                    this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改",
                            "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // The flag is set only after the selection and discount checks have passed.
            isCopyEntryRow = true;
        }
        if ("splitrow".equals(key)) {
            // Splitting a row is flagged the same way as copying one.
            isCopyEntryRow = true;
        }
        if ("writeoff".equals(key)) {
        }
    }

    // Only unsettled bills are checked. The plan-row amounts must add up exactly to the bill
    // total, or the save or submit is cancelled. For example, a total of 1000 with plan rows of
    // 600 and 399.99 is rejected. With no plan rows the sum is 0, so only a zero total passes.
    // compareTo ignores scale, so 1000 and 1000.00 match.
    private void checkAmount(BeforeDoOperationEventArgs args) {
        String settlestatus = (String) getModel().getValue("settlestatus");
        if (!"unsettle".equals(settlestatus)) {
            // 只有未结算的才校验
            return;
        }
        BigDecimal sumpricetax = (BigDecimal) getModel().getValue("pricetaxtotal");
        BigDecimal pricetax = BigDecimal.ZERO;
        int count = getModel().getEntryRowCount("planentity");
        Object source = args.getSource();
        String operte = ResManager.loadKDString("提交", "FinApBillEdit_6", "fi-ap-formplugin", new Object[0]);
        if (source instanceof Save) {
            operte = ResManager.loadKDString("保存", "FinApBillEdit_7", "fi-ap-formplugin", new Object[0]);
        }
        for (int i = 0; i < count; i++) {
            pricetax = pricetax.add((BigDecimal) getModel().getValue("planpricetax", i));
        }
        if (sumpricetax.compareTo(pricetax) != 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("付款计划应付金额合计与整单应付金额一致才能%s，请修改后重试",
                            "FinApBillEdit_8", "fi-ap-formplugin", new Object[]{operte}));
            args.setCancel(true);
            return;
        } else {
            // The local-currency split is redone only after the totals have matched.
            rePlanEntryLocalAmt();
        }
    }

    /**
     * 重算付款计划分录金额
     * 最后一条记录为：整单金额减去前面记录金额总和。
     */
    @Deprecated
    public void reCalcPlanAmt() {
        String billstatus = (String) getModel().getValue("billstatus");
        if (!"A".equals(billstatus)) {
            return;
        }
        int planentityRowCount = getModel().getEntryRowCount("planentity");
        BigDecimal headPricetax = (BigDecimal) getModel().getValue("pricetaxtotal");
        BigDecimal headPricetaxloc = (BigDecimal) getModel().getValue("pricetaxtotalbase");
        BigDecimal planPricetax = BigDecimal.ZERO;
        BigDecimal planPricetaxloc = BigDecimal.ZERO;
        if (planentityRowCount == 1) {
            getModel().setValue("planpricetaxloc", headPricetaxloc, 0);
            getModel().setValue("unplansettlelocamt", headPricetaxloc, 0);
            getModel().setValue("unplansettleamt", headPricetax, 0);
            getModel().setValue("unplanlockamt", headPricetax, 0);
        }
        if (planentityRowCount > 1) {
            // The last row is not read. It is overwritten with the remainder of the header
            // amounts, and its unsettled and locked amounts are reset to match.
            int endRowNumber = planentityRowCount - 1;
            for (int i = 0; i < endRowNumber; i++) {
                planPricetax = planPricetax.add((BigDecimal) getModel().getValue("planpricetax", i));
                planPricetaxloc = planPricetaxloc.add((BigDecimal) getModel().getValue("planpricetaxloc", i));
            }
            BigDecimal endRowPlanPricetax = headPricetax.subtract(planPricetax);
            BigDecimal endRowPlanPricetaxloc = headPricetaxloc.subtract(planPricetaxloc);
            getModel().setValue("planpricetaxloc", endRowPlanPricetaxloc, endRowNumber);
            getModel().setValue("unplanlockamt", endRowPlanPricetax, endRowNumber);
            getModel().setValue("unplansettleamt", endRowPlanPricetax, endRowNumber);
            getModel().setValue("unplansettlelocamt", endRowPlanPricetaxloc, endRowNumber);
        }
    }

    // 重算付款计划行本位币,最后一行取整单本位币金额减去前面各行之和
    private void rePlanEntryLocalAmt() {
        String billstatus = (String) getModel().getValue("billstatus");
        if (!"A".equals(billstatus)) {
            return;
        }
        int planentityRowCount = getModel().getEntryRowCount("planentity");
        BigDecimal headPricetaxloc = (BigDecimal) getModel().getValue("pricetaxtotalbase");
        BigDecimal planPricetaxloc = BigDecimal.ZERO;
        if (planentityRowCount == 1) {
            getModel().setValue("planpricetaxloc", headPricetaxloc, 0);
            getModel().setValue("unplansettlelocamt", headPricetaxloc, 0);
        }
        if (planentityRowCount > 1) {
            int endRowNumber = planentityRowCount - 1;
            for (int i = 0; i < endRowNumber; i++) {
                planPricetaxloc = planPricetaxloc.add((BigDecimal) getModel().getValue("planpricetaxloc", i));
            }
            BigDecimal endRowPlanPricetaxloc = headPricetaxloc.subtract(planPricetaxloc);
            getModel().setValue("planpricetaxloc", endRowPlanPricetaxloc, endRowNumber);
            getModel().setValue("unplansettlelocamt", endRowPlanPricetaxloc, endRowNumber);
        }
    }

    /**
     * 单据操作后,刷新
     *
     * @param args 操作事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The toolbar is rebuilt after these operations whether or not they succeeded. The
        // prepayment warning runs only on success.
        if ("submit".equals(key) || "unsubmit".equals(key) || "save".equals(key) || "unaudit".equals(key) || "audit".equals(key)) {
            this.fillToolBar();
            if (operationResult.isSuccess()) {
                //联查预付核销预警
                paySettleWarn();
            }
        }
        if ("transpay".equals(key) && operationResult.isSuccess()) {
            //打开付款单转单界面
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("transferpaybill");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // Only the successfully processed ids are passed on, and closing the form calls back
            // with "refresh".
            fsp.setCustomParam("pkIds", operationResult.getSuccessPkIds());
            CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
            fsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(fsp);
        }
        if ("transferall".equals(key) && operationResult.isSuccess()) {
            //调用核销转单界面
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ap_transferall");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("pkIds", operationResult.getSuccessPkIds());
            showParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
            this.getView().showForm(showParameter);
        }
        if ("unaudit".equals(key)) {
            // 反审核后刷新
            getView().invokeOperation("refresh");
        }
        if ("audit".equals(key)) {
            // 审核
            if (operationResult.isSuccess()) {
                //提示消息
                if ("invoice_is_null".equals(operationResult.getMessage())) {
                    getView().showSuccessNotification(ResManager.loadKDString("审核成功，并根据应付单是否可抵扣进项税更新了收票单进项税抵扣标识。",
                            "FinApBillEdit_17", "fi-ap-formplugin", new Object[0]));
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("审核成功。",
                            "FinApBillEdit_18", "fi-ap-formplugin", new Object[0]));
                }
                operationResult.setShowMessage(false);
            }
            // The refresh after audit runs whether or not the audit succeeded.
            getView().invokeOperation("refresh");
        }
        if ("assign".equals(key) && operationResult.isSuccess()
                && "finbill_update_taxdeduction".equals(operationResult.getMessage())) {
            getView().showSuccessNotification(ResManager.loadKDString("已根据组织的纳税资质和发票类别更新发票的可抵扣标识，请注意。",
                    "FinApBillEdit_19", "fi-ap-formplugin", new Object[0]));
            operationResult.setShowMessage(false);
        }

        if ("antiassign".equals(key) || "assign".equals(key)) {
            // 分配或反分配后刷新
            getView().invokeOperation("refresh");
        }
        if ("unsubmit".equals(key)) {
            // 撤销后刷新
            getView().invokeOperation("refresh");
        }

        // The allocation entry is redrawn even after a failed save or submit. The full refresh
        // runs only on success.
        if (Arrays.asList(new String[]{"save", "submit"}).contains(key)) {
            // 刷新分摊分录
            getView().updateView("allocationentry");
            if (operationResult.isSuccess()) {
                //提交、保存成功后刷新
                getView().invokeOperation("refresh");
            }
        }
        // The same-bill panel is hidden after every operation, so only save and submit run the
        // same-bill check again.
        getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
        if ("submit".equals(key) || "save".equals(key)) {
            // 取同单据中的异常数据
            Map<String, List<String>> sameBillInfo = (Map<String, List<String>>) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0023",
                    new HashMap<>(2), new Object[]{getModel().getDataEntity(true)});
            //同单据超额提醒
            sameBillWarn(sameBillInfo);
        }
        //设置按钮可见性
        OperationUtils.setButtonUnvisibleByAppId(this.getModel().getDataEntityType().getName(), getView());
    }
}
