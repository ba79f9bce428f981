/*
 * Rejects invoices that have invoice-match records pointing at payables. All match records for the
 * batch are loaded in one call and their payable ids are grouped per invoice. The ids are resolved
 * to bill numbers with one query. Each matched invoice then gets one message listing those
 * numbers, comma-separated.
 */
package kd.fi.ap.validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 如果是发票匹配直接生成应付单的，得先处理掉应付单，才能修改收票登记
 */
public class InvoiceUnsubmitValidator4Match  extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Long[] invoiceBillPks = Stream.of(dataEntities).map(inv -> (Long)inv.getBillPkId()).toArray(Long[]::new);
        // Maps each pk back to its entity so that each message lands on the right invoice.
        // Collectors.toMap throws IllegalStateException if two entities share a pk.
        Map<Long, ExtendedDataEntity> billMap = Stream.of(dataEntities).collect(Collectors.toMap(inv -> (Long)inv.getBillPkId(), bill -> bill));
        if(ArrayUtils.isNotEmpty(invoiceBillPks)) {
            QFilter qFilter = new QFilter("invoicebill", "in", invoiceBillPks);
            DynamicObject[] matchRecords = BusinessDataServiceHelper.load("invoice_match_record", "invoicebill,matchentry.apbillid", qFilter.toArray());
            if(matchRecords.length > 0) {
                // 收票单id为键，应付单id集合值
                Map<Long, HashSet<Long>> relationMap = new HashMap<>(64);
                for (DynamicObject matchRecord : matchRecords) {
                    Set<Long> apBillPks = matchRecord.getDynamicObjectCollection("matchentry").stream().map(entry -> entry.getLong("apbillid")).collect(Collectors.toSet());
                    // Match entries without a payable yield apbillid 0. Removing it keeps 0 out of
                    // the bill-number query.
                    apBillPks.remove(0L);
                    Long invoicePk = matchRecord.getLong("invoicebill");
                    // Several match records for one invoice merge into one set. For example,
                    // records with payables {5,7} and {7,9} for invoice 1 give {5,7,9}.
                    HashSet<Long> orDefault = relationMap.getOrDefault(invoicePk, new HashSet<>(0));
                    orDefault.addAll(apBillPks);
                    relationMap.put(invoicePk, orDefault);
                }
                // 查出对应的单据号码，加到异常项
                DynamicObjectCollection apBills = QueryServiceHelper.query("ap_finapbill", "id,billno", new QFilter("id", "in", relationMap.values().stream()
                        .flatMap(Collection::stream).distinct().toArray())
                        .toArray());
                // The id-to-billno lookup is built once, so the loop below needs no further
                // queries.
                Map<Long, String> apBillMap = apBills.stream().collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill.getString("billno")));
                for (Map.Entry<Long, HashSet<Long>> keyVal : relationMap.entrySet()) {
                    HashSet<Long> apBillPks = keyVal.getValue();
                    ExtendedDataEntity extendedDataEntity = billMap.get(keyVal.getKey());
                    // Numbers appear in the set's iteration order, not in match order.
                    String apBillNos = apBillPks.stream().map(apBillMap::get).collect(Collectors.joining(","));
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("已存在收票匹配生成的应付单%s",
                            "InvoiceUnsubmitValidator4Match_0", "fi-ap-opplugin", new Object[]{}), apBillNos));
                }
            }
        }
    }
}
