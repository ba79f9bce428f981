/*
 * Static helpers that work on the invoice entry rows (inventry) of payable bills and on the
 * invoice bills those rows point to. Most methods walk each bill's inventry rows to gather invoice
 * ids, serial numbers or source types, then turn them into a query, relation-removal parameters or
 * a per-org map. updateFinTaxDeductionLogic sets each bill's istaxdeduction flag from its first
 * invoice row, the org's taxpayer type and the invoice business type, then hands the bills to the
 * farm-tax amount helper. coveredAmount and moveAmount shift an amount between two numeric fields
 * of a row collection, and no state is kept between calls.
 */
package kd.fi.ap.piaozone;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * Helpers for the payable bill's invoice entry rows: existence checks, relation cleanup,
 * serial-number grouping, tax-deduction flags and the amounts an assignment moves.
 */
public class InvoiceHelper {

    /**
     * Strikes out of a copy of invoiceMap (invoice id to bill number) each id found among the
     * loaded invoices, so what is left names invoices that no longer exist. For example, {1:"A",
     * 2:"B"} with only invoice 1 loaded gives a message listing B. Returns null when every id was
     * found, or when the map is empty or invoices is null.
     */
    public static String validatorInvoiceExist(Map<Long, String> invoiceMap, DynamicObject[] invoices) {
        if (!ObjectUtils.isEmpty(invoiceMap) && invoices != null) {
            // A working copy, so the caller's map is not changed by the removals below.
            Map<Long, String> invoiceBillNoMap = new HashMap<>(invoiceMap);
            for (DynamicObject invoice : invoices) {
                invoiceBillNoMap.remove(invoice.getLong("id"));
            }
            if (invoiceBillNoMap.isEmpty()) {
                return null;
            } else {
                return ResManager.loadKDString("财务应付单关联的收票单:%s已不存在，请检查。", "InvoiceHelper_0", "fi-ap-common", String.join(",", invoiceBillNoMap.values()));
            }
        }
        return null;
    }

