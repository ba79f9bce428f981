/*
 * Blocks submission of a bill whose invoice rows ("inventry") no longer agree with the invoices
 * they point to, when the organization's AP parameter ap_021 is on. validate first loads every
 * referenced invoice once through getInvoiceMap. It then walks each bill's rows and applies a rule
 * chosen by the row's source type, comparing the row's price-tax total, used and usable amounts
 * with the invoice's total and unoccupied (unrelated) amount. Every failure adds the same
 * localized message and breaks out of that bill's row loop, so each bill gets at most one error
 * from this validator.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 费用发票 来源发票或指定发票时，发票的价税合计金额不能大于未关联金额
 */
public class FinInvAmtValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Only the submit operation is checked; any other operation key returns before any
        // parameter or invoice query.
        if(!"submit".equals(operateKey)) {
            return;
        }

        // Caches the ap_021 parameter per organization, so bills of the same organization in one
        // batch read it only once.
        Map<Long, Boolean> checkInvoiceMap = new HashMap<>(8);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The invoices are loaded before any organization's parameter is known, so the query runs
        // for the whole batch even when the check is off everywhere.
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap();

        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            //查询应付单组织科目参数 ：校验发票
            Long orgPk = bill.getLong("org.id");
            Boolean checkInvoiceAmount = checkInvoiceMap.get(orgPk);
            // A missing cache entry triggers the parameter lookup, and the value found is stored
            // for later bills of the same organization.
            if(EmptyUtils.isEmpty(checkInvoiceAmount)) {
                checkInvoiceAmount = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_021");
                checkInvoiceMap.put(orgPk, checkInvoiceAmount);
            }

            DynamicObjectCollection invEntrys = bill.getDynamicObjectCollection("inventry");
            // Bills whose organization has the check off, or that have no invoice rows, are
            // skipped entirely.
            if (!checkInvoiceAmount || invEntrys.isEmpty()) {
                 continue;
            }

            for(DynamicObject invEntry : invEntrys) {
                String srcType = invEntry.getString("i_srctype");
                Long invId = invEntry.getLong("invid");
                BigDecimal useAmt = invEntry.getBigDecimal("i_usedamt");
                BigDecimal invEntryAmt = invEntry.getBigDecimal("i_pricetaxtotal");
                BigDecimal canUseAmt = invEntry.getBigDecimal("i_canuseamt");

                //来源发票：一对一：本单价税合计=发票未占金额=发票可用金额； 一对多：本单价税合计=发票可用金额=发票未占金额
                //协同转入：费用单：本单价税合计=发票可用金额=发票未占金额
                if(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(srcType) || InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(srcType)) {
                    // Collected and supplier-coordinated invoices must be wholly unoccupied and
                    // matched exactly. For example, an invoice total of 1000 with unrelated 1000
                    // and a row total of 1000 passes, while unrelated 600 or a row total of 900
                    // fails. An invoice that was not found is skipped, not reported.
                    DynamicObject invoice = invoiceMap.get(invId);
                    if(invoice == null) {
                        continue;
                    }

                    BigDecimal invAmt = invoice.getBigDecimal("pricetaxtotal");
                    BigDecimal unrelatedamt = invoice.getBigDecimal("unrelatedamt");

                    if(invAmt.compareTo(unrelatedamt) != 0 || invEntryAmt.compareTo(invAmt) != 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。", "FinInvAmtValidator_0", "fi-ap-opplugin"));
                        break;
                    }
                }

                // 一步法业务 发票
                if(InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(srcType) && (invEntryAmt.compareTo(canUseAmt) != 0)) {
                    // One-step coordinated invoices are checked only against the row's own usable
                    // amount, without the queried invoice: a row total of 500 with usable 500
                    // passes, while usable 450 fails.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。", "FinInvAmtValidator_0", "fi-ap-opplugin"));
                    break;
                }

                //指定发票:本单价税合计小于发票未占金额(发票可用金额)；
                //来源应付单：一开始选择发票,本单价税合计小于发票未占金额(发票可用金额)
                //                      一开始未选择发票，本单价税合计等于发票未占金额(发票可用金额)
                if(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(srcType) || InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(srcType)){
                    // For assigned invoices and assigned payable bills, a missing invoice is an
                    // error. Only rows whose used amount is zero are checked further, and then the
                    // invoice must still be untouched, with unrelated equal to its total; rows
                    // with a nonzero used amount pass here.
                    DynamicObject invoice = invoiceMap.get(invId);
                    if (invoice == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。", "FinInvAmtValidator_0", "fi-ap-opplugin"));
                        break;
                    }

                    BigDecimal invAmt = invoice.getBigDecimal("pricetaxtotal");
                    BigDecimal unrelatedamt = invoice.getBigDecimal("unrelatedamt");
                    //一开始未选择发票
                    if (useAmt.compareTo(BigDecimal.ZERO) == 0 ) {
                        //发票未占金额=发票价税合计
                        if(unrelatedamt.compareTo(invAmt) != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。", "FinInvAmtValidator_0", "fi-ap-opplugin"));
                            break;
                        }
                    }
                }

                //费用单来源下游应付单：发票占用：按来源发票, 一对一：已占用金额=发票未占金额=发票可用金额；一对多：发票可用金额=发票未占金额>0
                if (InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(srcType)){
                    // Rows occupied by invoice accept an invoice that is either fully unoccupied
                    // or fully occupied: with a total of 1000, unrelated 1000 or 0 passes and 400
                    // fails. A missing invoice is an error.
                    DynamicObject invoice = invoiceMap.get(invId);
                    if (invoice == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。", "FinInvAmtValidator_0", "fi-ap-opplugin"));
                        break;
                    }

                    BigDecimal invAmt = invoice.getBigDecimal("pricetaxtotal");
                    BigDecimal unrelatedamt = invoice.getBigDecimal("unrelatedamt");

                    if (unrelatedamt.compareTo(invAmt) != 0 && unrelatedamt.compareTo(BigDecimal.ZERO) != 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。", "FinInvAmtValidator_0", "fi-ap-opplugin"));
                        break;
                    }
                }
            }
        }

    }

    private Map<Long,DynamicObject> getInvoiceMap(){
        // Gathers the distinct invoice ids from every bill's rows, whatever the source type or
        // organization parameter, so that one query serves the whole batch.
        ExtendedDataEntity[] dataEntities = this.dataEntities;

        Set<Long> invoiceIds = new HashSet<>(64);
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObjectCollection invEntry = dataEntity.getDataEntity().getDynamicObjectCollection("inventry");
            for(DynamicObject invRow : invEntry) {
                invoiceIds.add(invRow.getLong("invid"));
            }
        }

        // When there are no rows at all, no query is made; an empty map is returned, so every
        // lookup yields null.
        if(invoiceIds.isEmpty()) {
            return new HashMap<>(2);
        }

        // Only the id, total and unrelated amount are fetched, which are the only invoice fields
        // that validate reads.
        DynamicObjectCollection invoices = QueryServiceHelper.query(
                "ap_invoice",
                "id,pricetaxtotal,unrelatedamt",
                new QFilter[] {
                        new QFilter("id", "in", invoiceIds),
                });

        // Keys each invoice by id. Ids not found in ap_invoice are absent from the map, and
        // validate then skips the row or reports an error depending on the source type.
        return invoices.stream().collect(Collectors.toMap(v -> v.getLong("id"), Function.identity()));
    }
}
