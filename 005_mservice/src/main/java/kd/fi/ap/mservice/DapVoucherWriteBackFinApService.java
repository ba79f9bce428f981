/*
 * Pushes a voucher's pull-based generation back to payable invoices in two steps. writeBackFinAp
 * first passes the operation value, the id map and the voucher map to the "batchFiApWriteBack"
 * service of the "cal" app. updateApInvoice then gathers the payable bill ids held in the map's
 * values and follows the upstream bill links from those payable bills to their invoices. Each
 * linked invoice that has a serial number is marked as waiting to sync, stamped with the current
 * time.
 */
package kd.fi.ap.mservice;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 凭证前置拉单操作回写真正发票
 *
 */
public class DapVoucherWriteBackFinApService {

    private static final Log logger = LogFactory.getLog(DapVoucherWriteBackFinApService.class);

    /**
     * 凭证前置拉单操作回写真正发票
     * @param map 单据id 值对象集合
     * @param voucherMap 单据id跟分录id对象
     * @param operation 正向生单 主要判断是否审核
     */
    public void writeBackFinAp(Map<Long, Set<Long>> map, Map<Long, String> voucherMap, VoucherOperation operation) {
        logger.info("DapVoucherWriteBackFinApService : in writeBackFinAp method.");
        //回写实际发票
        DispatchServiceHelper.invokeBizService("fi", "cal", "VoucherWriteBackService",
                "batchFiApWriteBack", new Object[]{operation.getValue(), map, voucherMap});
        //回写发票状态为"待同步"
        updateApInvoice(map);
    }

    /**
     * 回写发票状态为"待同步"
     */
    private void updateApInvoice(Map<Long, Set<Long>> map) {
        logger.info("DapVoucherWriteBackFinApService begin to update invoice synstatus.");
        // Only the map values are read here and the keys are ignored. An id that appears under
        // several keys ends up in the set once.
        Iterator<Map.Entry<Long, Set<Long>>> iterator = map.entrySet().iterator();
        Set<Long> billIds = new HashSet<>(64);
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> next = iterator.next();
            //记录关联的实际应付单id
            billIds.addAll(next.getValue());
        }
        //找到关联的发票id
        Map<Long, List<Long>> invoiceRelationMap = BOTPHelper.loadNearUpBillIds("ap_finapbill",
                "ap_invoice", billIds.toArray(new Long[0]));
        Set<Long> allInvoiceIds = new HashSet<>(64);
        // Upstream results whose invoice list is null or empty are skipped, so a payable bill with
        // no source invoice adds nothing.
        for (Map.Entry<Long, List<Long>> relationMap : invoiceRelationMap.entrySet()) {
            List<Long> invoiceIds = relationMap.getValue();
            if (EmptyUtils.isNotEmpty(invoiceIds)) {
                allInvoiceIds.addAll(invoiceIds);
            }
        }
        //将有流水号的关联应付发票上的“同步状态”改为“待同步”
        DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "id,synstatus,changesynstatustime",
                new QFilter[]{new QFilter("id", "in", allInvoiceIds),
                new QFilter("serialno", "not in", Arrays.asList(new String[]{" ", ""}))});
        for (DynamicObject invoiceBill : invoiceBills) {
            //同步状态 ：待同步
            invoiceBill.set("synstatus", "waitsynchro");
            invoiceBill.set("changesynstatustime", new Date());
        }
        logger.info("DapVoucherWriteBackFinApService need to update number is : " + invoiceBills.length);
        // The save is skipped when no invoice matched, so an empty batch is never sent to the
        // update service.
        if (invoiceBills.length != 0) {
            SaveServiceHelper.update(invoiceBills);
        }
    }
}
