/*
 * Submits purchase invoices. It registers validators; the submit amount validator is added only
 * while the system parameter for forced amount validation is on. It also loads the fields that the
 * validators and its own steps read. In beginOperationTransaction it repairs counterparty fields
 * and makes the invoice type code and the invoicetypef7 reference agree. At transaction end it
 * registers an EC service that pulls electronic invoice images for invoices with a serialno. After
 * the transaction it removes the appended-row amount cache of invoices that have more than 2000
 * entry rows.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.validator.FinApInvoiceSubmitAmountValidator;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.ap.validator.InvoiceSubmitValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.fi.arapcommon.validator.BillPriceValidator;

/**
 * 采购发票提交操作
 */
public class InvoiceSubmitOp extends ArapBaseOp {

    private static Log logger = LogFactory.getLog(InvoiceSubmitOp.class);

    /**
     * This is the entry-row threshold used by removeCache. An invoice with 2000 rows keeps its
     * cache entry; one with 2001 rows loses it.
     */
    private static final int rowCountOneBatch = 2000;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //校验发票提交的数据有效性
        InvoiceSubmitValidator v = new InvoiceSubmitValidator();
        v.setEntityKey("ap_invoice");
        e.addValidator(v);
        //检查单据价税合计大于0，且含数量的明细含税单价
        e.addValidator(new BillPriceValidator());
        //校验是否处于待分配状态的发票存在多个的财务应付单的来源，不能进行提交
        e.addValidator(new InvoiceSrcCollectValidator());
        //应付发票金额校验[ 意思为：先行业务与标准业务混用的情况，提示；不允许，强制拦截 ]
        if( SystemParameterHelper.isForceValidateAmt() ){
            e.addValidator(new FinApInvoiceSubmitAmountValidator());
        }
        //检查单据及明细中，所有基础资料字段的有效性[ 意思为：被禁用的资料不能点审核按钮 ]
        e.addValidator(new BaseDataEnableValidator());
        //检查发票提交的数据是否存在为空的字段
        e.addValidator(new MustInputValidator());

