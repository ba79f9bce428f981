/*
 * Checks whether an estimated payable bill can be revalued against the purchase receipts it was
 * pushed from, and if every check passes, pushes those receipts again into estimated payable bills
 * and shows the result. validator loads the bill, its upstream receipts and their rows, pairs each
 * uncleared bill row with a receipt row and compares unit, price and quantity. It then rejects
 * receipts that still have certain downstream estimated payable, finance payable or invoice bills.
 * The matched pairs are serialized to JSON and handed to pushAndShow, which sends them to the
 * conversion as the purbus custom parameter. Each failed check throws KDBizException, so nothing
 * is pushed.
 */
package kd.fi.ap.formplugin.formservice.bus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

public class BusApBillRevaluationHelper {

    /**
     * Each check throws on its first failure, so the order of the checks decides which message the
     * user sees; the push runs only after all of them pass.
     */
    public static void validator(Long billId, IFormView parentView) {

        // 1、检查业务单据是否符合重估条件
        List<Map<String, Object>> purBusEntryMaps = new ArrayList<>(2);
        // Lookup tables filled below: uncleared bill rows by id, and receipt bill numbers and rows
        // by id, used both for matching and for building error messages.
        Set<Long> busEntryIds = new HashSet<>(2);
        Map<Long, String> purIdToBillNoMap = new HashMap<>(2);
        Map<Long, String> purEntryIdToBillNo = new HashMap<>(2);
        Map<Long, DynamicObject> purEntryMap = new HashMap<>(2);
        Map<Long, DynamicObject> busEntryMap = new HashMap<>(2);

        DynamicObject[] busBills = BusinessDataServiceHelper.load("ap_busbill", "billno,org,isadjust,isrevaluation,hadrevaluation,writeoffbusiness,entry.seq,entry.e_measureunit,entry.e_unwoffqty,entry.e_unitprice,entry.e_quantity,entry.isallocate", new QFilter[]{
                new QFilter("id", "=", billId),
        });
        // The first record loaded for billId is taken as the bill being revalued.
        DynamicObject busBill = busBills[0];
        String billno = busBill.getString("billno");
        Long orgId = busBill.getDynamicObject("org").getLong("id");
        boolean isReval = busBill.getBoolean("isrevaluation");
        boolean isAdjust = busBill.getBoolean("isadjust");
        boolean hadRevaluation = busBill.getBoolean("hadrevaluation");
        boolean isWriteOffBusiness = busBill.getBoolean("writeoffbusiness");

        // Adjustment bills, bills already revalued and write-off business bills are rejected
        // before any linked data is read.
        if (isAdjust || hadRevaluation || isWriteOffBusiness) {
            throw new KDBizException(ResManager.loadKDString("请选择未完全冲回且非冲销业务的未重估、非冲回单的暂估应付单进行重估。", "BusApBillRevaluationHelper_0", "fi-ap-formplugin", new Object[0]));
        }

        // 找原始的暂估入库单的数据
        Map<Long, List<Long>> nearPurBillMap = BOTPHelper.loadNearUpBillIds("ap_busbill", "im_purinbill", new Long[]{billId});
        // Receipts directly upstream of this bill come from the conversion links; when none are
        // linked, revaluation stops here.
        if (nearPurBillMap.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("未找到可重估的采购入库单，不允许重估。", "BusApBillRevaluationHelper_1", "fi-ap-formplugin", new Object[0]));
        }

        List<Long> purBillIds = nearPurBillMap.get(billId);
        DynamicObject[] purBills = BusinessDataServiceHelper.load("im_purinbill", "id,billno,billentry.id,billentry.unit,billentry.price,billentry.unverifyqty,billentry.qty", new QFilter[]{
                new QFilter("id", "in", purBillIds),
        });


        Set<Long> allPurEntryIds = new HashSet<>(2);
        Set<Long> matchPurEntryIds = new HashSet<>(2);
        List<String> srcPurBillNos = new ArrayList<>(2);

