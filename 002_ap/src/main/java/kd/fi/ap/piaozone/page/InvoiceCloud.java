/*
 * Builds the parameters for the invoice cloud selection and viewing pages, and pushes invoice
 * bills, deletions and voucher links to the invoice cloud through its action classes. The two
 * build methods set the inherited plugin field and fill the inherited parameter object, so one of
 * them must run before showSelectInvoice opens the page. Because custom params are merged with
 * putAll into that one parameter instance, building twice on the same object keeps earlier keys
 * that are not overwritten. The save and delete handlers run one remote action per bill and then
 * remove from the operation arguments every bill whose primary key appears in the operation's
 * error list.
 */
package kd.fi.ap.piaozone.page;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.ap.vo.VoucherRelation;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionWrapper4Op;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.GenVoucherAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.SaveAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateAction;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
* 调用发票云提供的接口实现
*
*/
public class InvoiceCloud extends AbstractInvoiceCloud {
    private static Log logger = LogFactory.getLog(InvoiceCloud.class);
    /**
     * Keys under which the cloud page reads its custom params; ER_INVOICECLOUDPAGE_PC is the form
     * id that both build methods open.
     */
    private static final String INVOICE_PAGE_ON_PC = "onPC";
    private static final String INVOICE_PAGE_TAX_REG_NUM = "taxRegNum";
    private static final String INVOICE_PAGE_ACTION_TYPE = "actionType";
    private static final String ER_INVOICECLOUDPAGE_PC = "er_invoicecloudpage_pc";




    /**
     * Gets a tax number for the organization and a freshly generated id, then fills a modal page
     * request. For example, a generated id 123 gives the key "ap_invoice_123", used as bxd_key,
     * billNumber and billId. It also gives the close callback key "selectInvoice_123", which lets
     * the plugin's close handler match the returned page to this request. Returns this so the
     * caller can chain showSelectInvoice.
     */
    @Override
    public AbstractInvoiceCloud buildShowSelect(final AbstractFormPlugin plugin,
                                                final DynamicObject organization) {
        this.plugin = plugin;
        String taxRegNum = getTaxNo(organization);
        Tuple<String, Long> tuple = getBillNo();

        Map<String, Object> customParam = new HashMap<String, Object>(8);
        customParam.put(INVOICE_PAGE_ACTION_TYPE,  INVOICE_PAGE_SELECT_INVOICE);
        customParam.put(INVOICE_PAGE_TAX_REG_NUM, taxRegNum);
        customParam.put(INVOICE_PAGE_ON_PC, Boolean.TRUE);
        customParam.put("bxd_key", tuple.item1);
        customParam.put("billNumber", tuple.item1);
        // The nested request is serialized to one JSON string and stored as a single custom param
        // value, not merged into customParam.
        final Map<String, Object> param = new HashMap<String, Object>(8);
        param.put("billId", tuple.item1);
        param.put("taxRegNum", taxRegNum);
        param.put("invoiceCompanyId", organization.getPkValue());
        customParam.put("importInvoiceIframeUrlReqParam", JSON.toJSONString(param));

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("800");
        styleCss.setHeight("530");
        CloseCallBack closeCallBack = new CloseCallBack(plugin, INVOICE_PAGE_SELECT_INVOICE + "_" + tuple.item2);
        parameter.setFormId(ER_INVOICECLOUDPAGE_PC);
        parameter.getOpenStyle().setInlineStyleCss(styleCss);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Merged into whatever custom params the shared parameter already holds.
        parameter.getCustomParams().putAll(customParam);
        parameter.setShowTitle(false);
        parameter.setCloseCallBack(closeCallBack);
        return this;
    }

    /**
     * In group pattern, looks up the config by the organization's primary key and keeps the text
     * before the first "="; for example "A=B" gives "A", and a value without "=" is kept whole. If
     * that yields an empty string, or group pattern is off, it falls back to the config looked up
     * by the organization object and returns its tax number unsplit.
     */
    private String getTaxNo(final DynamicObject organization) {
        String taxRegNum = "";
        if (KingdeeInvoiceCloudConfig.isGroupPattern()) {
            //统账组织 取税号Id
            final InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig((Long) organization.getPkValue());
            final String taxRegnums = config.getTaxRegnum();
            taxRegNum = taxRegnums.split("=")[0];
        }
        //金组或者统组获取不到税号
        if (StringUtils.isEmpty(taxRegNum)) {
            //金组 取税号Id
            final InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(organization);
            taxRegNum = config.getTaxRegnum();
        }
        return taxRegNum;

    }

