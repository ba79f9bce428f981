/*
 * Refreshes invoice status from the invoice cloud after an operation and passes the changes on.
 * onPreparePropertys asks for the fields that are later read and written. onAddValidators adds
 * UpdateInvStatusValidator unless the isSynchInvoiceCloud setting is "false".
 * endOperationTransaction queries statuses through UpdateInvoiceCloudHelper, keys them by serial
 * number, writes them onto the matching invoices and saves them. The ids of invoices that got a
 * non-"0" status then select the ap_finapbill bills whose invoice entries reference them, and
 * those bills get the sendinvmsgwarn operation unless the sendwarnmsg option variable is "false".
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.piaozone.UpdateInvoiceCloudHelper;
import kd.fi.ap.validator.UpdateInvStatusValidator;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Title: 更新发票状态
 */
public class UpdateInvoiceStatusOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(UpdateInvoiceStatusOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // id and serialno are read and invoicestatus is set in updateInvStatus, so these fields
        // must be loaded onto the operation's entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("serialno");
        fieldKeys.add("invoicestatus");
        fieldKeys.add("synstatus");
        fieldKeys.add("billno");
        fieldKeys.add("org");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        String isSynchInvoiceCloud = StdConfig.get("isSynchInvoiceCloud");
        // The match ignores case, so only "false" in any case skips the validator; a missing
        // setting or any other value adds it.
        if ("false".equalsIgnoreCase(isSynchInvoiceCloud)) {
            return;
        }
        UpdateInvStatusValidator invStuValidator = new UpdateInvStatusValidator();
        e.addValidator(invStuValidator);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();

        // An empty batch skips the cloud query altogether, and a null or empty result also leaves
        // invoices and bills untouched.
        if (dataEntities.length > 0) {
            List<InvoiceVO> invoiceVOS = UpdateInvoiceCloudHelper.queryInvStatus(dataEntities);
            if (invoiceVOS != null && invoiceVOS.size() > 0) {
                // Maps serial number to status; if the result holds one serial number twice, the
                // later entry wins.
                Map<String, String> invoiceVoMap = new HashMap<>(8);
                for (InvoiceVO inv : invoiceVOS) {
                    invoiceVoMap.put(inv.getSerialNo(), inv.getInvoiceStatus());
                }

                //更新发票数据
                Set<Long> invIds = updateInvStatus(dataEntities, invoiceVoMap);
                //更新关联单据
                updateApInvStatus(invIds, invoiceVoMap);
            }
        }
    }

    /**
     * 更新关联单据
     * 操作参数sendwarnmsg不为false时，对关联了状态不为0（未验证）的发票的应付单发送预警消息
     */
    private void updateApInvStatus(Set<Long> invIds, Map<String, String> invoiceVoMap) {
        OperateOption option = getOption();
        Map<String, String> variables = option.getVariables();
        String isTaskSys = variables.get("sendwarnmsg");
        logger.info("查询应付发票开始");
        // Unlike the isSynchInvoiceCloud check, this comparison is case-sensitive, so a missing
        // variable or "FALSE" still sends warnings.
        if (!"false".equals(isTaskSys)) {
            logger.info("需发送预警消息");
            {
                // Filters on the entry field, so a bill is returned when any of its invoice
                // entries points at a collected invoice id.
                DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill",
                        "id,inventry.i_serialno",
                        new QFilter[]{
                                new QFilter("inventry.invid", "in", invIds)
                        });
                if (finApBills != null && finApBills.length > 0) {
                    Set<Long> apIds = Arrays.stream(finApBills).map(t -> t.getLong("id")).collect(Collectors.toSet());
                    logger.info("发送预警消息开始" + apIds);
                    // Runs with a new default OperateOption rather than the current operation's
                    // option.
                    OperationServiceHelper.executeOperate("sendinvmsgwarn", "ap_finapbill", apIds.toArray(), OperateOption.create());
                    logger.info("发送预警消息结束");
                }
            }
        }
    }

    /**
     * 更新发票集合
     *
     * @return 状态有改变的发票id，用于更新关联单据状态使用
     */
    private Set<Long> updateInvStatus(DynamicObject[] dataEntities, Map<String, String> invoiceVoMap) {
        Set<Long> invIds = new HashSet<>(8);

        for (DynamicObject invBill : dataEntities) {
            String serialno = invBill.getString("serialno");
            // Invoices whose serial number has no status, or an empty one, keep their current
            // invoicestatus.
            if (StringUtils.isNotEmpty(invoiceVoMap.get(serialno))) {
                String invStatus = invoiceVoMap.get(serialno);
                invBill.set("invoicestatus", invStatus);
                //有状态的变更，且不为未验证，都是要更新关联单据的
                if (!"0".equals(invStatus) && StringUtils.isNotEmpty(invStatus)) {
                    invIds.add(invBill.getLong("id"));
                }
            }
        }
        //保存发票
        SaveServiceHelper.save(dataEntities);
        return invIds;
    }
}