        // Indexes every receipt row by id together with its bill number, so later matches and
        // messages can reach it.
        for (DynamicObject purBill : purBills) {
            Long id = purBill.getLong("id");
            String billNo = purBill.getString("billno");
            srcPurBillNos.add(billNo);
            purIdToBillNoMap.put(id, billNo);
            // 所有的采购单明细id
            DynamicObjectCollection entrys = purBill.getDynamicObjectCollection("billentry");
            for (DynamicObject row : entrys) {
                Long entryId = row.getLong("id");
                allPurEntryIds.add(entryId);
                purEntryIdToBillNo.put(entryId, billNo);
                purEntryMap.put(entryId, row);
            }
        }

        // 找下游的业务单据数据
        DynamicObjectCollection entry = busBill.getDynamicObjectCollection("entry");
        for (DynamicObject busEntry : entry) {
            Long busEntryId = busEntry.getLong("id");
            BigDecimal qty = busEntry.getBigDecimal("e_unwoffqty");
            boolean isRevalSuccess = busEntry.getBoolean("isallocate");

            // On a bill that is itself a revaluation, every row must have isallocate set,
            // otherwise a further revaluation is refused.
            if (isReval && !isRevalSuccess) {
                throw new KDBizException(ResManager.loadKDString("存货核算未完成对重估业务暂估应付单%s的处理，无法进行再次重估。", "BusApBillRevaluationHelper_11", "fi-ap-formplugin", new Object[]{
                        billno
                }));
            }

            // Only rows with a non-zero uncleared quantity take part, e.g. rows with e_unwoffqty 0
            // and 5 leave only the second.
            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                busEntryIds.add(busEntryId);
                busEntryMap.put(busEntryId, busEntry);
            }
        }

        // 没有可回写的下游信息
        if (busEntryIds.size() == 0) {
            String srcPurBillNo = String.join(",", srcPurBillNos);
            throw new KDBizException(ResManager.loadKDString("需重估的采购入库单%s下游的暂估应付单已被全部冲回，无法重估。", "BusApBillRevaluationHelper_2", "fi-ap-formplugin", new Object[]{
                    srcPurBillNo
            }));
        }

        // 暂估冲回方式必须为单到冲回
        boolean p004 = getBizParam(orgId, "ap_004");
        if (!p004) {
            throw new KDBizException(ResManager.loadKDString("暂估冲回方式不为单到冲回，不可进行重估，否则会影响存货成本。请修改配置工具-系统参数-应付-暂估冲回方式。", "BusApBillRevaluationHelper_3", "fi-ap-formplugin", new Object[0]));
        }

        // Maps each uncleared bill row id to its source receipt row id.
        Map<Long, Long> busEntryIdToPurEntryId = BOTPHelper.loadSourceRowIdsMap("ap_busbill", "entry", new Long[]{billId}, busEntryIds.toArray(new Long[busEntryIds.size()]), "im_purinbill");
        // When fewer links than bill rows come back, no link at all is reported as no receipt
        // found, otherwise the first uncleared row without a link is reported by its seq.
        if (busEntryIdToPurEntryId.size() < entry.size()) {

            Set<Long> hadRelationBusEntryIds = busEntryIdToPurEntryId.keySet();

            if (hadRelationBusEntryIds.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("未找到可重估的采购入库单，不允许重估。", "BusApBillRevaluationHelper_1", "fi-ap-formplugin", new Object[0]));
            }

            // 有部分的业务单据无关联关系
            for (Long id : busEntryIds) {
                if (!hadRelationBusEntryIds.contains(id)) {
                    DynamicObject row = busEntryMap.get(id);
                    throw new KDBizException(ResManager.loadKDString("暂估单第%s行分录，没有关联的入库单分录，不允许重估。", "BusApBillRevaluationHelper_4", "fi-ap-formplugin", new Object[]{
                            row.getInt("seq")
                    }));
                }
            }
        }

        // For each linked pair the receipt row must belong to the loaded receipts, share the unit,
        // have unverifyqty equal to the bill row's e_unwoffqty and, on a first revaluation only,
        // the same price.
        for (Map.Entry<Long, Long> entrySet : busEntryIdToPurEntryId.entrySet()) {
            Map<String, Object> purBusEntryMap = new HashMap<>(2);

            Long purEntryId = entrySet.getValue();
            Long busEntryId = entrySet.getKey();
            matchPurEntryIds.add(purEntryId);

            if (!allPurEntryIds.contains(purEntryId)) {
                DynamicObject row = busEntryMap.get(busEntryId);

                throw new KDBizException(ResManager.loadKDString("暂估单第%s行分录，没有关联的入库单分录，不允许重估。", "BusApBillRevaluationHelper_4", "fi-ap-formplugin", new Object[]{
                        row.getInt("seq")
                }));
            }

            // 判断入库和业务单据的业务字段是否一致
            DynamicObject purEntry = purEntryMap.get(purEntryId);
            Long purUnitId = purEntry.getDynamicObject("unit").getLong("id"); // 计量单位id（key)
            BigDecimal purQty = purEntry.getBigDecimal("unverifyqty");
            BigDecimal purPrice = purEntry.getBigDecimal("price");

            DynamicObject busEntry = busEntryMap.get(busEntryId);
            Long busUnitId = busEntry.getDynamicObject("e_measureunit").getLong("id"); // 计量单位id（key)
            BigDecimal busUnWoffQty = busEntry.getBigDecimal("e_unwoffqty");
            BigDecimal busPrice = busEntry.getBigDecimal("e_unitprice");

            String purBillNo = purEntryIdToBillNo.get(purEntryId);

            if (!isReval && purPrice.compareTo(busPrice) != 0) {
                // 首次与未反写的单价必须一致 重复重估 业务单据已反写 就不必验证了
                throw new KDBizException(ResManager.loadKDString("需重估的采购入库单%s与首次暂估的暂估应付单的计量单位和单价不完全一致，无法重估。", "BusApBillRevaluationHelper_5", "fi-ap-formplugin", new Object[] { purBillNo }));
            }

            if (!busUnitId.equals(purUnitId)) {
                throw new KDBizException(ResManager.loadKDString("需重估的采购入库单%s与下游暂估应付单的计量单位不完全一致，无法重估。", "BusApBillRevaluationHelper_6", "fi-ap-formplugin", new Object[] { purBillNo }));
            }

            if (purQty.compareTo(busUnWoffQty) != 0) {
                throw new KDBizException(ResManager.loadKDString("采购入库单%s未核销的明细行与下游暂估应付单未冲回的明细行不完全一致，无法重估。", "BusApBillRevaluationHelper_7", "fi-ap-formplugin", new Object[] { purBillNo }));
            }

            // Records the validated pair for the push; qty carries the bill row's uncleared
            // quantity.
            purBusEntryMap.put("busid", billId);
            purBusEntryMap.put("billno", billno);
            purBusEntryMap.put("purentryid", purEntryId);
            purBusEntryMap.put("qty", busUnWoffQty);
            purBusEntryMaps.add(purBusEntryMap);
        }

        // 移除匹配上的所有采购id信息
        allPurEntryIds.removeIf(matchPurEntryIds::contains);

        // Receipt rows not paired with any uncleared bill row must have zero unverified quantity,
        // e.g. an unpaired row with unverifyqty 3 fails the check.
        for (Long noMatchPurEntryId : allPurEntryIds) {
            DynamicObject purEntry = purEntryMap.get(noMatchPurEntryId);
            BigDecimal unVerifyQty = purEntry.getBigDecimal("unverifyqty");
            if (unVerifyQty.compareTo(BigDecimal.ZERO) != 0) {
                String purBillNo = purEntryIdToBillNo.get(noMatchPurEntryId);
                throw new KDBizException(ResManager.loadKDString("采购入库单%s未核销的明细行与下游暂估应付单未冲回的明细行不完全一致，无法重估。", "BusApBillRevaluationHelper_7", "fi-ap-formplugin", new Object[] { purBillNo }));
            }
        }


        // 2、检查采购入库单下游是否有单据
        // 查找采购入库单下游的业务单据
        Set<Long> downBusBillIds = new HashSet<>(purBillIds.size());
        Map<Long, Long> allPurToBusMap = new HashMap<>(purBillIds.size());

        // Maps each downstream estimated payable bill id back to its receipt id, so a blocking
        // bill can be reported with the receipt's number.
        final Map<Long, List<Long>> purBusLinkMap = BOTPHelper.loadNearTarBillIds("im_purinbill" , "ap_busbill", purBillIds.toArray(new Long[purBillIds.size()]));
        for (Map.Entry<Long, List<Long>> entrySet : purBusLinkMap.entrySet()) {

            List<Long> targetBusBillIds = entrySet.getValue();

            for (Long busId : targetBusBillIds) {
                allPurToBusMap.put(busId, entrySet.getKey());
                downBusBillIds.add(busId);
            }
        }

        // Any downstream estimated payable bill whose billstatus is not C blocks revaluation.
        DynamicObject[] downBusBills = BusinessDataServiceHelper.load("ap_busbill", "id", new QFilter[]{
                new QFilter("id", "in", downBusBillIds),
                new QFilter("billstatus", "!=", "C"),
        });

        for (DynamicObject downBill : downBusBills) {
            Long busId = downBill.getLong("id");
            Long purId = allPurToBusMap.get(busId);
            if (purId != null) {
                String purNo = purIdToBillNoMap.get(purId);
                throw new KDBizException(ResManager.loadKDString("需重估的采购入库单%s下游存在暂存或已提交的暂估应付单，无法重估。请删除或审核暂估应付单后重试。", "BusApBillRevaluationHelper_8", "fi-ap-formplugin", new Object[] { purNo }));
            }
        }

        // 查找采购单下游财务单据
        Set<Long> downFinBillIds = new HashSet<>(purBillIds.size());
        Map<Long, Long> allPurToFinMap = new HashMap<>(purBillIds.size());

        // Same pattern for finance payable bills, found through loadTargetBillIdsMap rather than
        // the near-target lookup used for the other two kinds.
        final Map<Long, List<Long>> purFinLinkMap = BOTPHelper.loadTargetBillIdsMap("im_purinbill", purBillIds.toArray(new Long[purBillIds.size()]), "ap_finapbill");
        for (Map.Entry<Long, List<Long>> entrySet : purFinLinkMap.entrySet()) {

            List<Long> targetFinBillIds = entrySet.getValue();

            for (Long finId : targetFinBillIds) {
                allPurToFinMap.put(finId, entrySet.getKey());
                downFinBillIds.add(finId);
            }
        }

        // Only finance bills with billstatus not C, istanspay not true and a bill type outside the
        // two listed numbers block revaluation.
        QFilter finFilter = new QFilter("billstatus", "!=", "C")
                .and(new QFilter("istanspay", "!=", Boolean.TRUE))
                .and("billtypeid.number", "not in", new String[] { "ApFin_borr_BT_S", "ApFin_other_BT_S" }); // 排除转付及借款、其他类型的财务应付单
        DynamicObject[] finBills = BusinessDataServiceHelper.load("ap_finapbill", "id", new QFilter[]{
                new QFilter("id", "in", downFinBillIds),
                finFilter,
        });

        for (DynamicObject finBill : finBills) {
            Long finId = finBill.getLong("id");
            Long purId = allPurToFinMap.get(finId);
            if (purId != null) {
                String purNo = purIdToBillNoMap.get(purId);
                throw new KDBizException(ResManager.loadKDString("需重估的采购入库单%s下游存在暂存或已提交的财务应付单，无法重估。请删除或审核财务应付单后重试。", "BusApBillRevaluationHelper_9", "fi-ap-formplugin", new Object[] { purNo }));
            }
        }

        // 查找采购单下游收票单据
        Set<Long> downInvoiceIds = new HashSet<>(purBillIds.size());
        Map<Long, Long> allPurToInvMap = new HashMap<>(purBillIds.size());

        // Same pattern for invoices, except that any linked invoice blocks, whatever its status.
        final Map<Long, List<Long>> purInvLinkMap =  BOTPHelper.loadNearTarBillIds("im_purinbill" , "ap_invoice", purBillIds.toArray(new Long[purBillIds.size()]));
        for (Map.Entry<Long, List<Long>> entrySet : purInvLinkMap.entrySet()) {

            List<Long> targetinvBillIds = entrySet.getValue();

            for (Long invId : targetinvBillIds) {
                allPurToInvMap.put(invId, entrySet.getKey());
                downInvoiceIds.add(invId);
            }
        }

        DynamicObject[] invBills = BusinessDataServiceHelper.load("ap_invoice", "id", new QFilter[]{
                new QFilter("id", "in", downInvoiceIds),
        });

        for (DynamicObject invBill : invBills) {
            Long invId = invBill.getLong("id");
            Long purId = allPurToInvMap.get(invId);
            if (purId != null) {
                String purNo = purIdToBillNoMap.get(purId);
                throw new KDBizException(ResManager.loadKDString("需重估的采购入库单%s下游存在收票单，无法重估。请删除收票单后重试。", "BusApBillRevaluationHelper_10", "fi-ap-formplugin", new Object[] { purNo }));
            }
        }

        // 下推 展示列表
        String convertParam = SerializationUtils.toJsonString(purBusEntryMaps);
        // The matched pairs travel as JSON to the conversion through the purbus custom parameter.
        pushAndShow(billId, parentView, convertParam);
    }

    /**
     * Reads an org-level parameter as a flag: a Boolean is used as is, a String counts as true
     * only when it is "1", and an empty value or any other type gives false.
     */
    private static boolean getBizParam(Object orgPk, String param) {
        boolean p = false;
        Object v = ArApHelper.getParameter(orgPk, param, false);
        if (!ObjectUtils.isEmpty(v)) {
            if (v instanceof Boolean) {
                p = (boolean)v;
            } else if (v instanceof String) {
                p =  "1".equals(v);
            }
        }
        return p;
    }

    /**
     * Pushes the receipts upstream of the given bill into new estimated payable bills and shows
     * the outcome on parentView; param is passed through unchanged as the purbus custom parameter.
     */
    public static void pushAndShow(Long id, IFormView parentView, String param) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(2);
        // The selected rows are the receipts found again through the upstream links of the bill.
        List<Long> purBillIds =  BOTPHelper.loadNearUpBillIds("ap_busbill", "im_purinbill", id);
        for (Long purBillId : purBillIds) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(purBillId);
            selectedRows.add(row);
        }

        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("im_purinbill");
        args.setTargetEntityNumber("ap_busbill");
        // Conversion runs from im_purinbill to ap_busbill under a fixed rule id with rights
        // granted, and the options below go along as custom parameters.
        args.setRuleId("1483174823457723392");
        args.setHasRight(true);
        args.setSelectedRows(selectedRows);
        args.setAppId("ap");
        args.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
        args.addCustomParam("bos_support_bigdata_aysn", "true");
        args.addCustomParam("botp_requiredatamutex", "true");
        args.addCustomParam("ishasright", "true");
        args.addCustomParam("specialdataperm_currentappid", "ar");
        args.addCustomParam("skipbillnovalidatorabstractcoderule", "false");
        args.addCustomParam("botp_outformula", "false");
        args.addCustomParam("skipbillnovalidator", "false");
        args.addCustomParam("botp_isstrict", "false");
        args.addCustomParam("isstrict", "false");
        args.addCustomParam("ignoreassignperson", "false");
        args.addCustomParam("purbus", param);

        ConvertOperationResult result = ConvertServiceHelper.push(args);
        // Counts cached pages plus saved target ids: exactly one opens that bill, more than one
        // opens a multi-bill view, and a failure or zero results shows the conversion report
        // instead.
        if (result.isSuccess() && result.getCachePageIds().size() + result.getTargetBillIds().size() != 0) {
            if (result.getCachePageIds().size() + result.getTargetBillIds().size() == 1) {
                Push.showTargetBill(parentView, args, result, false);
                parentView.sendFormAction(parentView);
            } else {
                Push.showMultiTargetBills(parentView, args, result, false);
                parentView.sendFormAction(parentView);
            }
        } else {
            Push.showReport(parentView, args, result);
        }
    }

}
