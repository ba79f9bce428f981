/*
 * Links payable finance bills (ap_finapbill) with received invoices (ap_invoice). A caller first
 * passes the selected bills of one kind to showInvoiceF7 or showFinApF7, which validates them and
 * returns a filtered picker list of the other kind. When that picker closes, closedCallBack merges
 * the picked keys with the other side's keys read from the page cache, locks both key sets, and
 * runs the view's "assign" operation. The page cache entries "finPks" and "invPks" are the only
 * state shared between the two steps.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.AsstactTypeEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.service.log.ServiceInvokeLog;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

public class InvoiceAssignService {

    private static final Log logger = LogFactory.getLog(InvoiceAssignService.class);

    /**
     * Shows a tip and returns null when validation fails; returns null without a tip when no rows
     * are given. Only rows[0] shapes the invoice filter, and the invoice list always allows
     * multi-select.
     */
    public ListShowParameter showInvoiceF7(IFormView view, DynamicObject[] rows) {
        if (EmptyUtils.isEmpty(rows)) {
            return null;
        }
        String message = validateFin(rows);

        if (EmptyUtils.isEmpty(message)){
            return showInvoiceForm(rows[0]);
        }
        view.showTipNotification(message);
        return null;
    }

    /**
     * The finance-bill list allows multi-select only when exactly one invoice is selected; with
     * several invoices it allows a single pick. validateInvoice has already checked that several
     * invoices share org, contact type, supplier, currency and amount sign, so filtering on
     * rows[0] fits all of them.
     */
    public ListShowParameter showFinApF7(IFormView view, DynamicObject[] rows) {
        if (EmptyUtils.isEmpty(rows)) {
            return null;
        }
        String message = validateInvoice(rows);
        if (EmptyUtils.isEmpty(message)){
            return showFinApForm(rows[0], rows.length <= 1);
        }
        view.showTipNotification(message);
        return null;
    }

    @ServiceInvokeLog
    public void closedCallBack(AbstractFormPlugin plugin, String actionId, Object returnData) {

        if(EmptyUtils.isEmpty(actionId) || EmptyUtils.isEmpty(returnData)){
            return;
        }
        logger.info("InvoiceAssginHelper#closedCallBack actionId is : " + actionId);
        // "invoiceF7" means the closed list showed invoices, so picked keys are invoice keys and
        // finance keys come from the cache; any other action id is read the opposite way.
        boolean isFinAssgin = "invoiceF7".equals(actionId);
        ListSelectedRowCollection rowList = (ListSelectedRowCollection) returnData;
        Set<Long> finPks = new HashSet<>(64);
        Set<Long> invPks = new HashSet<>(64);
        // 整理结果
        for (ListSelectedRow listSelectedRow : rowList) {
            // Assumes every picked row's primary key is a Long; another key type makes this cast
            // throw.
            Long billId = (Long) listSelectedRow.getPrimaryKeyValue();
            if (isFinAssgin) {
                invPks.add(billId);
            } else {
                finPks.add(billId);
            }
        }
        // 另一方单据的主键取自页面缓存
        if (isFinAssgin) {
            // This replaces the set built in the loop, which stays empty in this branch.
            finPks = JsonUtils.jsonToObj(plugin.getPageCache().get("finPks"), Set.class);
        } else {
            invPks = JsonUtils.jsonToObj(plugin.getPageCache().get("invPks"), Set.class);
        }
        logger.info(String.format("InvoiceAssginHelper#closedCallBack finPks:%s,invPks:%s", finPks,invPks));
        // If either side has no keys, nothing is locked and no assignment runs.
        if (EmptyUtils.isEmpty(finPks) || EmptyUtils.isEmpty(invPks)){
            return;
        }
        // Finance bills are locked before invoices and released in reverse order. If the second
        // lock throws, the first set is released before the exception propagates.
        MutexLockHelper.requireMutex("ap_finapbill", finPks, "assigninvoice", ResManager.loadKDString("并发冲突，财务应付单申请互斥锁失败，稍后再试", "InvoiceAssignService_0", "fi-ap-business", new Object[0]));
        try {
            MutexLockHelper.requireMutex("ap_invoice", invPks, "assigninvoice", ResManager.loadKDString("并发冲突，收票单申请互斥锁失败，稍后再试", "InvoiceAssignService_1", "fi-ap-business", new Object[0]));
        } catch (RuntimeException e) {
            MutexLockHelper.batchRelease("ap_finapbill", finPks, "assigninvoice");
            throw e;
        }
        try {
            // The option carries only the keys picked in the closed list, under the variable named
            // after that side.
            OperateOption operate = OperateOption.create();
            if (isFinAssgin) {
                operate.setVariableValue("invPks", JsonUtils.objToJson(invPks));
            } else {
                operate.setVariableValue("finPks", JsonUtils.objToJson(finPks));
            }
            // Form views are refreshed before assigning; list views skip the refresh.
            if(!(plugin instanceof AbstractListPlugin)){
                plugin.getView().invokeOperation("refresh");
            }
            plugin.getView().invokeOperation("assign", operate);
        } finally {
            MutexLockHelper.batchRelease("ap_invoice", invPks, "assigninvoice");
            MutexLockHelper.batchRelease("ap_finapbill", finPks, "assigninvoice");
            logger.info("InvoiceAssginHelper#closedCallBack batchRelease over.");
        }
    }


    /**
     * Returns the message of the first failing check on the first failing row, or null when all
     * rows pass, including for an empty array. Per row, a zero uninvoiced amount is checked first,
     * then an invoice source bill type, then the saved status.
     */
    public String validateFin(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (BigDecimal.ZERO.compareTo(row.getBigDecimal("uninvoicedamt")) == 0) {
                return ResManager.loadKDString("财务应付单:%s表头未开票应付金额为0,无法指定！","InvoiceAssignService_2",  "fi-ap-business", row.getString("billno"));
            }
            if ("ap_invoice".equals(row.getString("sourcebilltype"))) {
                return ResManager.loadKDString("上游单据已是收票单，不能指定发票！","InvoiceAssignService_3",  "fi-ap-business");
            }
            if (BillStatusEnum.SAVE.getValue().equals(row.getString("billstatus"))) {
                return ResManager.loadKDString("暂存态的单据不允许指定发票！", "InvoiceAssignService_4",  "fi-ap-business");
            }
        }
        return null;
    }

    /**
     * Per-row checks come first and return on the first failure. The cross-row consistency checks
     * run only when more than one row is given.
     */
    public String validateInvoice(DynamicObject[] rows) {

        Set<Long> orgIds = new HashSet<>(8);
        Set<String> asstactTypes = new HashSet<>(8);
        Set<Long> asstactIds = new HashSet<>(8);
        Set<Long> currencyIds = new HashSet<>(8);
        Set<Integer> amountDirections = new HashSet<>(2);

        for (DynamicObject row : rows) {
            // The sign of this amount feeds the direction check below.
            BigDecimal unRelatedAmt = row.getBigDecimal("unrelatedamt");
            if (BigDecimal.ZERO.compareTo(row.getBigDecimal("unrelatedamt")) == 0) {
                return ResManager.loadKDString("收票单:%s表头未关联金额为0,无法指定！", "InvoiceAssignService_5",  "fi-ap-business", row.getString("billno"));
            }
            if (!BillStatusEnum.AUDIT.getValue().equals(row.getString("billstatus"))) {
                return ResManager.loadKDString("请选择审核状态单据！", "InvoiceAssignService_6",  "fi-ap-business");
            }
            String invoiceStatus = row.getString("invoicestatus");
            // An empty status or "0" passes; any other value is rejected.
            if (StringUtils.isNotEmpty(invoiceStatus) && !"0".equals(invoiceStatus)) {
                return ResManager.loadKDString("%s：发票状态为异常/红冲/作废/失控，不允许指定应付！", "InvoiceAssignService_7",  "fi-ap-business", row.getString("billno"));
            }
            if (row.getBoolean("ismatched")) {
                return ResManager.loadKDString("收票单已存在匹配记录，不允许进行指定应付操作。", "InvoiceAssignService_9",  "fi-ap-business");
            }
            // The sets are filled only for multi-row selections, since a single row cannot
            // conflict with itself.
            if (rows.length > 1) {
                orgIds.add(row.getLong("org.id"));
                asstactTypes.add(row.getString("asstacttype"));
                asstactIds.add(row.getLong("receivablessupp.id"));
                currencyIds.add(row.getLong("currency.id"));
                amountDirections.add(unRelatedAmt.signum());
            }
        }
        if (rows.length == 1) {
            return null;
        }
        // Mixed org, contact type, supplier or currency is reported before mixed amount sign.
        if (orgIds.size() > 1 || asstactTypes.size() > 1 || asstactIds.size() > 1 || currencyIds.size() > 1) {
            return ResManager.loadKDString("请选择结算组织+往来类型+往来户+结算币别相同的收票单进行指定应付。", "InvoiceAssignService_10",  "fi-ap-business");
        }
        // Example: unrelated amounts 100 and -20 give signs {1, -1}, so the set size is 2 and this
        // message is returned.
        if(amountDirections.size() > 1){
            return ResManager.loadKDString("请选择金额方向相同的收票单进行指定应付。", "InvoiceAssignService_11",  "fi-ap-business");
        }
        return null;
    }

    /**
     * Builds the invoice list filter from one finance bill. The filter requires the same org and
     * currency, unrelated-amount sign matching the bill's uninvoiced sign, empty or "0" invoice
     * status, billstatus "C", no match record, the same contact type when one is set, and the same
     * supplier.
     */
    private ListShowParameter showInvoiceForm(DynamicObject row) {

        ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_invoice", true, 2);
        ListFilterParameter lfp = new ListFilterParameter();

        DynamicObject org = row.getDynamicObject("org");
        QFilter qfilter = new QFilter("org", QCP.equals, org.getPkValue());
        BigDecimal uninvoicedamt = row.getBigDecimal("uninvoicedamt");
        // Example: uninvoiced 500 lists invoices with unrelated amount above zero, and -500 lists
        // those below zero. Zero falls to "<", but validateFin has already rejected zero amounts.
        if (uninvoicedamt.compareTo(BigDecimal.ZERO) > 0){
            qfilter.and(new QFilter("unrelatedamt", ">", BigDecimal.ZERO));
        } else {
            qfilter.and(new QFilter("unrelatedamt", "<", BigDecimal.ZERO));
        }
        // This mirrors validateInvoice's status rule, so listed invoices pass that check.
        qfilter.and(new QFilter("invoicestatus", QCP.in, new String[]{"0",""}));
        qfilter.and(new QFilter("billstatus", "=", "C"));
        qfilter.and(new QFilter("ismatched", QCP.equals, Boolean.FALSE));
        String asstacttype = row.getString("asstacttype");
        if (!EmptyUtils.isEmpty(asstacttype)) {
            qfilter.and(new QFilter("asstacttype", QCP.equals, asstacttype));
        }
        DynamicObject asstact = row.getDynamicObject("asstact");
        // A missing contact throws a business exception instead of returning null.
        if (ObjectUtils.isEmpty(asstact)) {
            throw new KDBizException(ResManager.loadKDString("请选择往来户", "InvoiceAssignService_12",  "fi-ap-business"));
        }
        // For the bd_supplier contact type, suppliers are compared by master id, so any supplier
        // record sharing that master id matches. Other types compare the primary key directly.
        if(AsstactTypeEnum.bd_supplier.getValue().equals(asstacttype)) {
            qfilter.and(new QFilter("receivablessupp.masterid", QCP.equals, asstact.get("masterid")));
        } else {
            qfilter.and(new QFilter("receivablessupp", QCP.equals, asstact.getPkValue()));
        }
        qfilter.and(new QFilter("currency",QCP.equals,row.getLong("currency.id")));

        lfp.setFilter(qfilter);
        lsp.setListFilterParameter(lfp);
        return lsp;
    }

    /**
     * This is the mirror of showInvoiceForm for one invoice. Here the contact comes from
     * receivablessupp and is always compared by primary key, whatever the contact type.
     */
    private ListShowParameter showFinApForm(DynamicObject row, boolean isMultiSelect) {

        ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_finapbill", isMultiSelect, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        DynamicObject org = row.getDynamicObject("org");
        QFilter qfilter = new QFilter("org", QCP.equals, org.getPkValue());
        qfilter.and(new QFilter("billstatus", "=", "C"));
        String asstacttype = row.getString("asstacttype");
        BigDecimal unrelatedamt = row.getBigDecimal("unrelatedamt");
        // The invoice's unrelated-amount sign selects the sign of uninvoicedamt. A positive amount
        // lists bills with uninvoicedamt above zero; otherwise it lists bills below zero.
        if (unrelatedamt.compareTo(BigDecimal.ZERO) > 0){
            qfilter.and(new QFilter("uninvoicedamt", ">", BigDecimal.ZERO));
        } else {
            qfilter.and(new QFilter("uninvoicedamt", "<", BigDecimal.ZERO));
        }
        if (!EmptyUtils.isEmpty(asstacttype)) {
            qfilter.and(new QFilter("asstacttype", QCP.equals, asstacttype));
        }
        DynamicObject asstact = row.getDynamicObject("receivablessupp");
        if(ObjectUtils.isEmpty(asstact)){
            throw new KDBizException(ResManager.loadKDString("请选择往来户", "InvoiceAssignService_12",  "fi-ap-business"));
        }
        // The invoice's receivablessupp key is compared with the bill's asstact field.
        qfilter.and(new QFilter("asstact", QCP.equals, asstact.getPkValue()));
        qfilter.and(new QFilter("currency",QCP.equals,row.getLong("currency.id")));

        lfp.setFilter(qfilter);
        lsp.setListFilterParameter(lfp);
        return lsp;
    }
}
