/*
 * Turns payment applications into cash payment bills. Before source rows are selected, and only
 * when the source is ap_payapply, it finds the payment application change bills downstream of the
 * selected applications. The whole conversion is rejected if any of them has a status other than
 * C. After conversion, each payment bill gets defaults: today as the business date when empty, the
 * payer bank from the payer account, the payee name from the payee's own entity, and each entry's
 * unlocked and unsettled amounts equal to its payable amount. handleAmount recomputes entry and
 * header amounts at a given exchange rate.
 */
package kd.fi.ap.formplugin.botp.cv;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 转换点：付款申请单引用生成付款单
 */
public class ApplyPay2PayBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

        BillEntityType srcMainType = getSrcMainType();
        // The extended name is compared, so only conversions whose source is ap_payapply are
        // checked; other sources pass through unchecked.
        String srcMainTypeName = srcMainType.getExtendName();
        // 源单为付款申请单时校验其下游付款申请变更单
        if("ap_payapply".equals(srcMainTypeName)){
            List<ListSelectedRow> selectedRows = e.getSelectedRows();
            // Primary keys are gathered into a set, so a row selected twice is looked up once. The
            // array conversion below requires each key to be a Long.
            Set<Object> applyIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            // 查询下游付款申请变更单的单据状态
            Map<String, HashSet<Long>> applyChangeMap = BOTPHelper.findTargetBills("ap_payapply", applyIds.toArray(new Long[]{}));
            // Only downstream bills of type ap_payapplychange matter here; other target types in
            // the map are ignored.
            HashSet<Long> changeTarBillIds = applyChangeMap.get("ap_payapplychange");

            DynamicObjectCollection applyChangeBills = QueryServiceHelper.query("ap_payapplychange",
                    "id,billstatus", new QFilter[]{new QFilter("id", "in", changeTarBillIds)});

            for (DynamicObject changeBill : applyChangeBills) {
                String billStatus = changeBill.getString("billstatus");
                // One change bill in any status other than C aborts the conversion for all
                // selected rows with a business exception.
                if (!"C".equals(billStatus)) {
                    throw new KDBizException(ResManager.loadKDString("请选择已审核、冻结状态=未冻结、已锁定金额未超过核准金额且下游不存在未审核的收款信息变更单的数据。",
                            "ApplyPay2PayBillConvertPlugin_0", "fi-ap-formplugin"));
                }
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("cas_paybill");
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject payBill = entity.getDataEntity();
            // 业务日期为空时默认当天
            if (payBill.get("bizdate") == null) {
                payBill.set("bizdate", new Date());
            }
            // 获取付款方账户的银行
            DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
            DynamicObject bank = payBill.getDynamicObject("payerbank");
            // 付款银行为空时取付款账户的开户行
            if (bank == null && accountBank != null) {
                bank = accountBank.getDynamicObject("bank");
                payBill.set("payerbank", bank);
            }
            // 收款人名称
            long payeeId = payBill.getLong("payee");
            String payeeType = payBill.getString("payeeformid");
            // The payee entity comes from payeeformid, so the name is read from whatever entity
            // type the payee belongs to. With no type set, the mapped name is left as it is.
            if (!ObjectUtils.isEmpty(payeeType)) {
                DynamicObject payee = BusinessDataServiceHelper.loadSingle(payeeType, "id,name,number", new QFilter[]{new QFilter("id", "=", payeeId)});
                // When no payee record is found, payeename stays as mapped.
                if (payee != null) {
                    payBill.set("payeename", payee.getLocaleString("name"));
                }
            }
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                BigDecimal amount = entry.getBigDecimal("e_payableamt");

                // Example: a payable amount of 300 gives unlocked 300 and unsettled 300, since
                // nothing is locked or settled yet.
                entry.set("e_unlockamt", amount);
                entry.set("e_unsettledamt", amount);
            }
        }
    }

    /**
     * 按汇率重算分录的应付、实付金额及本位币金额，初始化未锁定、未结算金额，并计算单据头实付本位币金额
     */
    private void handleAmount(DynamicObject payBill, BigDecimal exchangeRate) {
        // 分录
        DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            BigDecimal amount = entry.getBigDecimal("e_payableamt");
            entry.set("e_payableamt", amount);
            // Example: a payable amount of 100 at rate 7 gives local payable and local actual
            // amounts of 700, while the original amounts stay 100.
            entry.set("e_payablelocamt", amount.multiply(exchangeRate));
            entry.set("e_actamt", amount);
            entry.set("e_localamt", amount.multiply(exchangeRate));
            // 初始值 = 应付金额
            entry.set("e_unlockamt", amount);
            entry.set("e_unsettledamt", amount);
        }
        // 单据头：实付本位币金额
        payBill.set("localamt", payBill.getBigDecimal("actpayamt").multiply(exchangeRate));
    }
}
