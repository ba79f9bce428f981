/*
 * Builds the parameters for the modal invoice-cloud pages used to select and view invoices, and
 * syncs payable invoices with the invoice cloud through update, delete, voucher and query calls.
 * The two build methods store the form plugin, fill the inherited `parameter` with custom values
 * and a form id, and return this so callers can chain further setup. saveAndUpdateInv and
 * deleteInvRelation run one remote action per invoice that has a serial number, each wrapped so
 * that it reports into the shared OperationResult. They then drop from the transaction every
 * entity whose primary key appears in that result's errors. genVoucher and queryInvStatus check
 * the remote code against "0000", logging on failure or throwing.
 */
package kd.fi.ap.piaozone.page;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.ap.vo.VoucherRelation;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceDetailRetrunVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.SaveVoucherRequestParam;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionWrapper4Op;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteActionXh;
import kd.fi.arapcommon.business.piaozone.kingdee.action.GenVoucherActionXh;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateActionXh;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class InvoiceCloudXH extends AbstractInvoiceCloud {

    private static Log logger = LogFactory.getLog(InvoiceCloudXH.class);

    @Override
    public AbstractInvoiceCloud buildShowSelect(AbstractFormPlugin plugin, DynamicObject org) {

        this.plugin = plugin;
        // item1 is sent as the bill number and item2 as the bill id.
        Tuple<String, Long> tuple = getBillNo();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("billType", "ap_invoice");
        customParams.put("billNo", tuple.item1);
        // The id is turned into text by string concatenation, so a null id becomes the text
        // "null".
        customParams.put("billId", tuple.item2 + "");
        customParams.put("entityId", "ap_invoice");
        customParams.put("viewPage", "ap_invoice");
        customParams.put("orgId", org.getPkValue());
        customParams.put("resource", "4");

        // Each tax-number/company-name pair from getTaxNo becomes one company entry, so in group
        // mode the selection page can show several companies.
        List<Map<String, Object>> companyInfo = new ArrayList<>(16);
        Map<String, String> taxNo = getTaxNo(org);
        for (Map.Entry<String, String> entry : taxNo.entrySet()) {
            Map<String, Object> company = new HashMap<>(8);
            company.put("taxNo", entry.getKey());
            company.put("name", entry.getValue());
            companyInfo.add(company);
        }
        customParams.put("companyInfo", companyInfo);
        // The callback action id carries the bill id, e.g. "selectInvoice_1001", so the plugin's
        // close handler can tell which bill a selection belongs to.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "selectInvoice_" + tuple.item2);
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("rim_fpzs_main");
        parameter.setCloseCallBack(closeCallBack);
        return this;

    }

    /**
     * Maps tax registration numbers to company names. In group pattern the config stores both
     * lists joined by "=" and pairs them by position. Taxes "A=B" with names "X" give {A=X},
     * because extras on the longer side are dropped. A repeated tax number keeps its last name.
     */
    private Map<String, String> getTaxNo(DynamicObject org) {
        Map<String, String> paramMap = new HashMap(8);
        if (KingdeeInvoiceCloudConfig.isGroupPattern()) {
            // The org primary key is cast to Long, so a key of another type fails here with a
            // ClassCastException.
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig((Long) org.getPkValue());
            String[] taxRegnum = config.getTaxRegnum().split("=");
            String[] firmname = config.getFirmname().split("=");
            int size = Math.min(taxRegnum.length, firmname.length);
            for (int i = 0; i < size; i++) {
                paramMap.put(taxRegnum[i], firmname[i]);
            }
        }
        // Falls back to the org's single tax number and name when group pattern is off or produced
        // no pairs.
        if (paramMap.isEmpty()) {
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org);
            paramMap.put(config.getTaxRegnum(), config.getFirmname());
        }
        return paramMap;

    }


    @Override
    public AbstractInvoiceCloud buildShowSelectFirView(AbstractFormPlugin formPlugin, DynamicObject inv, Collection<String> serialNos, Long invoiceOrgId) {
        this.plugin = formPlugin;

        String invId = ShowInvoiceCloudPageUtil.getBillNoCachedInCloud(inv);
        // The cached value is split on "_" and its last segment is sent as billId. For example
        // "x_y_123" gives "123", and a value with no underscore is used whole.
        String[] invIdExistLine = invId.split("_");
        Map<String, Object> customParams = new HashMap<>(16);
        String entityName = inv.getDynamicObjectType().getName();
        customParams.put("billId", invIdExistLine[invIdExistLine.length - 1]);
        customParams.put("entityId", entityName);
        // A new list is built from the serial numbers so the parameter holds its own list, not the
        // caller's collection.
        customParams.put("serialNos", new ArrayList<>(serialNos));
        customParams.put("billType", entityName);
        List<String> relevanceExpenseIdList = new ArrayList<>(10);
        //收集分录中关联的发票单据ID
        if ("ap_finapbill".equals(entityName)) {
            DynamicObjectCollection invEntries = inv.getDynamicObjectCollection("inventry");
            if (EmptyUtils.isNotEmpty(invEntries)) {
                for (int i = 0; i < invEntries.size(); i++) {
                    DynamicObject invEntry = invEntries.get(i);
                    String invBillId = invEntry.getString("invid");
                    if (StringUtils.isNotEmpty(invBillId)) {
                        relevanceExpenseIdList.add(invBillId);
                    }
                }
            }
        }
        // The relevanceExpenseId key is added only when at least one id was found.
        if (relevanceExpenseIdList.size() > 0) {
            customParams.put("relevanceExpenseId", relevanceExpenseIdList);
        }
        parameter.setCustomParams(customParams);
        logger.info("星瀚发票查看参数{}", customParams);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("rim_view_invoice");
        return this;

    }

    @Override
    public void saveAndUpdateInv(OperationResult operationResult, BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Invoices without a serial number get no remote update but stay in the transaction unless
        // an error is already recorded for them.
        for (DynamicObject inv : dataEntities) {
            String serialno = inv.getString("serialno");
            if (EmptyUtils.isNotEmpty(serialno)) {
                InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(inv.getLong("org.id"));
                UpdateActionXh updateActionXh = new UpdateActionXh(config, inv.getPkValue(), inv.getString("billno"), inv);
                // The wrapper receives the shared OperationResult, which the filter below reads
                // for errors.
                ActionWrapper4Op updateWrapperXh = new ActionWrapper4Op(updateActionXh, operationResult, inv);
                updateWrapperXh.executeResponse();
            }
        }
        // Any entity whose primary key appears among the result's errors is removed before the
        // transaction continues. This includes errors recorded before this method ran.
        Set<Object> failedIds = operationResult.getAllErrorInfo().stream().map(OperateInfo::getPkValue).collect(Collectors.toSet());
        dataEntities = Stream.of(dataEntities).filter(inv -> !failedIds.contains(inv.getPkValue())).toArray(DynamicObject[]::new);
        e.setDataEntities(dataEntities);
    }

    @Override
    public void deleteInvRelation(OperationResult operationResult, BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject inv : dataEntities) {
            if (EmptyUtils.isEmpty(inv.getString("serialno"))) {
                continue;
            }
            // Unlike the update, the delete action takes the org object itself, and the wrapper is
            // given the primary key and bill number.
            DeleteActionXh deleteActionXh = new DeleteActionXh(inv.getDynamicObject("org"), inv.getPkValue(), inv);
            ActionWrapper4Op deleteWrapperXh = new ActionWrapper4Op(deleteActionXh, operationResult, inv.getPkValue(), inv.getString("billno"));
            deleteWrapperXh.executeResponse();
        }
        // This filter works the same way as in saveAndUpdateInv, so entities whose remote delete
        // failed are not deleted locally.
        Set<Object> failedIds = operationResult.getAllErrorInfo().stream().map(OperateInfo::getPkValue).collect(Collectors.toSet());
        dataEntities = Stream.of(dataEntities).filter(inv -> !failedIds.contains(inv.getPkValue())).toArray(DynamicObject[]::new);
        e.setDataEntities(dataEntities);
    }

    @Override
    public void genVoucher(VoucherRelation relation, OperationResult operationResult) {
        DynamicObject[] vouchers = relation.getVouchers();
        DynamicObject invoice = relation.getInvoice();
        Long invoiceId = relation.getInvoiceId();
        SaveVoucherRequestParam saveParam = new SaveVoucherRequestParam();

        // The request carries exactly one invoice id, as text, and that invoice's single serial
        // number.
        List expenseIdList = new ArrayList<>(1);
        expenseIdList.add(invoiceId.toString());
        saveParam.setExpenseIdArray(expenseIdList);

        List serialNoList = new ArrayList<>(1);
        // The serial number is read untyped with get, so a missing value is sent as null.
        serialNoList.add(invoice.get("serialno"));
        saveParam.setSerialNoArray(serialNoList);


        if (EmptyUtils.isNotEmpty(vouchers)) {
            // A single VoucherInfo is reused across the loop. With several vouchers it ends up
            // with the last voucher's fields, except period, which keeps the last non-null period
            // seen.
            SaveVoucherRequestParam.VoucherInfo voucherInfo = new SaveVoucherRequestParam.VoucherInfo();
            for (DynamicObject voucher : vouchers) {
                voucherInfo.setVouchId(voucher.getString("id"));
                voucherInfo.setVouchNo(voucher.getString("billno"));
                DynamicObject period = voucher.getDynamicObject("period");
                if (period != null) {
                    voucherInfo.setPeriod(period.getString("id"));
                }
                voucherInfo.setBusinessDate(voucher.getDate("bizdate"));
                voucherInfo.setAccountDate(voucher.getDate("bookeddate"));
            }
            saveParam.setVoucherInfo(voucherInfo);
        }
        logger.info("UpdateInvoiceCloudHelp genVoucher param is " + JSON.toJSONString(saveParam));
        // The action is addressed by the invoice's buyer tax number.
        GenVoucherActionXh genVoucherActionXh = new GenVoucherActionXh(invoice.getString("buyertin"), saveParam);
        // With a null OperationResult the action is built but never executed, and relation is left
        // unchanged.
        if (operationResult != null) {
            ActionWrapper4Op wrapper4Op = new ActionWrapper4Op(genVoucherActionXh, operationResult, invoiceId, invoice.getString("billno"));
            ActionResponse actionResponse = wrapper4Op.executeResponse();

            Object errCode = actionResponse.getErrcode();

            // "0000" is the success code. Any other code, including a non-string value, marks the
            // relation as not updated.
            if ("0000".equals(errCode)) {
                logger.info("UpdateInvoiceCloudHelp : genVoucher is success ! invoiceId is :" + invoiceId);
            } else {
                relation.setUpdate(Boolean.FALSE);
                Object desc = actionResponse.getDescription();
                logger.info(
                        "UpdateInvoiceCloudHelp : genVoucher exist error ! invoiceId is [ " + invoiceId + "] error message is : " + desc + "(" + errCode + ")");
            }
        }

    }

    @Override
    public List<InvoiceVO> queryInvStatus(DynamicObject[] dataEntities) {
        // Serial numbers are collected in entity order. A bill without one adds a null entry.
        List<String> serialNos = Arrays.stream(dataEntities).map(bill -> bill.getString("serialno")).collect(Collectors.toList());
        logger.info("查询发票，请求参数：{}", JSON.toJSONString(serialNos));
        // The dispatched query service returns a Map. It is serialized to JSON and parsed again to
        // map it onto InvoiceDetailRetrunVO.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "query", new Object[]{serialNos});
        String respJson = JSON.toJSONString(result);
        logger.info("查询发票，请求参数：{}，返回的详细信息：{}", serialNos, respJson);

        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);

        String errcode = invoiceDetailReturnVO.getErrcode();
        // On success the parsed invoice list is returned as is. Any other code raises
        // PZAuthException with the "query_other_exception" code and the service's description.
        if ("0000".equals(errcode)) {
            logger.info("调用发票云查询详细信息成功");
            return invoiceDetailReturnVO.getData();
        } else {
            logger.error("查询发票详情返回数据异常:" + errcode);
            ErrorCode ec = new ErrorCode("query_other_exception", invoiceDetailReturnVO.getDescription());
            throw new PZAuthException(ec);
        }


    }
}
