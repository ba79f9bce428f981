/*
 * Merges both id lists and loads the payables, then drops any payable that already has a
 * receivable sourced from it. For each remaining payable it builds the receivable header from the
 * partner org and customer, copies the chosen detail rows with a link back to each, and sums those
 * rows into header totals. All receivables are then saved in one save operation whose result goes
 * to assertResult. A payable without a partner org or customer throws before anything is saved.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * Compensating service run inside a distributed transaction: for each payable given as prepaid
 * (prePaidPks: its prepaid rows) or coordinated (coordinationPks: all its rows) it makes and saves
 * the internal partner's receivable (ar_finarbill) linked from it: the org is the supplier's
 * internal company, the customer the one whose internal company is the payable's org.
 */
public class CoordAndPrepaidECService extends BaseECService {

    private static final Log logger = LogFactory.getLog(CoordAndPrepaidECService.class);

    /**
     * Each pair names a header field and the receivable row field whose sum over the copied rows
     * becomes that header total.
     */
    private static final String[][] HEAD_AMOUNTS = {{"amount", "e_amount"}, {"localamt", "e_localamt"}, {"tax", "e_tax"},
        {"taxlocamt", "e_taxlocalamt"}, {"recamount", "e_recamount"}, {"reclocalamt", "e_reclocalamt"}};

    @Override
    protected DtxResponse doExecute(Object param, Object extra) throws Exception {
        CommonParam ecParam = (CommonParam) param;
        // Ids are compared by equals with the payables' pk values in the prepaid test below, so
        // they must be of the same type.
        Set<Object> prePaidPks = new HashSet<>(ids(ecParam.get("prePaidPks")));
        Set<Object> allPks = new HashSet<>(prePaidPks);
        allPks.addAll(ids(ecParam.get("coordinationPks")));
        logger.info("CoordAndPrepaidECService doExecute pks is :" + allPks + ", prepaid :" + prePaidPks);

        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill",
            "billno,org,asstact,currency,bizdate,detailentry.e_prepaid,detailentry.material,detailentry.quantity,"
                + "detailentry.e_amount,detailentry.e_amountbase,detailentry.e_tax,detailentry.e_taxlocalamt,"
                + "detailentry.e_pricetaxtotal,detailentry.e_pricetaxtotalbase",
            new QFilter[] { new QFilter("id", "in", allPks) });
        // A payable that already has a receivable made from it (by the other push or an earlier
        // run) gets no second one.
        Set<Long> pushedIds = QueryServiceHelper.query("ar_finarbill", "sourcebillid", new QFilter[] {
            new QFilter("sourcebilltype", "=", "ap_finapbill"), new QFilter("sourcebillid", "in", allPks) })
            .stream().map(row -> row.getLong("sourcebillid")).collect(Collectors.toSet());
        List<DynamicObject> finArBills = new ArrayList<>(finApBills.length);
        for (DynamicObject finApBill : finApBills) {
            // The payable is skipped entirely; its existing receivable is not updated.
            if (pushedIds.contains(finApBill.getLong("id"))) {
                continue;
            }
            DynamicObject supplier = finApBill.getDynamicObject("asstact");
            // The supplier's internal company becomes the receivable's org; a missing supplier or
            // internal company gives null.
            DynamicObject partnerOrg = supplier == null ? null : supplier.getDynamicObject("internal_company");
            // Customers are looked up once per payable; when several customers have the payable's
            // org as their internal company, the first one loaded is used.
            DynamicObject[] customers = BusinessDataServiceHelper.load("bd_customer", "id,name",
                new QFilter[] { new QFilter("internal_company", "=", finApBill.getLong("org.id")) });
            // Throwing here ends the run before the save, so no receivable from this call is
            // saved.
            if (partnerOrg == null || customers.length == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("应付单%s：找不到内部往来的组织或客户，无法生成协同应收单。",
                    "CoordAndPrepaidECService_0", "fi-ap-mservice"), finApBill.getString("billno")));
            }
            DynamicObject finArBill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
            finArBill.set("org", partnerOrg);
            finArBill.set("asstacttype", "bd_customer");
            finArBill.set("asstact", customers[0]);
            finArBill.set("currency", finApBill.get("currency"));
            // A payable without a business date gets the current date.
            finArBill.set("bizdate", finApBill.get("bizdate") == null ? new Date() : finApBill.get("bizdate"));
            finArBill.set("billstatus", "A");
            finArBill.set("relationpay", Boolean.TRUE);
            // The pushedIds query reads these source fields, so a later run finds this receivable
            // and skips the payable.
            finArBill.set("sourcebilltype", "ap_finapbill");
            finArBill.set("sourcebillid", finApBill.getPkValue());
            finArBill.set("sourcebillno", finApBill.getString("billno"));
            // A payable listed in both parameters is treated as prepaid.
            boolean isPrePaid = prePaidPks.contains(finApBill.getPkValue());
            DynamicObjectCollection arEntries = finArBill.getDynamicObjectCollection("entry");
            for (DynamicObject apEntry : finApBill.getDynamicObjectCollection("detailentry")) {
                // For a prepaid payable only rows flagged e_prepaid are copied, while a
                // coordinated payable copies all rows. A prepaid payable with no flagged rows
                // still gets a receivable, with no rows and zero totals.
                if (isPrePaid && !apEntry.getBoolean("e_prepaid")) {
                    continue;
                }
                DynamicObject arEntry = arEntries.addNew();
                arEntry.set("e_material", apEntry.get("material"));
                arEntry.set("e_quantity", apEntry.get("quantity"));
                arEntry.set("e_amount", apEntry.get("e_amount"));
                // Field names differ between the bills: e_amountbase becomes e_localamt, and
                // e_pricetaxtotal and e_pricetaxtotalbase become e_recamount and e_reclocalamt.
                arEntry.set("e_localamt", apEntry.get("e_amountbase"));
                arEntry.set("e_tax", apEntry.get("e_tax"));
                arEntry.set("e_taxlocalamt", apEntry.get("e_taxlocalamt"));
                arEntry.set("e_recamount", apEntry.get("e_pricetaxtotal"));
                arEntry.set("e_reclocalamt", apEntry.get("e_pricetaxtotalbase"));
                // Each receivable row links back to its payable row by source entity, bill id and
                // entry id.
                DynamicObject link = arEntry.getDynamicObjectCollection("entry_lk").addNew();
                link.set("entry_lk_stableid", "ap_finapbill");
                link.set("entry_lk_sbillid", finApBill.getPkValue());
                link.set("entry_lk_sid", apEntry.getPkValue());
            }
            for (String[] amount : HEAD_AMOUNTS) {
                // Sums over the copied rows: for example, rows of 100 and 50 give a header amount
                // of 150, and with no rows every total is zero.
                finArBill.set(amount[0], arEntries.stream().map(row -> row.getBigDecimal(amount[1])).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            finArBills.add(finArBill);
        }
        // One save call covers every receivable built, and no operation runs when the list is
        // empty.
        if (!finArBills.isEmpty()) {
            OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", "ar_finarbill",
                finArBills.toArray(new DynamicObject[0]), OperateOption.create()));
        }
        return null;
    }

    private static Collection<?> ids(Object pks) {
        // Anything that is not a collection, null included, becomes an empty list, so a missing
        // parameter means no ids.
        return pks instanceof Collection ? (Collection<?>) pks : new ArrayList<>(0);
    }
}
