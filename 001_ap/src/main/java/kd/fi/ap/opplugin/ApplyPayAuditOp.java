/*
 * Runs as the audit operation plugin for payment-apply bills. It adds a supplier pay-hold
 * validator and a pay-apply excess validator. Inside the transaction, for bills whose exchange
 * rate equals one, it copies approvalamount into aprseleamount and each entry's e_approvedamt into
 * e_approvedseleamt, so these values are saved with the audit. After the transaction it asks the
 * scm pur IBillGenericService whether isCQConfig is on; if so, it pushes the bill id with the ids
 * of entries whose supplier has issuppcolla set.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ap.validator.SupplierPayHoldValidator;
import kd.fi.arapcommon.validator.PayApplyExcessValidator;

public class ApplyPayAuditOp extends ApBaseBillOp {

    private static final Log log = LogFactory.getLog(ApplyPayAuditOp.class);

    /**
     * Both validators are added after those of the base class and run on each bill being audited.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        log.info("ApplyPayAuditOp.onAddValidators start");
        e.addValidator(new SupplierPayHoldValidator());
        e.addValidator(new PayApplyExcessValidator());
        log.info("ApplyPayAuditOp.onAddValidators end");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        log.info("ApplyPayAuditOp.beginOperationTransaction start");
        DynamicObject[] entities = e.getDataEntities();
        // The correction runs at transaction start so the copied amounts are written in the same
        // transaction as the audit.
        locAmountFieldCorrection(entities);
        log.info("ApplyPayAuditOp.beginOperationTransaction end");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        log.info("ApplyPayAuditOp.afterExecuteOperationTransaction start");
        DynamicObject[] payApplys = e.getDataEntities();
        for (DynamicObject payApply : payApplys) {
            // Each bill is pushed on its own. Any exception is logged at info level and swallowed,
            // so one failing bill does not stop the pushes for the rest or fail the operation.
            try {
                pushBillToPurPayApply(payApply);
            } catch (Exception exc) {
                log.info(exc.getMessage());
            }
        }
        log.info("ApplyPayAuditOp.afterExecuteOperationTransaction end");
    }

    /**
     * Adds to the loaded fields those read here, such as exchangerate, approvalamount,
     * e_approvedamt, e_asstacttype and e_asstact.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("applyamount");
        lst.add("settleorg");
        lst.add("approvalamount");
        lst.add("paystatus");
        lst.add("billstatus");
        lst.add("e_paidamt");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("e_approvedamt");
        lst.add("e_asstacttype");
        lst.add("e_asstact");
        lst.add("e_approvedseleamt");
        lst.add("settleorg");
        lst.add("aprseleamount");
        lst.add("exchangerate");

        lst.add("entry.seq");
        lst.add("entry_lk");
        lst.add("entry_lk_sbillid");
        lst.add("entry_lk_sid");
        lst.add("entry.e_corebillid");
        lst.add("entry.e_corebillno");
        lst.add("entry.e_corebillentryid");
        lst.add("entry.e_corebilltype");
        lst.add("entry.e_paymenttype");
    }

    private void pushBillToPurPayApply(DynamicObject payApply) {
        Map<String, Object> param = new HashMap<>();
        // The service is queried once per bill; when it returns false, no entries are read and
        // nothing is pushed.
        Boolean isCQConfig = (Boolean)DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig", new Object[0]);
        if (!isCQConfig) {
            return;
        }
        List<Object> entryIds = getSuppCollaEntries(payApply);
        if (ObjectUtils.isEmpty(entryIds)) {
            return;
        }
        param.put("entryids", entryIds);
        param.put("id", payApply.getLong("id"));
        // The pur service receives one map holding the entry id list under "entryids" and the bill
        // id under "id".
        DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                "pushBillToPurPayApply", new Object[]{param});
    }

    /**
     * Maps each entry whose e_asstacttype is bd_supplier to its counterparty id, drops suppliers
     * whose issuppcolla is false, and returns the remaining entry ids. If any supplier entry has
     * no counterparty, the whole bill yields an empty list. Example: entry 1 on supplier 10
     * (issuppcolla true), entry 2 on supplier 20 (false) and entry 3 on a non-supplier row give
     * [1].
     */
    private List<Object> getSuppCollaEntries(DynamicObject payApply) {
        DynamicObjectCollection entries = payApply.getDynamicObjectCollection("entry");
        Map<Long, Long> map = new HashMap<>(entries.size());
        Map<Long, Long> finalMap = new HashMap<>(entries.size());
        List<Object> entryIds = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            if (!"bd_supplier".equals(entry.getString("e_asstacttype"))) {
                continue;
            }
            long entryId = entry.getLong("id");
            DynamicObject asstact = entry.getDynamicObject("e_asstact");
            if (ObjectUtils.isEmpty(asstact)) {
                return new ArrayList<>();
            }
            long asstactId = asstact.getLong("id");
            map.put(entryId, asstactId);
        }
        List<Long> asstactIds = new ArrayList<>(map.size());
        map.entrySet().stream().forEach(mapEntry -> asstactIds.add(mapEntry.getValue()));
        Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,issuppcolla", new QFilter[]{new QFilter("id", "in", asstactIds)});
        for (Map.Entry<Object, DynamicObject> entry : suppliers.entrySet()) {
            DynamicObject supplier = entry.getValue();
            if (!supplier.getBoolean("issuppcolla")) {
                Long supplierId = supplier.getLong("id");
                // removeAll drops every occurrence of the id, so all entries sharing a
                // non-collaborative supplier are excluded. Ids the load does not return stay in
                // the list, and their entries are kept.
                asstactIds.removeAll(new ArrayList<>(Collections.singletonList(supplierId)));
            }
        }
        // Keeps only entries whose supplier id is still in asstactIds; finalMap is keyed by entry
        // id, so each entry appears once.
        map.entrySet().stream()
                .filter(mapEntry -> asstactIds.stream().anyMatch(id -> id.equals(mapEntry.getValue())))
                .forEach(mapEntry -> {
            Long previous = finalMap.put(mapEntry.getKey(), mapEntry.getValue());
        });
        // The returned ids follow HashMap key order, not entry sequence.
        for (Long key : finalMap.keySet()) {
            entryIds.add(key);
        }
        return entryIds;
    }

    private void locAmountFieldCorrection(DynamicObject[] entities) {
        for (DynamicObject bill : entities) {
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            // compareTo ignores scale, so 1 and 1.0000 both qualify. A rate of 1.0000 with
            // approvalamount 500 sets aprseleamount to 500, while a rate of 7.1 leaves both
            // amounts unchanged.
            if (rate.compareTo(BigDecimal.ONE) == 0) {
                bill.set("aprseleamount", bill.getBigDecimal("approvalamount"));
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    entry.set("e_approvedseleamt", entry.getBigDecimal("e_approvedamt"));
                }
            }
        }
    }
}
