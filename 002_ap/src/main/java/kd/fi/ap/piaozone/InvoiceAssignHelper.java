/*
 * Handles the close callback of an invoice-assignment selection dialog. The rows picked in the
 * dialog form one side of the assignment, and the other side is read back as JSON from the
 * plugin's page cache under "finPks" or "invPks". With both id sets non-empty, it locks the
 * financial payable bills and then the receipt invoices under the "assigninvoice" mutex. It then
 * runs the view's "assign" operation with the picked ids passed as an operation variable, and
 * releases both locks in a finally block.
 */
package kd.fi.ap.piaozone;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;

@Deprecated
public class InvoiceAssignHelper {

    private static final Log logger = LogFactory.getLog(InvoiceAssignHelper.class);

    /**
     * 关闭页面后的回调
     * 
     * @param actionId
     * @param returnData
     */
    public void closedCallBack(AbstractFormPlugin plugin, String actionId, Object returnData) {
        if (EmptyUtils.isEmpty(actionId) || EmptyUtils.isEmpty(returnData)) {
            return;
        }
        logger.info("InvoiceAssginHelper#closedCallBack actionId is : " + actionId);
        // When the dialog was opened as "invoiceF7", the picked rows are invoices and the bills
        // come from the page cache; for any other non-empty action id the roles swap.
        boolean isFinAssgin = "invoiceF7".equals(actionId);
        ListSelectedRowCollection rowList = (ListSelectedRowCollection) returnData;
        Set<Long> finPks = new HashSet<>(64);
        Set<Long> invPks = new HashSet<>(64);

        for (ListSelectedRow listSelectedRow : rowList) {
            Long billId = (Long) listSelectedRow.getPrimaryKeyValue();
            if (isFinAssgin) {
                invPks.add(billId);
            } else {

                finPks.add(billId);
            }
        }
        // 先从pageCache中获取
        if (isFinAssgin) {
            // Replaces the set built above with the cached JSON, so only the side picked in the
            // dialog keeps the loop's ids.
            finPks = JsonUtils.jsonToObj(plugin.getPageCache().get("finPks"), Set.class);
        } else {
            invPks = JsonUtils.jsonToObj(plugin.getPageCache().get("invPks"), Set.class);
        }
        logger.info(String.format("InvoiceAssginHelper#closedCallBack finPks:%s,invPks:%s", finPks, invPks));

        // 如果为空 直接返回
        if (EmptyUtils.isEmpty(finPks) || EmptyUtils.isEmpty(invPks)) {
            return;
        }

        // 互斥锁
        MutexLockHelper.requireMutex("ap_finapbill", finPks, "assigninvoice",
            ResManager.loadKDString("并发冲突，财务应付单申请互斥锁失败，稍后再试", "InvoiceAssginHelper_0", "fi-ap-common"));
        // The bill lock is taken first; if the invoice lock fails, the bill lock is released
        // before rethrowing so neither lock stays held.
        try {
            MutexLockHelper.requireMutex("ap_invoice", invPks, "assigninvoice",
                ResManager.loadKDString("并发冲突，收票单申请互斥锁失败，稍后再试", "InvoiceAssginHelper_1", "fi-ap-common"));
        } catch (RuntimeException e) {
            MutexLockHelper.batchRelease("ap_finapbill", finPks, "assigninvoice");
            throw e;
        }

        try {
            OperateOption operate = OperateOption.create();
            if (isFinAssgin) {
                // Passes the ids picked in the dialog under the same key name the page cache uses
                // for that side.
                operate.setVariableValue("invPks", JsonUtils.objToJson(invPks));
            } else {
                operate.setVariableValue("finPks", JsonUtils.objToJson(finPks));
            }
            // 列表界面不需要刷新
            if (!(plugin instanceof AbstractListPlugin)) {
                plugin.getView().invokeOperation("refresh");
            }
            // 执行分配操作
            plugin.getView().invokeOperation("assign", operate);
        } finally {
            // Releases in reverse order of acquisition, whether assign succeeds or refresh or
            // assign throws.
            MutexLockHelper.batchRelease("ap_invoice", invPks, "assigninvoice");
            MutexLockHelper.batchRelease("ap_finapbill", finPks, "assigninvoice");
            logger.info("InvoiceAssginHelper#closedCallBack batchRelease over.");
        }

    }

}
