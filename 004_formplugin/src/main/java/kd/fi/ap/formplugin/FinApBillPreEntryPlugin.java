/*
 * Maintains the "preentry" grid of a payable bill, which links the bill to prepayment documents:
 * rows typed "cas_paybill" are loaded from that entity, and rows of any other type from
 * "ap_paidbill". After data loads or a picker closes, loadPreEntryInfo gathers each row's y_billid
 * by type, loads those bills and hands them to setPreEntryInfo, which writes bill number,
 * currency, payee and amounts back to the rows through an id-to-row map. Clicking y_billno builds
 * a filter from the header org, counterparty, currency and the sign of an outstanding amount, then
 * opens a picker that leaves out bills already on rows of the same type. Header currency or
 * counterparty changes clear the grid, and a y_settleamt whose sign opposes y_actamt is rejected
 * and replaced.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
  * 应付关联预付Tab页
  *
 */
public class FinApBillPreEntryPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The y_billno click opens the bill picker in click(), and the grid hyperlink opens the
        // linked bill in hyperLinkClick().
        this.addClickListeners("y_billno");
        EntryGrid preEntry = this.getView().getControl("preentry");
        preEntry.addHyperClickListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // 加载预付页签信息
        this.loadPreEntryInfo();
        // loadPreEntryInfo writes the rows with setValue, so without this reset a bill that was
        // only opened would count as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read; its old value and row index drive the asstact and
        // y_billtype branches.
        Object oldValue = changeData[0].getOldValue();
        int currentIndex = changeData[0].getRowIndex();
        IDataModel model = this.getModel();
        if ("currency".equals(key)) {
            // 币别变更后清空预付分录
            model.deleteEntryData("preentry");
        } else if ("asstact".equals(key)) {
            // 往来户由已有值变更时清空预付分录
            if (oldValue != null) {
                model.deleteEntryData("preentry");
            }
        } else if ("y_billtype".equals(key)) {
            // A new bill type makes the row's linked bill meaningless, so the copied columns are
            // cleared while y_billtype keeps the new choice.
            this.clearCurrentPreEntryRow(currentIndex, model);
        }
    }

    /**
     * Clears every column filled from the referenced bill; y_unsettleamt and y_settleamt are reset
     * to zero.
     */
    private void clearCurrentPreEntryRow(int currentIndex, IDataModel model) {
        // y_billtype is not reset here, so the type just chosen stays on the row.
        model.setValue("y_billid", null, currentIndex);
        model.setValue("y_billno", null, currentIndex);
        model.setValue("y_currency", null, currentIndex);
        model.setValue("y_exchangerate", null, currentIndex);
        model.setValue("y_asstact", null, currentIndex);
        model.setValue("y_asstacttype", null, currentIndex);
        model.setValue("y_amount", null, currentIndex);
        model.setValue("y_actamt", null, currentIndex);
        // Zero rather than null lets closedCallBack treat the row as not yet settled and subtract
        // its amount without a null value.
        model.setValue("y_unsettleamt", BigDecimal.ZERO, currentIndex);
        model.setValue("y_settleamt", BigDecimal.ZERO, currentIndex);
        model.setValue("y_date", null, currentIndex);
        model.setValue("y_description", null, currentIndex);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // Lower-cased so the control key matches "y_billno" whatever case it was registered with.
        String key = c.getKey().toLowerCase();
        IDataModel model = getModel();
        if ("y_billno".equals(key)) {
            // The grid's current row is the row whose y_billno cell was clicked.
            int rowIndex = model.getEntryCurrentRowIndex("preentry");
            String billType = (String) model.getValue("y_billtype", rowIndex);
            if (StringUtils.isEmpty(billType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择预付信息的单据类型。", "FinApBillPreEntryPlugin_0", "fi-ap-formplugin", new Object[0]));
                return;
            }

            // Ids already on rows of the same bill type are collected so the picker cannot offer
            // them again; a zero id marks a row with no bill picked yet.
            int entryRowCount = model.getEntryRowCount("preentry");

            List<Long> selectedPks = new ArrayList<>(entryRowCount);

            for (int i = 0; i < entryRowCount; i++) {
                if (billType.equals(model.getValue("y_billtype", i))) {
                    Long billId = (Long) model.getValue("y_billid", i);
                    if (billId.longValue() != 0) {
                        selectedPks.add(billId);
                    }
                }
            }

            // Only "cas_paybill" uses the pay bill filter; every other type falls to the paid bill
            // filter.
            QFilter filter = "cas_paybill".equals(billType) ? getPayBillQueryFilter() : getPaidBillQueryFilter();

            // A null filter means a prerequisite message was already shown, so no picker opens.
            if (filter != null && !ObjectUtils.isEmpty(selectedPks)) {
                filter.and("id", "not in", selectedPks);
            }

            if (filter != null) {
                // Paired with closeRecOrPayBillF7 in closedCallBack, which handles the
                // "recOrPayBill" action.
                ArApRecOrPayBillHelper.showRecOrPayBillF7(billType, this.getView(), this.getPluginName(), filter);
            }
        }
    }

    private QFilter getPayBillQueryFilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String asstActType = this.getModel().getValue("asstacttype").toString();
        DynamicObject asstAct = (DynamicObject) this.getModel().getValue("asstact");
        // Returning null after the message is how click() learns to stop.
        if (asstAct == null) {
            this.getView().showMessage(ResManager.loadKDString("请先录入往来户。", "FinApBillPreEntryPlugin_1", "fi-ap-formplugin", new Object[0]));
            return null;
        } else {
            Long asstactMasterId = asstAct.getLong("masterid");
            // The counterparty is widened to every id BaseDataHelper returns for its master id, so
            // payees stored under any of those ids match.
            List<Long> asstactIds = BaseDataHelper.getBaseDataIds(asstActType, asstactMasterId);
            BigDecimal unSettleAmount = (BigDecimal) this.getModel().getValue("unsettleamount");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            QFilter filter = new QFilter("entry.settleorg", "=", org.getLong("id"));
            filter.and(new QFilter("payeetype", "=", asstActType));
            filter.and(new QFilter("payee", "in", asstactIds));
            filter.and(new QFilter("paymenttype.ispartpayment", "=", Boolean.TRUE));
            filter.and(new QFilter("paymenttype.biztype", "=", "202"));
            // The sign of the header unsettleamount picks the sign of the entry unsettled amount:
            // 500 asks for entries above zero, -200 for entries below zero.
            if (unSettleAmount.compareTo(BigDecimal.ZERO) > 0) {
                filter.and(new QFilter("entry.e_unsettledamt", ">", BigDecimal.ZERO));
            } else {
                // The positive case is already handled, so this is true only for exactly zero,
                // which stops the query with a message.
                if (unSettleAmount.compareTo(BigDecimal.ZERO) >= 0) {
                    this.getView().showMessage(ResManager.loadKDString("未结算金额不能为空。", "FinApBillPreEntryPlugin_2", "fi-ap-formplugin", new Object[0]));
                    return null;
                }
                filter.and(new QFilter("entry.e_unsettledamt", "<", BigDecimal.ZERO));
            }
            // Only pay bills in status "D" and in the bill's own currency qualify.
            filter.and(new QFilter("billstatus", "=", "D"));
            filter.and(new QFilter("currency", "=", currency.getLong("id")));

            return filter;
        }
    }

    private QFilter getPaidBillQueryFilter() {
        IDataModel model = getModel();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        String asstactType = (String)model.getValue("asstacttype");
        DynamicObject asstact = (DynamicObject)model.getValue("asstact");
        if (asstact == null) {
            this.getView().showMessage(ResManager.loadKDString("请先录入往来户。", "FinApBillPreEntryPlugin_1", "fi-ap-formplugin", new Object[0]));
            return null;
        } else {
            Long asstactMasterId = asstact.getLong("masterid");
            List<Long> asstactIds = BaseDataHelper.getBaseDataIds(asstactType, asstactMasterId);
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            BigDecimal priceTaxTotal = (BigDecimal)model.getValue("pricetaxtotal");

            // Unlike the pay bill filter, this one matches on the bill's header org, drops zero
            // unsettled entries whatever the sign, and takes the sign from pricetaxtotal.
            QFilter filter = new QFilter("org", "=", org.getLong("id"));
            filter.and("payeetype", "=", asstactType);
            filter.and("payee", "in", asstactIds);
            filter.and("currency", "=", currency.getLong("id"));
            filter.and("paymenttype.ispartpayment", "=", Boolean.TRUE);
            filter.and("paymenttype.biztype", "=", "202");
            filter.and("entry.e_unsettledamt", "<>", BigDecimal.ZERO);
            // A positive pricetaxtotal asks for paid bills with positive actpayamt, a negative one
            // for negative actpayamt.
            if (priceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
                filter.and("actpayamt", ">", BigDecimal.ZERO);
            } else {
                // Reached only when pricetaxtotal is exactly zero, which stops the query with a
                // message.
                if (priceTaxTotal.compareTo(BigDecimal.ZERO) >= 0) {
                    this.getView().showMessage(ResManager.loadKDString("未结算金额不能为空。", "FinApBillPreEntryPlugin_2", "fi-ap-formplugin", new Object[0]));
                    return null;
                }
                filter.and("actpayamt", "<", BigDecimal.ZERO);
            }
            filter.and("billstatus", "=", "C");
            return filter;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("recOrPayBill".equals(actionId)) {
            ArApRecOrPayBillHelper.closeRecOrPayBillF7(this.getModel(), "preentry", returnData);
            // Rows added from the picker hold only ids, so the bills are reloaded to fill their
            // number, currency and amounts.
            this.loadPreEntryInfo();

            // 尝试带默认值
            BigDecimal priceTaxTotal = (BigDecimal) this.getModel().getValue("pricetaxtotal");
            int count = this.getModel().getEntryRowCount("preentry");
            for (int i = 0; i < count; i++) {
                BigDecimal settleAmt = (BigDecimal) this.getModel().getValue("y_settleamt", i);
                // Subtracting first also covers filled rows, which are skipped below; for zero
                // rows this subtracts nothing.
                priceTaxTotal = priceTaxTotal.subtract(settleAmt);
                if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal unsettleAmt = (BigDecimal) this.getModel().getValue("y_unsettleamt", i);
                    // Absolute values let the same rule work for negative totals and amounts.
                    unsettleAmt = priceTaxTotal.abs().compareTo(unsettleAmt.abs()) >= 0 ? unsettleAmt : priceTaxTotal;
                    this.getModel().setValue("y_settleamt", unsettleAmt, i);
                    priceTaxTotal = priceTaxTotal.subtract(unsettleAmt);
                }
            }
        }
    }

    private void loadPreEntryInfo() {
        // Map<BillId, index>
        IDataModel model = this.getModel();
        // indexMap is keyed by bill id, so if one id appears on two rows, only the later row is
        // mapped and filled.
        int entryRowCount = model.getEntryRowCount("preentry");
        Set<Long> payBillIds = new HashSet<>(entryRowCount);
        Set<Long> paidBillIds = new HashSet<>(entryRowCount);
        Map<Long, Integer> indexMap = new HashMap<>(entryRowCount);

        for (int i = 0; i < entryRowCount; i++) {
            // y_billid is read through toString and parsed, so every row must hold an id.
            String billIdStr = model.getValue("y_billid", i).toString();
            Long billId = Long.valueOf(billIdStr);
            String billType = (String) model.getValue("y_billtype", i);
            if ("cas_paybill".equals(billType)) {
                payBillIds.add(billId);
            } else {
                paidBillIds.add(billId);
            }
            indexMap.put(billId, i);
        }

        // With no rows, neither entity is queried.
        if (payBillIds.isEmpty() && paidBillIds.isEmpty()) {
            return;
        }

        QFilter payBillIdFilter = new QFilter("id", "in", payBillIds);
        QFilter paidBillIdFilter = new QFilter("id", "in", paidBillIds);
        // Each type is loaded by its own id set with the selector fields below, joined into one
        // comma-separated list.
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                String.join(",", this.getPayBillSelector()), new QFilter[]{payBillIdFilter});

        DynamicObject[] paidBills = BusinessDataServiceHelper.load("ap_paidbill",
                String.join(",", this.getPaidBillSelector()), new QFilter[]{paidBillIdFilter});
        this.setPreEntryInfo(payBills, model, "cas_paybill", indexMap);
        this.setPreEntryInfo(paidBills, model, "ap_paidbill", indexMap);
    }

    /**
     * Pay bill fields include the entry settleorg used to pick entries, the payable amount and
     * description.
     */
    private List<String> getPayBillSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("org");
        selector.add("billno");
        selector.add("currency");
        selector.add("exchangerate");
        selector.add("payeetype");
        selector.add("payeename");
        selector.add("entry.settleorg");
        selector.add("entry.e_payableamt");
        selector.add("entry.e_actamt");
        selector.add("bizdate");
        selector.add("description");
        selector.add("entry.e_unsettledamt");
        return selector;
    }

    /**
     * Paid bill fields carry no entry settlement org, so entries are matched through the header
     * org, and usage stands in for description.
     */
    private List<String> getPaidBillSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("currency");
        selector.add("exchangerate");
        selector.add("payeetype");
        selector.add("payeename");
        selector.add("org");
        selector.add("entry.e_actamt");
        selector.add("bizdate");
        selector.add("usage");
        selector.add("entry.e_unsettledamt");
        return selector;
    }

    private void setPreEntryInfo(DynamicObject[] bills, IDataModel model, String billType, Map<Long, Integer> indexMap) {
        // An empty load leaves the rows of that type untouched.
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }

        // The form's org is compared below with each entry's settlement org.
        DynamicObject org =(DynamicObject) model.getValue("org");
        long orgId = org.getLong("id");

        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            String billNo = bill.getString("billno");
            long currencyId = bill.getLong("currency.id");
            BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
            String payeeType = bill.getString("payeetype");
            String payeeName = bill.getString("payeename");
            Date bizDate = bill.getDate("bizdate");
            // Paid bills store their text in usage, pay bills in description.
            String description = bill.getString("cas_paybill".equals(billType) ? "description" : "usage");

            BigDecimal payableAmt = BigDecimal.ZERO;
            BigDecimal actAmt = BigDecimal.ZERO;
            BigDecimal unsettleAmt = BigDecimal.ZERO;

            // The default is the bill's own org, which paid bills keep for every entry, while pay
            // bills replace it per entry with the entry's settleorg; a paid bill of another org
            // therefore sums to zero.
            long settleOrgId = bill.getLong("org.id");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                settleOrgId = "cas_paybill".equals(billType) ? row.getLong("settleorg.id") : settleOrgId;
                if (orgId == settleOrgId) {
                    // For paid bills y_amount comes from e_actamt, so it equals y_actamt.
                    payableAmt = payableAmt.add(row.getBigDecimal("cas_paybill".equals(billType) ? "e_payableamt" : "e_actamt"));
                    actAmt = actAmt.add(row.getBigDecimal("e_actamt"));
                    unsettleAmt = unsettleAmt.add(row.getBigDecimal("e_unsettledamt"));
                }
            }

            // Every loaded id came from indexMap, so the lookup finds the row it was read from.
            int currentIndex = indexMap.get(id);
            model.setValue("y_billno", billNo, currentIndex);
            model.setValue("y_currency", currencyId, currentIndex);
            model.setValue("y_exchangerate", exchangeRate, currentIndex);
            model.setValue("y_asstacttype", payeeType, currentIndex);
            model.setValue("y_asstact", payeeName, currentIndex);
            model.setValue("y_amount", payableAmt, currentIndex);
            model.setValue("y_actamt", actAmt, currentIndex);
            model.setValue("y_unsettleamt", unsettleAmt, currentIndex);
            model.setValue("y_date", bizDate, currentIndex);
            model.setValue("y_description", description, currentIndex);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 面板复制会连分录信息一起复制过来，将其删除
        this.getModel().deleteEntryData("preentry");
        // One blank row is appended so the copied bill opens with an empty prepayment line.
        this.getModel().appendEntryRow("preentry", 0, 1);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int i = e.getRowIndex();
        // Row index -1 is a header field, not a grid cell, so nothing is checked.
        if (i == -1) return;
        IDataModel m = this.getModel();
        if ("y_settleamt".equals(key)) {
            if (value == null) {
                return;
            }

            // The posted value is converted through its string form, so any numeric representation
            // is accepted.
            this.verifySettleAmt(m, e, i, new BigDecimal(value.toString()));
        }
    }

    private void verifySettleAmt(IDataModel model, BeforeFieldPostBackEvent e, int i, BigDecimal value) {
        BigDecimal amount = (BigDecimal) model.getValue("y_actamt", i);
        // A negative product means opposite signs: y_actamt 1000 with input -50 gives -50000 and
        // is rejected, while zero on either side passes.
        if (amount.multiply(value).compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showMessage(ResManager.loadKDString("输入的本次结算金额方向不能改变。", "FinApBillPreEntryPlugin_3", "fi-ap-formplugin", new Object[0]));
            // After cancelling, the cell is reset to the bill's current unsettled total, not to
            // its previous value.
            e.setCancel(true);
            long billId = (Long) model.getValue("y_billid", i);
            String billType = (String) model.getValue("y_billtype", i);
            BigDecimal unSettleAmtSum = BigDecimal.ZERO;
            DynamicObject org = (DynamicObject) model.getValue("org");
            // Without a header org, the input is still cancelled but no replacement value is
            // loaded.
            if (ObjectUtils.isEmpty(org)) {
                return;
            }

            long orgId = org.getLong("id");
            String selectors = "cas_paybill".equals(billType) ? "entry.e_unsettledamt,entry.settleorg":"entry.e_unsettledamt";

            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billType, selectors,
                    new QFilter[]{new QFilter("id", "=", billId)});

            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");

            for (DynamicObject row : entry) {
                // For pay bills only entries settled by the form's org count; paid bills count
                // every entry whatever their org.
                if (!("cas_paybill".equals(billType) && orgId != row.getLong("settleorg.id"))) {
                    unSettleAmtSum = unSettleAmtSum.add(row.getBigDecimal("e_unsettledamt"));
                }
            }

            model.setValue("y_settleamt", unSettleAmtSum, i);
            // Refreshes the cell so the replacement value shows even though the posted input was
            // cancelled.
            getView().updateView("y_settleamt", i);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        Long billId = (Long) getModel().getValue("y_billid", rowIndex);
        String billType = (String) getModel().getValue("y_billtype", rowIndex);
        if (EmptyUtils.isNotEmpty(billId)) {
            // The linked bill may have been deleted since the row was filled, so its existence is
            // checked before opening it.
            boolean isExists = QueryServiceHelper.exists(billType, billId);
            if (!isExists) {
                getView().showTipNotification(ResManager.loadKDString("对应预付款单已不存在。", "FinApBillPreEntryPlugin_4", "fi-ap-formplugin", new Object[0]));
                return;
            }
            //单据超链接管理
            BillShowParameter formshowParameter = new BillShowParameter();
            formshowParameter.setFormId(billType);
            formshowParameter.getOpenStyle().setInlineStyleCss(new StyleCss());
            formshowParameter.setPkId(billId);
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(formshowParameter);
        }
    }

}
