/*
 * Blocks reverse-audit or withdrawal of payable bills while invoices are still assigned to them.
 * validate first runs two bulk lookups: the collect-type invoices referenced by the bills' invoice
 * entries, keyed by id, and the ids of candidate bills that appear in some invoice's finance
 * entries. It then walks the bills twice. The first pass checks bills with no invoice entries, and
 * checks each invoice entry's source type against the org's ap_033 parameter. The second pass
 * compares collect-type invoice entries with the loaded invoice's finance entries and amounts. One
 * bill can collect several error messages.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Arrays;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * @Description 应付反审核时校验
 */
public class FinApBillAnti4AssignValidator extends AbstractValidator {

    /**
     * 应付反审核校验发票指定信息 <br>
     * 应付单不能反审核的情况： <br>
     * 1、存在发票指定应付（发票分录为空且已开票），且该应付单已被发票指定 <br>
     * 2、存在指定发票，系统参数ap_033未启用，且单据状态为C <br>
     * 3、已被收票单指定 <br>
     * 4、发票联已指定应付，或发票联的已指定金额与价税合计金额不一致
     */
    @Override
    public void validate() {
        // 当前单据所属组织的系统参数 key:组织Id value:参数ap_033的值
        Map<Long, Boolean> paramMap = new HashMap<>(8);

        // Both lookups query in bulk before the loops, so the per-bill checks below only do map
        // and set lookups.
        Map<Long, DynamicObject> collectInvoiceMap = getCollInvoices();
        Set<Long> mutiAssignInvApIds = getMutiAssignInvApIds();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
            // Same candidate condition as in getMutiAssignInvApIds, so the two must change
            // together.
            if (invEntrys.isEmpty() && !"ap_invoice".equals(info.getString("sourcebilltype"))) {// 一对一指定时，不存在指定信息
                // A total that differs from the uninvoiced amount means part of the bill is
                // invoiced. For example, total 100 and uninvoiced 100 compare equal, so no error
                // is added even if the id is in the set.
                BigDecimal pricetaxtotal = info.getBigDecimal("pricetaxtotal");
                BigDecimal uninvoicedamt = info.getBigDecimal("uninvoicedamt");
                // 存在发票指定数据，且单据已被发票指定，不能进行反审核
                if (pricetaxtotal.compareTo(uninvoicedamt) != 0 && mutiAssignInvApIds.contains(info.getLong("id"))) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("存在发票指定应付，请先取消指定！",
                                    "FinApBillAnti4AssignOp_2", "fi-ap-opplugin"));
                }
            }

            // 存在指定发票，且系统参数ap_033未启用，不能进行反审核
            // 已被收票单指定，不能进行反审核
            String billStatus = info.getString("billstatus");
            // The org id keys paramMap; only the first bill of each org in the batch calls the
            // helper, and later bills reuse the cached Boolean.
            Long orgPk = info.getDynamicObject("org").getLong("id");
            Boolean param = paramMap.get(orgPk);
            if (param == null) {
                param = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_033");
                paramMap.put(orgPk, param);
            }
            for (DynamicObject invRow : invEntrys) {
                String iSrcType = invRow.getString("i_srctype");
                // Boolean.FALSE.equals means a null parameter value does not block; all three
                // conditions must hold.
                if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType) && Boolean.FALSE.equals(param) && "C".equals(billStatus)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在指定发票，请先取消指定！", "FinApBillAnti4AssignOp_0",
                            "fi-ap-opplugin"));
                }
                // Blocks regardless of ap_033 or status, and each matching row adds its own
                // message, so two such rows give two messages.
                if (InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(iSrcType)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("已被收票单指定，请先从收票单处取消指定！", "FinApBillAnti4AssignOp_1",
                            "fi-ap-opplugin"));
                }
            }
        }

        // The operation key "unsubmit" gets the withdraw wording and every other key gets the
        // reverse-audit wording; the %1$s and %2$s placeholders are filled per row with invoice
        // code and number.
        StringBuilder errorMessage =
                new StringBuilder("unsubmit".equals(getOperateKey()) ? ResManager.loadKDString(
                        "撤销失败。由于发票代码%1$s，发票号码%2$s的收票单撤销失败：", "FinApBillAnti4AssignValidator_0", "fi-ap-opplugin")
                        : ResManager.loadKDString("反审核失败。由于发票代码%1$s，发票号码%2$s的收票单反审核失败：",
                                "FinApBillAnti4AssignValidator_1", "fi-ap-opplugin"));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject apBill = dataEntity.getDataEntity();
            DynamicObjectCollection invEntrys = apBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntrys) {
                DynamicObject collectInvoice = collectInvoiceMap.get(invRow.getLong("invid"));
                // Only the two source types that getCollInvoices loaded are checked here.
                if (!InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))
                        && !InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue()
                        .equals(invRow.getString("i_srctype"))) {
                    continue;
                }

                // A row whose invid matched no loaded invoice is skipped without error.
                if (collectInvoice == null) {
                    continue;
                }

                DynamicObjectCollection finEntries = collectInvoice.getDynamicObjectCollection("finentry");
                // Any finance entry on the invoice means it is assigned to a payable and blocks
                // the bill.
                if (!finEntries.isEmpty()) {// 存在财务应付
                    String rowMessage = errorMessage + ResManager.loadKDString("已指定应付不能反审核，请先取消指定", "InvoiceUnauditValidator_2",
                            "fi-ap-opplugin");
                    addErrorMessage(dataEntity,
                            String.format(rowMessage, invRow.getString("i_invoicecode"),
                                    invRow.getString("i_invoiceno")));
                } else if (invRow.getBigDecimal("i_usedamt")
                        .add(collectInvoice.getBigDecimal("unrelatedamt"))
                        .compareTo(collectInvoice.getBigDecimal("pricetaxtotal")) != 0) {
                    // The reason text is appended to the prefix before String.format fills code
                    // and number.
                    String rowMessage = errorMessage + ResManager.loadKDString("财务应付已指定不能反审核，请先取消指定", "InvoiceUnauditValidator_3",
                            "fi-ap-opplugin");
                    // Reached when the row's used amount plus the invoice's unrelated amount
                    // differs from the invoice total. For example, 60 + 40 against 100 passes,
                    // while 60 + 30 against 100 adds this error.
                    addErrorMessage(dataEntity,
                            String.format(rowMessage, invRow.getString("i_invoicecode"),
                                    invRow.getString("i_invoiceno")));
                }

            }
        }
    }

    /**
     * 获取发票联的主键与单据的对应关系
     *
     * @return  key:发票联id value:发票联对象
     */
    private Map<Long, DynamicObject> getCollInvoices() {
        // A set, so an invoice shared by several bills or rows is queried once.
        Set<Long> allCollectInvoiceIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntrys) {
                String iSrcType = invRow.getString("i_srctype");
                if (!InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)
                        && !InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(iSrcType)) {
                    continue;
                }

                allCollectInvoiceIds.add(invRow.getLong("invid"));
            }
        }

        // No collect-type rows means no query; validate then finds nothing in the map.
        if (allCollectInvoiceIds.isEmpty()) {
            return new HashMap<>(2);
        }

        // Loads only the id, the two amounts and the finance entry ids that validate reads.
        DynamicObject[] allCollectInvoice = BusinessDataServiceHelper.load("ap_invoice",
                "id,unrelatedamt,pricetaxtotal,finentry.id",
                new QFilter[] {new QFilter("id", "in", allCollectInvoiceIds)});

        return Arrays.stream(allCollectInvoice)
                .collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
    }

    /**
     * 获取已被发票指定的应付单id <br>
     * 步骤1：找出发票分录为空、非由发票生成且价税合计与未开票金额不一致的应付单<br>
     * 步骤2：在这些应付单的组织下，查询财务应付分录指定了步骤1中单据的发票，返回被指定的应付单id<br>
     *
     * @return  已被发票指定的应付单id
     */
    private Set<Long> getMutiAssignInvApIds() {
        // Collects candidate bill ids with the same condition validate uses, plus their orgs to
        // narrow the query.
        Set<Long> finApBillIds = new HashSet<>(64);
        Set<Long> orgIds = new HashSet<>(64);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
            if (invEntrys.isEmpty() && !"ap_invoice".equals(info.getString("sourcebilltype"))) {// 一对一指定时，不存在指定信息
                BigDecimal pricetaxtotal = info.getBigDecimal("pricetaxtotal");
                BigDecimal uninvoicedamt = info.getBigDecimal("uninvoicedamt");
                if (pricetaxtotal.compareTo(uninvoicedamt) != 0) {
                    finApBillIds.add(info.getLong("id"));
                    orgIds.add(info.getLong("org.id"));
                }
            }
        }
        // No candidates means an empty set without querying.
        if (finApBillIds.isEmpty()) {
            return new HashSet<>(2);
        }

        // 本组织下被这些财务应付指定的发票
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("finentry.finid", "in", finApBillIds));
        // Invoices in the candidates' orgs whose finance entries point at a candidate bill; the
        // finid values returned form the set that validate checks membership against.
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "finentry.finid", new QFilter[] {filter});
        return invoices.stream().map(inv -> inv.getLong("finentry.finid")).collect(Collectors.toSet());
    }

}