    /**
     * Gathers the distinct invid of every inventry row across all bills and loads id and billno of
     * those invoices in one query, keyed by id; ids with no stored invoice are simply absent from
     * the result.
     */
    public static Map<Long, DynamicObject> getInvoiceMap(ExtendedDataEntity[] dataEntities) {
        Set<Long> invoiceIds = new HashSet<>(64);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill =dataEntity.getDataEntity();
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            invEntry.forEach(invRow -> invoiceIds.add(invRow.getLong("invid")));
        }
        // No ids means no query is run.
        if (invoiceIds.isEmpty()) {
            return new HashMap<>(2);
        }
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice",
                "id,billno",
                new QFilter[] {new QFilter("id", "in", invoiceIds)});
        return (Map)invoices.stream().collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
    }

    /**
     * 构建删除分录关联关系所需的参数
     *
     * @param finApBills 财务应付单数组
     * @param iSrcTypes  分录类型范围
     * @return 源单id   目标单id key: srcBillId tarBillId
     */
    public static List<Map<String, Long>> deleteBOTPRelation(DynamicObject[] finApBills, List<String> iSrcTypes) {
        // Emits one srcBillId/tarBillId pair per inventry row whose i_srctype is in iSrcTypes,
        // taking the row's invid as source and the bill id as target. Rows that share an invid
        // give repeated pairs, which are not merged.
        List<Map<String, Long>> paramList = new ArrayList<>(64);
        if (ObjectUtils.isEmpty(finApBills) || ObjectUtils.isEmpty(iSrcTypes)) {
            return paramList;
        }
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                if (!iSrcTypes.contains(invRow.getString("i_srctype"))) {
                    continue;
                }
                Map<String, Long> paramMap = new HashMap<>(2);
                paramMap.put("srcBillId", invRow.getLong("invid"));
                paramMap.put("tarBillId", finApBill.getLong("id"));
                paramList.add(paramMap);
            }
        }
        return paramList;
    }

    /**
     * 获得传入单据组织-金蝶发票云参数
     *
     * @param entities 单据组合
     * @return k: 组织ID v:金蝶发票云号
     */
    public static Map<Long, List<String>> getSerialMap(DynamicObject[] entities) {
        Map<Long, List<String>> serialMap = new HashMap<>(64);
        if (ObjectUtils.isEmpty(entities)) {
            return serialMap;
        }
        // The entity type is read from the first element only and applied to all, so the array
        // should hold one type; any type other than ap_finapbill or ap_invoice leaves the map
        // empty.
        String entityKey = entities[0].getDataEntityType().getName();
        for (DynamicObject entity : entities) {
            if ("ap_finapbill".equals(entityKey)) {
                long orgId = entity.getLong("org.id");
                DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("inventry");
                // getOrDefault returns the list an earlier bill of the same org already stored, so
                // serials accumulate across bills. A new list is stored only if it got a serial,
                // which keeps orgs without serials out of the map. Repeated serials are kept.
                List<String> serialNos = serialMap.getOrDefault(orgId, new ArrayList<>(8));
                for (DynamicObject invRow : invEntry) {
                    String serialNo = invRow.getString("i_serialno");
                    if (ObjectUtils.isEmpty(serialNo)) {
                        continue;
                    }
                    serialNos.add(serialNo);
                }
                if (!serialNos.isEmpty()) {
                    serialMap.put(orgId, serialNos);
                }
            } else if ("ap_invoice".equals(entityKey)) {
                // An invoice bill contributes its single serialno; blank ones are skipped before
                // the org is read.
                String serialNo = entity.getString("serialno");
                if (ObjectUtils.isEmpty(serialNo)) {
                    continue;
                }
                long orgId = entity.getLong("org.id");
                List<String> serials = serialMap.getOrDefault(orgId, new ArrayList<>(64));
                serials.add(serialNo);
                if (!serials.isEmpty()) {
                    serialMap.put(orgId, serials);
                }
            }
        }
        return serialMap;
    }

    /**
     * 获得传入单据组织Map
     *
     * @param entities 单据组合
     * @return k: 组织ID v:金蝶发票云号
     */
    public static Map<Long, String> getOrgForSerialMap(DynamicObject[] entities) {
        // Joins each org's serials with commas, e.g. org 100 with [S1, S2] becomes "S1,S2"; orgs
        // without serials are absent.
        Map<Long, List<String>> serialMap = getSerialMap(entities);
        if (ObjectUtils.isEmpty(serialMap)) {
            return new HashMap<>(8);
        }
        Map<Long, String> orgForSerialMap = new HashMap<>(64);
        for (Map.Entry<Long, List<String>> entrySet : serialMap.entrySet()) {
            orgForSerialMap.put(entrySet.getKey(), String.join(",", entrySet.getValue()));
        }
        return orgForSerialMap;
    }

    /**
     * 获取收票归集相关的分录类型
     *
     * @return 分录类型
     */
    public static Set<String> getCollectInvoiceSrcTypeEnums(boolean isFinAp) {
        Set<String> invoiceSrcTypeEnums = new HashSet<>(8);
        if (!isFinAp) {
            return invoiceSrcTypeEnums;
        }
        // 收票归集
        invoiceSrcTypeEnums.add(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
        // 协同发票
        invoiceSrcTypeEnums.add(InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue());
        // 协同供应商
        invoiceSrcTypeEnums.add(InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue());
        //增加扩展 同时参数配置类型
        List<String> extendRowTypes = getExtendSrcTypes();
        // The set drops any configured type that repeats one of the built-in three.
        invoiceSrcTypeEnums.addAll(extendRowTypes);
        return invoiceSrcTypeEnums;
    }

    public static List<String> getExtendSrcTypes() {
        // The setting is split on commas as written, so spaces around commas stay in the values; a
        // missing or empty setting gives an empty list.
        String invoiceCollectExtendRowType = StdConfig.get("invoiceCollectExtendRowType");
        if (!ObjectUtils.isEmpty(invoiceCollectExtendRowType)) {
            return Arrays.asList(invoiceCollectExtendRowType.split(","));
        } else {
            return new ArrayList<>(2);
        }
    }

    public static void saveFinAndWriteBack(DynamicObject[] finApBills) {
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }
        // Saving comes first because the valid operation below is run by id on the stored bills.
        SaveServiceHelper.save(finApBills);
        Long[] billIds = Arrays.stream(finApBills).map(bill -> bill.getLong("id")).toArray(Long[]::new);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "false");
        OperationResult saveResult = OperationServiceHelper.executeOperate("valid",
                "ap_finapbill",
                billIds,
                operateOption);
        OperationHelper.assertResult(saveResult);
    }

    /**
     * Unless isIgnoreSys is true, only bills whose org has the ap_035 parameter set to true are
     * processed; the rest are dropped from the array before any flag is changed.
     */
    public static void updateFinTaxDeductionLogic(DynamicObject[] finBills, boolean isIgnoreSys) {
        if (ObjectUtils.isEmpty(finBills)) {
            return;
        }
        if (!isIgnoreSys) {
            List<Long> orgIds = new ArrayList<>(8);
            for (DynamicObject finApBill : finBills) {
                orgIds.add(finApBill.getLong("org.id"));
            }
            Map<Long, Object> ap035Map = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, orgIds, "ap_035");
            // The value is turned into text and parsed, so a missing entry or anything not reading
            // as true drops the bill.
            finBills = Arrays.stream(finBills).filter(bill -> Boolean.parseBoolean(String.valueOf(ap035Map.get(bill.getLong("org.id"))))).toArray(DynamicObject[]::new);
        }
        if (ObjectUtils.isEmpty(finBills)) {
            return;
        }
        for (DynamicObject finBill : finBills) {
            DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
            if (invEntry.isEmpty()) {
                continue;
            }
            // Only the first invoice row decides the flag; bills with no rows keep their flag but
            // still reach the amount helper at the end.
            DynamicObject invRow = invEntry.get(0);
            // A row with a serial number takes the cloud branch, where the row's own deduction
            // flag is used.
            boolean isCloud = !ObjectUtils.isEmpty(invRow.getString("i_serialno"));
            boolean invoiceDeduction = invRow.getBoolean("i_istaxdeduction");
            String taxPayerType = finBill.getString("org.taxpayertype");
            String invoiceBizTypeNumber = finBill.getString("invoicebiztype.number");
            // Cloud case: taxpayer type "1" or an empty type copies the row's flag, type "2"
            // always gives false, and any other type leaves the bill's flag as it was.
            if (isCloud) {
                if (invoiceDeduction) {
                    if ("1".equals(taxPayerType)) {
                        //发票可抵扣 一般 是可抵扣 简易是不可抵扣
                        finBill.set("istaxdeduction", Boolean.TRUE);
                    } else if ("2".equals(taxPayerType)) {
                        finBill.set("istaxdeduction", Boolean.FALSE);
                    }
                } else {
                    if ("1".equals(taxPayerType) || "2".equals(taxPayerType)) {
                        finBill.set("istaxdeduction", Boolean.FALSE);
                    }
                }
                if (ObjectUtils.isEmpty(taxPayerType)) {
                    finBill.set("istaxdeduction", invoiceDeduction);
                }
            } else {
                //增值税专用 一般是可抵扣，简易是不可抵扣
                //其他增值税专票 不可抵扣
                if ("1".equals(taxPayerType)) {
                    // Two business type numbers set true and two set false; any other number
                    // leaves the flag unchanged.
                    if ("SP00004_S".equals(invoiceBizTypeNumber) || "SP00002_S".equals(invoiceBizTypeNumber)) {
                        //增值税专用 一般是可抵扣，简易是不可抵扣
                        finBill.set("istaxdeduction", Boolean.TRUE);
                    }
                    if ("SP00001_S".equals(invoiceBizTypeNumber) || "SP00003_S".equals(invoiceBizTypeNumber)) {
                        //其他增值税专票 不可抵扣
                        finBill.set("istaxdeduction", Boolean.FALSE);
                    }
                } else if ("2".equals(taxPayerType)) {
                    //简易 全部为不可以抵扣
                    // 其他增值税专票 不可抵扣
                    if ("SP00001_S".equals(invoiceBizTypeNumber)
                            || "SP00002_S".equals(invoiceBizTypeNumber)
                            || "SP00003_S".equals(invoiceBizTypeNumber)
                            || "SP00004_S".equals(invoiceBizTypeNumber) || ObjectUtils.isEmpty(invoiceBizTypeNumber)) {
                        // Taxpayer type "2" clears the flag for all four numbers and for a missing
                        // business type.
                        finBill.set("istaxdeduction", Boolean.FALSE);
                    }
                } else {
                    //其他增值税专票 不可抵扣
                    if ("SP00001_S".equals(invoiceBizTypeNumber)
                            || "SP00003_S".equals(invoiceBizTypeNumber)) {
                        // Any other taxpayer type only clears the flag for these two numbers.
                        finBill.set("istaxdeduction", Boolean.FALSE);
                    }
                }
            }
        }
        // Runs after the flags are set and on the filtered array, so bills dropped by the ap_035
        // check are not passed on.
        ApFarmTaxAmtHelper.setFinDecuAmt(finBills);
    }

    /** The part of amount that limit covers: the smaller of the two in amount's direction, zero when they differ in sign. */
    public static BigDecimal coveredAmount(BigDecimal amount, BigDecimal limit) {
        // A zero on either side or opposite signs make the product of the signs non-positive,
        // giving zero.
        if (amount.signum() * limit.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Examples: (30, 50) gives 30, (80, 50) gives 50, (-80, -50) gives -50, (-30, 50) gives 0.
        return amount.abs().compareTo(limit.abs()) <= 0 ? amount : limit;
    }

    /** Moves amount from the field "from" to the field "to" of the rows, each row giving at most what its "from" holds. */
    public static void moveAmount(DynamicObjectCollection rows, BigDecimal amount, String from, String to) {
        // Rows are drained in collection order and amount shrinks by each part. E.g. 100 over rows
        // holding 60 and 70 moves 60 then 40, leaving 0 and 30 in from. Once amount is zero the
        // remaining rows are unchanged; any part no row could cover stays unmoved.
        for (DynamicObject row : rows) {
            BigDecimal part = coveredAmount(amount, row.getBigDecimal(from));
            row.set(from, row.getBigDecimal(from).subtract(part));
            row.set(to, row.getBigDecimal(to).add(part));
            amount = amount.subtract(part);
        }
    }
}