    /**
     * Fills a new-window request to view the invoice list for the given serial numbers. For an
     * ap_finapbill, it also collects the invid of every inventry row and prefixes each with
     * "ap_invoice_". For example, invids 11 and 12 become "ap_invoice_11,ap_invoice_12" in
     * relevanceExpenseId. Unlike buildShowSelect, it sets no close callback and no size style.
     */
    @Override
    public AbstractInvoiceCloud buildShowSelectFirView(final AbstractFormPlugin formPlugin,
                                                       final DynamicObject inv,
                                                       final Collection<String> serialNos,
                                                       final Long invoiceOrgId) {
        this.plugin = formPlugin;

        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);

        // The key cached for this bill in the cloud serves as both billNumber in customParam and
        // billId in the URL request.
        final String invId = ShowInvoiceCloudPageUtil.getBillNoCachedInCloud(inv);
        logger.info("调用前端查看发票列表界面>>> serialNosKey:" + invId + ", serialNos:" + serialNos);
        String entityName = inv.getDynamicObjectType().getName();
        List<String> relevanceExpenseIdList = new ArrayList<String>(10);
        if ("ap_finapbill".equals(entityName)) {
            DynamicObjectCollection invEntries = inv.getDynamicObjectCollection("inventry");
            if (EmptyUtils.isNotEmpty(invEntries)) {
                for (int i = 0; i < invEntries.size(); i++) {
                    DynamicObject invEntry = invEntries.get(i);
                    String invBillId = invEntry.getString("invid");
                    // Rows with an empty invid are skipped, so the joined list holds only the rows
                    // that are linked.
                    if (StringUtils.isNotEmpty(invBillId)) {
                        relevanceExpenseIdList.add("ap_invoice_" + invBillId);
                    }
                }
            }
        }

        final Map<String, Object> customParam = new HashMap<String, Object>();
        customParam.put(INVOICE_PAGE_ACTION_TYPE, "viewInvoiceList");
        customParam.put("invoiceOrgId", invoiceOrgId);
        customParam.put(INVOICE_PAGE_ON_PC, Boolean.TRUE);
        customParam.put("billNumber", invId);
        // The serial numbers are sent twice: as a JSON string here, and as a list copy inside
        // showInvoiceParam.
        customParam.put("serialNo", JsonUtils.objToJson(serialNos));