        // The base class validators are registered after the ones added above.
        super.onAddValidators(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Among these keys, invoicetype, invoicetypef7, serialno, invoiceno and entry are read
        // directly by this class's own methods.
        List<String> list = e.getFieldKeys();
        list.add("buyer");
        list.add("asstact");
        //发票类型
        list.add("invoicetype");
        list.add("pricetaxtotal");
        list.add("asstacttype");
        list.add("entry");
        list.add("material");
        list.add("quantity");
        list.add("measureunit");
        list.add("expenseitem");
        list.add("invoiceno");
        list.add("asstactname");
        //费用承担者
        list.add("expense");
        list.add("imageno");
        list.add("e_sourcebillid");
        list.add("e_sourcebillentryid");

        list.add("org");
        list.add("billno");
        list.add("creator");
        list.add("modifier");
        list.add("createtime");
        list.add("modifytime");
        list.add("ispresent");
        list.add("price");
        list.add("e_tax");
        list.add("e_amount");
        list.add("serialno");
        list.add("quantity");
        list.add("discountamt");
        list.add("e_pricetaxtotal");

        list.add("isreffin");
        //来源生单
        list.add("sourcebillid");
        list.add("sourcebilltype");

        list.add("buyertin");

        list.add("corebillno");
        list.add("corebillid");
        list.add("corebillentryseq");
        list.add("corebillentryid");
        list.add("e_relatedamt");
        list.add("e_unrelatedamt");
        list.add("unrelatedamt");
        list.add("e_unmatchamt");
        list.add("unmatchamt");
        list.add("billstatus");
        list.add("basecurrency");
        list.add("e_amountbase");
        list.add("discountamt");
        list.add("discountlocalamt");
        list.add("e_pricetaxtotalbase");
        list.add("pricetaxtotalbase");
        list.add("amount");
        list.add("amountbase");
        list.add("exchangerate");
        list.add("entry.seq");
        list.add("e_relatedamt");

        list.add("currency");
        list.add("receivablessupp");
        list.add("exratetable");
        list.add("invoicetypef7");

        list.add("tax");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        logger.info("InvoiceSubmitOp beginOperationTransaction begin .");

        DynamicObject[] invs = e.getDataEntities();

        //修复（组织和往来户相关的）关联供应商或客户的相关字段数据
       ArApDataRepairHelper.repairApInvoiceDatas(invs);

        //获取发票类型Id
        Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
        //有f7时根据f7设置发票类型，否则根据发票类型设置f7
       for (DynamicObject inv : invs) {
            // A null or 0L reference means no type is chosen in invoicetypef7, so the reference is
            // filled from the invoicetype code. Otherwise the code is derived from the chosen
            // record's number.
            Object invoicetype = inv.get("invoicetypef7");
            if (invoicetype == null || invoicetype.equals(0L)) {
                String invoicetypeStr = inv.getString("invoicetype");
                // When a type number is missing from the map, computeIfAbsent stores 0L, so an
                // unknown code sets invoicetypef7 to 0 rather than leaving it null.
                Long pk = invoiceTypePKMap.computeIfAbsent(InvoiceType.getTypeNo(invoicetypeStr), v -> 0L);
                inv.set("invoicetypef7", pk);
            } else {
                // f7中的code
                if (invoicetype instanceof DynamicObject) {
                    String number = ((DynamicObject) invoicetype).getString("number");
                    //根据number 返回枚举值，没有返回number
                    String value = InvoiceType.getValue(number);
                    // When the number has no matching enum value, the raw number itself is stored
                    // as the invoicetype code.
                    if (value == null) {
                        value = number;
                    }
                    inv.set("invoicetype", value);
                }


            }

        }


        logger.info("InvoiceSubmitOp beginOperationTransaction end .");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        //拉取电票图片
        this.pullInvImage(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The cache is cleared only after the submit transaction has finished.
        this.removeCache(e.getDataEntities());
    }

    /**
     * 移除缓存
     *
     * @param dataEntities 数据实体
     */
    private void removeCache(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // The comparison is strictly greater than rowCountOneBatch, so invoices with fewer
            // rows, or exactly 2000, keep their appendentryrows entry.
            if(rowCountOneBatch< dataEntity.getDynamicObjectCollection("entry").size()) {
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }

    }

    /**
     * 拉取电票图片
     *
     * @param dataEntities 操作的数据实体
     */
    private void pullInvImage(DynamicObject[] dataEntities) {

        // When the config value invoicecloud.invoicecloudxh is the string true, no image pull is
        // registered for any invoice.
        if ("true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"))) {
            return;
        }

        List<Object> invoiceIds = new ArrayList<>(64);
        List<Object> invNoAndCodes = new ArrayList<>(64);

        // Invoices without a serialno are skipped. The ids and the number_code strings stay in
        // matching order; for example, invoiceno 123 and invoicecode 456 give 123_456.
        for (DynamicObject invoice : dataEntities) {
            if (ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                continue;
            }
            invoiceIds.add(invoice.getPkValue());
            invNoAndCodes.add(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"));
        }


        logger.info("InvoiceSubmitOp pullInvImage invoiceIds : " + invoiceIds);

        if (ObjectUtils.isEmpty(invoiceIds)) {
            return;
        }

        // finBillno is read from the operation options and is set when InvoiceSaveOp's
        // coordination flow started this submit. Each call also gets a fresh global id as
        // uniquekey. The whole parameter map is then passed, with the invoice ids, to the
        // ap_pullinvimage EC registration.
        CommonParam param = new CommonParam();
        param.put("invoiceIds", invoiceIds);
        //用于日志消息关联
        param.put("finBillNo", this.getOption().getVariables().get("finBillno"));
        param.put("uniquekey", DB.genGlobalLongId());
        //发票号码与发票代码
        param.put("invNoAndCodes", invNoAndCodes);
        //注册EC服务
        ECServiceHelper.beginAndRegisterWithBusInfo("ap_pullinvimage", null, "fi", "ap", "ApInvoicePullImageECService", param, "", invoiceIds);
    }

}