        final Map<String, Object> showInvoiceParam = new HashMap<String, Object>();
        showInvoiceParam.put("billId", invId);
        showInvoiceParam.put("billNumber", inv.getString("billno"));
        showInvoiceParam.put("orgId", invoiceOrgId);
        showInvoiceParam.put("serialNos", new ArrayList<String>(serialNos));
        //获取税号
        String taxRegnums = config.getTaxRegnum();
        // Same rule as the group pattern branch of getTaxNo: only the part before the first "=" is
        // sent.
        String taxRegNum = taxRegnums.split("=")[0];
        showInvoiceParam.put(INVOICE_PAGE_TAX_REG_NUM, taxRegNum);
        // relevanceExpenseId is added only when at least one entry row had an invid, so
        // non-finapbill entities never send it.
        if (relevanceExpenseIdList.size() > 0) {
            String relevanceExpenseId = String.join(",", relevanceExpenseIdList);
            logger.info("查询发票关联的单据ID" + relevanceExpenseId);
            showInvoiceParam.put("relevanceExpenseId", relevanceExpenseId);
        }
        customParam.put("showInvoiceUrlReqParam", JsonUtils.objToJson(showInvoiceParam));
        parameter.setFormId(ER_INVOICECLOUDPAGE_PC);
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setCaption("");
        parameter.setShowTitle(false);
        parameter.getCustomParams().putAll(customParam);
        return this;
    }

    /**
     * Only entities with a serial number reach the cloud; each sends a one-element serial array.
     * The update action runs only when the save response reports success. Results are recorded
     * through the wrapper into operationResult, which the final filter reads.
     */
    @Override
    public void saveAndUpdateInv(OperationResult operationResult,
                                 BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject inv : dataEntities) {
            String serialno = inv.getString("serialno");
            if (EmptyUtils.isNotEmpty(serialno)) {
                // The config is resolved per entity from its org id, so bills of different
                // organizations may use different cloud settings.
                InvoiceCloudCfg config = KingdeeInvoiceCloudConfig
                        .getConfig(Long.valueOf(inv.getLong("org.id")));
                String[] serialNos = {inv.getString("serialno")};
                SaveAction saveAction = new SaveAction(config, inv.getPkValue(),
                        inv.getString("billno"), serialNos);
                ActionWrapper4Op saveWrapper = new ActionWrapper4Op(saveAction,
                        operationResult, inv.getPkValue(), inv.getString("billno"));
                ActionResponse actionResponse = saveWrapper.executeResponse();
                if (actionResponse.success()) {
                    UpdateAction updateAction = new UpdateAction(config, inv.getPkValue(),
                            inv.getString("billno"));
                    ActionWrapper4Op updateWrapper = new ActionWrapper4Op(updateAction,
                            operationResult, inv);
                    updateWrapper.executeResponse();
                }
            }
        }
        // Keys are gathered from every error in operationResult, including errors recorded before
        // this method ran. Entities without a serial number stay in the list unless their key has
        // an error.
        Set<Object> failedIds = operationResult.getAllErrorInfo().stream()
                .map(OperateInfo::getPkValue).collect(Collectors.toSet());
        dataEntities = Stream.of(dataEntities)
                .filter(dataEntity -> !failedIds.contains(dataEntity.getPkValue()))
                .toArray(DynamicObject[]::new);
        // Replacing the data entities lets the rest of the transaction proceed only with bills
        // whose cloud calls did not fail.
        args.setDataEntities(dataEntities);
    }

    /**
     * Mirrors saveAndUpdateInv: bills without a serial number are skipped, and one delete call is
     * made per remaining bill. Failed bills are then dropped from the transaction by primary key.
     */
    @Override
    public void deleteInvRelation(OperationResult operationResult,
                                  BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject inv : dataEntities) {
            if (EmptyUtils.isEmpty(inv.getString("serialno"))) {
                continue;
            }
            // DeleteAction receives the org object itself, while SaveAction receives a config
            // already resolved from the org id.
            DeleteAction deleteAction = new DeleteAction(inv.getDynamicObject("org"),
                    inv.getPkValue(), inv.getString("billno"));
            ActionWrapper4Op deleteWrapper = new ActionWrapper4Op(deleteAction,
                    operationResult, inv.getPkValue(), inv.getString("billno"));
            deleteWrapper.executeResponse();
        }
        Set<Object> failedIds = operationResult.getAllErrorInfo().stream()
                .map(OperateInfo::getPkValue).collect(Collectors.toSet());
        dataEntities = Stream.of(dataEntities)
                .filter(dataEntity -> !failedIds.contains(dataEntity.getPkValue()))
                .toArray(DynamicObject[]::new);
        args.setDataEntities(dataEntities);
    }

    /**
     * Builds one payload for one invoice. For invoiceId 5, expenseId becomes "ap_invoice_5", and
     * deductionFlag is "1" when istaxdeduction is true, otherwise "0". voucherInfo is added only
     * when there are vouchers. The action is addressed by the invoice's buyertin. A failure on
     * either call path sets the relation's update flag to false.
     */
    @Override
    public void genVoucher(VoucherRelation vocheraRelation, OperationResult operationResult) {
        DynamicObject[] vouchers = vocheraRelation.getVouchers();
        // Created per call, so the formatter is not shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject invoice = vocheraRelation.getInvoice();
        Long invoiceId = vocheraRelation.getInvoiceId();
        Map<String, Object> param = new HashMap<>(8);
        param.put("expenseId", "ap_invoice_" + invoiceId);
        Map<String, Object> invoiceMap = new HashMap<>(2);
        invoiceMap.put("serialNo", invoice.get("serialno"));
        invoiceMap.put("deductionFlag", invoice.getBoolean("istaxdeduction") ? "1" : "0");
        param.put("invoiceData", Collections.singletonList(invoiceMap));
        if (EmptyUtils.isNotEmpty(vouchers)) {
            List<Object> voucherInfo = new ArrayList<>(8);
            for (DynamicObject voucher : vouchers) {
                Map<String, Object> voucherMap = new HashMap<>(8);
                voucherMap.put("vouchId", voucher.getLong("id"));
                voucherMap.put("vouchNo", voucher.getString("billno"));
                DynamicObject period = voucher.getDynamicObject("period");
                // A voucher without a period simply omits the period key instead of sending null.
                if (period != null) {
                    voucherMap.put("period", period.get("number"));
                }
                voucherMap.put("businessDate", sdf.format(voucher.getDate("bizdate")));
                voucherMap.put("accountDate", sdf.format(voucher.getDate("bookeddate")));
                voucherInfo.add(voucherMap);
            }
            param.put("voucherInfo", voucherInfo);
        }
        logger.info("UpdateInvoiceCloudHelp genVoucher param is " + param);
        GenVoucherAction genVoucherAction = new GenVoucherAction(invoice.getString("buyertin"),
                param);
        // With an operation result, a token is fetched for the action's tax number and the call
        // goes through the wrapper, which records errors into operationResult. Without one, the
        // action is invoked directly and only its raw response map is checked.
        if (operationResult != null) {
            genVoucherAction.setToken(APIHelper.getToken(genVoucherAction.getTaxRegNum()));
            ActionWrapper4Op wrapper4Op = new ActionWrapper4Op(genVoucherAction, operationResult,
                    invoiceId, invoice.getString("billno"));
            ActionResponse actionResponse = wrapper4Op.executeResponse();
            if (actionResponse.success()) {
                logger.info("UpdateInvoiceCloudHelp : genVoucher is success ! invoiceId is" + invoiceId);
            } else {
                vocheraRelation.setUpdate(Boolean.FALSE);
                logger.info("UpdateInvoiceCloudHelp : genVoucher exist error ! invoiceId is [ "
                        + invoiceId + "] error message is : " + actionResponse.getErrcode());
            }
        } else {
            //无操作结果时直接调用接口
            Map<?,?> response = APIHelper.invokeAction(genVoucherAction);
            Object errCode = response.get("errcode");
            // Only the exact errcode "0000" counts as success; anything else, including a missing
            // code, is treated as failure.
            if ("0000".equals(errCode)) {
                logger.info("UpdateInvoiceCloudHelp : genVoucher is success ! invoiceId is :"
                        + invoiceId);
            } else {
                vocheraRelation.setUpdate(Boolean.FALSE);
                Object desc = response.get("description");
                logger.info("UpdateInvoiceCloudHelp : genVoucher exist error ! invoiceId is [ "
                        + invoiceId + "] error message is : " + desc + "(" + errCode + ")");
            }
        }
    }

    /**
     * Groups the bills by org id and makes one detail query per organization, then concatenates
     * the results. For example, two org-1 bills with serials S1 and S1 and one org-2 bill with S2
     * give two queries: "S1" and "S2". An empty array returns an empty list without any remote
     * call. The order across organizations follows groupingBy's map iteration.
     */
    @Override
    public List<InvoiceVO> queryInvStatus(DynamicObject[] datas) {
        List<InvoiceVO> allinvoiceVOS = new ArrayList<>(10);
        //1、根据组织分组
        Map<Long, List<DynamicObject>> orgsMap = Arrays.stream(datas)
                .collect(Collectors.groupingBy(data -> data.getLong("org.id")));

        for (Map.Entry<Long, List<DynamicObject>> entry : orgsMap.entrySet()) {
            List<DynamicObject> invBills = entry.getValue();
            // Every bill in the group shares this org id, so the first bill's org object stands
            // for the whole group.
            DynamicObject org = invBills.get(0).getDynamicObject("org");

            //2、按组织批量查发票
            Set<String> orgSerNos = new HashSet<>(8);
            for (int i = 0; i < invBills.size(); i++) {
                DynamicObject invBill = invBills.get(i);
                orgSerNos.add(invBill.getString("serialno"));
            }
            String serialNosStr = String.join(",", orgSerNos);
            QueryInvoiceDetailInfo queryInvoiceDetail = InvoiceCollectHelper
                    .buildQueryInvoiceDetail(org, serialNosStr);
            List<InvoiceVO> invoiceVOS = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetail);
            allinvoiceVOS.addAll(invoiceVOS);
        }
        return allinvoiceVOS;
        
    }
}
