/*
 * Imports invoices from the invoice cloud into an open bill form, and corrects invoiced or related
 * amounts on existing bills and receipt invoices. The selection dialog is opened through one of
 * two cloud page implementations chosen by a configuration flag. importInvoice turns a
 * comma-separated list of serial numbers into a detail query built from the organisation's cloud
 * configuration. It copies the form's fields ending in "ext" onto the returned invoice VOs and
 * hands them to InvoiceCloudHelper to generate invoice objects. repairFinBill and repairInvoice
 * each push a correction amount back through entry rows from the last row upward.
 */
package kd.fi.ap.piaozone;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.piaozone.page.AbstractInvoiceCloud;
import kd.fi.ap.piaozone.page.InvoiceCloud;
import kd.fi.ap.piaozone.page.InvoiceCloudXH;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.fi.arapcommon.util.StringUtils;

public class InvoiceCollectHelper {

    private static final Log logger = LogFactory.getLog(InvoiceCollectHelper.class);

    public static void showSelectInvoice(AbstractFormPlugin plugin, DynamicObject org) {
        AbstractInvoiceCloud cloud = getInoiceCloudType(plugin, org);
        cloud.showSelectInvoice();
    }

    /**
     * 获取发票云对接类型
     * 
     * @param plugin
     * @param org
     * @return
     */
    private static AbstractInvoiceCloud getInoiceCloudType(AbstractFormPlugin plugin, DynamicObject org) {
        AbstractInvoiceCloud invoiceCloud;

        // Any value other than the exact string "true", including an unset key, selects
        // InvoiceCloud.
        if ("true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"))) {
            invoiceCloud = new InvoiceCloudXH();
        } else {
            invoiceCloud = new InvoiceCloud();
        }
        return invoiceCloud.buildShowSelect(plugin, org);
    }

    /**
     * 根据发票流水号生成并保存发票
     * 
     * @param view
     * @param params 发票参数
     * @param pk 单据Id（已保存）
     */
    public static Map<String, Object> importInvoice(IFormView view, Map<String, String> params, Long pk) {
        // The returned map may hold "taxRegnum" and "downloadInvs" and normally "success"; the
        // early return for an empty serial list comes back without "success".
        Map<String, Object> returnMap = new HashMap<>(8);
        boolean success = false;
        logger.info("InvoiceCollectHelper---传递过来的参数是" + params);
        String serialNosStr = params.get("msg");
        // The "msg" parameter carries the serial numbers directly; when it is empty they are
        // rebuilt from the "invoiceData" list.
        if (StringUtils.isEmpty(serialNosStr)) {
            // 若没有通过序列号拉取，则通过invoiceData保存的发票记录获取序列号
            StringBuilder buf = new StringBuilder();
            logger.info("InvoiceCollectHelper---传递过来的invoiceData是" + JSON.toJSONString(params.get("invoiceData")));
            JSONArray invoiceData = JSON.parseArray(JSON.toJSONString(params.get("invoiceData")));
            if (invoiceData != null && invoiceData.size() > 0) {
                for (int i = 0; i < invoiceData.size(); i++) {
                    JSONObject invoice = (JSONObject)invoiceData.get(i);
                    if (invoice != null) {
                        // Each record contributes its serialNo followed by a comma, so ids A and B
                        // give "A,B,", and split later drops the trailing empty element; a record
                        // without serialNo makes toString throw.
                        String serialNo = invoice.get("serialNo").toString();
                        buf.append(serialNo);
                        buf.append(',');
                    }
                }
                serialNosStr = buf.toString();
                // Marks the rebuilt list as importable so it passes the state check below.
                params.put("state", "0");
            }
        }

        logger.info("InvoiceCollectHelper---前段返回的发票流水号是" + serialNosStr);
        if (EmptyUtils.isEmpty(serialNosStr)) {
            view.showErrorNotification(
                ResManager.loadKDString("请先添加发票。", "InvoiceCollectHelper_3", "fi-ap-formplugin"));
            return returnMap;
        }
        // Only state "0" means an import; any other state treats msg as an error text and shows it
        // to the user.
        if ("0".equals(params.get("state"))) {
            String[] serialNoArr = serialNosStr.split(",");
            Set<String> serialNos = Arrays.stream(serialNoArr).collect(Collectors.toSet());
            try {
                if (serialNos != null && !serialNos.isEmpty()) {
                    IDataModel model = view.getModel();
                    Map<String, Long> serialnoMap = new HashMap<>(8);
                    // Only the first serial number is mapped to the saved bill id pk.
                    serialnoMap.put(serialNoArr[0], pk);
                    String asstacttype = null;
                    DynamicObject asstact = null;
                    boolean isSaveEntry = false;
                    // For financial payable bills the counterparty type and counterparty are read
                    // from the form and both save flags are true; other entity types pass null for
                    // both and false.
                    if ("ap_finapbill".equals(model.getDataEntityType().getName())) {
                        asstacttype = (String)model.getValue("asstacttype");
                        asstact = (DynamicObject)model.getValue("asstact");
                        isSaveEntry = true;
                    }
                    DynamicObject org = (DynamicObject)model.getValue("org");

                    QueryInvoiceDetailInfo queryInvoiceDetail = buildQueryInvoiceDetail(org, serialNosStr);
                    // The organisation's tax registration number is returned even when no new
                    // invoice is generated.
                    returnMap.put("taxRegnum", queryInvoiceDetail.getTaxNo());

                    List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetail);
                    // 补充扩展字段给invoicevo
                    invoiceVOPostProcess(invoiceVOs, view);

                    InvoiceCloudHelper helper = new InvoiceCloudHelper((long)org.getPkValue(), getBizType(model),
                        isSaveEntry, serialnoMap, asstacttype, asstact, isSaveEntry);
                    helper.setAppId(view.getFormShowParameter().getAppId());
                    List<DynamicObject> downloadInvs = helper.genInvoice(invoiceVOs);
                    // An empty result means nothing new was generated; the already-downloaded
                    // message is suppressed on financial payable bills.
                    if (downloadInvs.isEmpty()) {
                        if (!"ap_finapbill".equals(model.getDataEntityType().getName())) {
                            view.showErrorNotification(
                                ResManager.loadKDString("您需要的发票数据已经下载!", "InvoiceCollectHelper_2", "fi-ap-formplugin"));
                        }
                    } else {
                        returnMap.put("downloadInvs", downloadInvs);
                    }
                    BizExtendHelper.afterImportInvoice(invoiceVOs, downloadInvs);
                } else {
                    view.showErrorNotification(
                        ResManager.loadKDString("未选中发票", "InvoiceCollectHelper_1", "fi-ap-formplugin"));
                }
                // Also reached after the "not selected" notification; a PZAuthException is shown
                // and logged and leaves success false, while other exceptions propagate.
                success = true;
            } catch (PZAuthException e) {
                view.showErrorNotification(e.getMessage());
                logger.error(e);
            }

            logger.info("接收到pc端选择导入的发票数据:" + serialNosStr);
        } else {
            view.showErrorNotification(serialNosStr);
        }
        returnMap.put("success", success);
        return returnMap;
    }

    public static Map<String, Object> importInvoice(AbstractFormPlugin plugin, Map<String, String> params, Long pk) {
        return importInvoice(plugin.getView(), params, pk);
    }

    private static String getBizType(IDataModel model) {
        String bizType = "";
        String entityKey = model.getDataEntityType().getName();
        if ("ap_finapbill".equals(entityKey)) {
            String asstactType = (String)model.getValue("asstacttype");
            // Any counterparty type other than "bd_supplier", including null, maps to "FEE".
            bizType = "bd_supplier".equals(asstactType) ? "PUR" : "FEE";
        } else {
            bizType = (String)model.getValue("biztype");
        }
        return bizType;
    }

    public static QueryInvoiceDetailInfo buildQueryInvoiceDetail(DynamicObject org, String serialNosStr) {
        // 组织信息构造发票云查询信息
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig((Long)org.getPkValue());
        QueryInvoiceDetailInfo info = new QueryInvoiceDetailInfo();
        String taxRegnums = config.getTaxRegnum();
        info.setTaxNo(taxRegnums);
        info.setSerialNo(serialNosStr);
        String firmNames = config.getFirmname();
        info.setCompanyName(firmNames);
        info.setOrgId((Long)org.getPkValue());
        info.setBxdKey(null);
        return info;
    }

    public static BigDecimal calculateTaxRate(DynamicObject invoice) {
        DynamicObjectCollection entries;
        BigDecimal headTaxRate = BigDecimal.ZERO;
        entries = invoice.getDynamicObjectCollection("entry");
        // Collecting rates into a set tests whether all entries share one rate: rates 13 and 13
        // return 13, while 13 and 9, or no entries at all, return zero.
        Set<BigDecimal> taxRateSet =
            entries.stream().map(entry -> entry.getBigDecimal("taxrate")).collect(Collectors.toSet());
        if (taxRateSet.size() == 1) {
            headTaxRate = entries.get(0).getBigDecimal("taxrate");
        }
        return headTaxRate;
    }

    /**
     * 从扣款金额中扣掉原单据扣除的发票调整部分
     * 
     * @param repairAmt 扣款行金额
     * @param finbill
     */
    public static void repairFinBill(BigDecimal repairAmt, DynamicObject finbill) {
        // repairAmt is added to the header's uninvoiced amount before the rows are adjusted;
        // isFullAmt is true when that brings the uninvoiced amount back to the bill's total.
        BigDecimal uninvoicedAmt = finbill.getBigDecimal("uninvoicedamt").add(repairAmt);
        finbill.set("uninvoicedamt", uninvoicedAmt);
        DynamicObjectCollection entries = finbill.getDynamicObjectCollection("detailentry");
        boolean isFullAmt = finbill.getBigDecimal("pricetaxtotal").compareTo(uninvoicedAmt) == 0;
        for (DynamicObject row : entries) {
            BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
            BigDecimal invoicedAmt = row.getBigDecimal("e_invoicedamt");
            //全额发票选到负数的扣款行时，扣款行的金额也应该被调整
            if (isFullAmt && isNegativeRow(repairAmt, priceTaxTotal)) {
                row.set("e_invoicedamt", BigDecimal.ZERO);
                row.set("e_uninvoicedamt", priceTaxTotal);
                repairAmt = repairAmt.add(invoicedAmt.negate());
            }
        }
        // Walks rows from last to first, skipping opposite-sign rows. With invoiced 30 and 50 on
        // two rows and repairAmt 70, the last row drops from 50 to 0 leaving 20, then the first
        // drops from 30 to 10 and the loop stops.
        for (int i = entries.size() - 1; i >= 0; i--) {
            DynamicObject detail = entries.get(i);
            BigDecimal applyAmt = detail.getBigDecimal("e_invoicedamt");
            BigDecimal priceTaxTotal = detail.getBigDecimal("e_pricetaxtotal");
            if (isNegativeRow(repairAmt, priceTaxTotal)) {
                continue;
            }
            // A row that can absorb the whole remaining amount takes it and ends the walk; each
            // touched row's uninvoiced amount is recomputed as its total minus its new invoiced
            // amount.
            if (applyAmt.abs().compareTo(repairAmt.abs()) >= 0) {
                detail.set("e_invoicedamt", applyAmt.subtract(repairAmt));
                detail.set("e_uninvoicedamt",
                    detail.getBigDecimal("e_pricetaxtotal").subtract(detail.getBigDecimal("e_invoicedamt")));
                break;
            } else {
                if (applyAmt.abs().compareTo(repairAmt.abs()) < 0) {
                    detail.set("e_invoicedamt", applyAmt.subtract(applyAmt));
                    detail.set("e_uninvoicedamt",
                        detail.getBigDecimal("e_pricetaxtotal").subtract(detail.getBigDecimal("e_invoicedamt")));
                    repairAmt = repairAmt.subtract(applyAmt);
                }
            }
        }
        return;
    }

    public static boolean isNegativeRow(BigDecimal deductAmt, BigDecimal uninvoiceAmt) {
        // Only strictly opposite signs count; a zero on either side returns false.
        return (deductAmt.compareTo(BigDecimal.ZERO) > 0 && uninvoiceAmt.compareTo(BigDecimal.ZERO) < 0)
            || (deductAmt.compareTo(BigDecimal.ZERO) < 0 && uninvoiceAmt.compareTo(BigDecimal.ZERO) > 0);
    }

    /**
     * 从收票单考虑价税合计扣掉原链接下钻拆分部分
     * 
     * @param invMap key:收票单ID value:需要在下钻减掉的部分
     * @param invoices
     */
    public static void repairInvoice(Map<Long, BigDecimal> invMap, DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            long invPk = invoice.getLong("id");
            BigDecimal repairAmt = invMap.get(invPk);
            // Invoices without an entry in invMap are left unchanged.
            if (repairAmt != null) {
                invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").add(repairAmt));
                DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
                // Same last-to-first walk as repairFinBill, applied to the related amount, but no
                // rows are skipped by sign; an amount still left after the first row is not
                // applied to any row.
                for (int i = entries.size() - 1; i >= 0; i--) {
                    DynamicObject detail = entries.get(i);
                    BigDecimal applyAmt = detail.getBigDecimal("e_relatedamt");
                    if (applyAmt.abs().compareTo(repairAmt.abs()) >= 0) {
                        detail.set("e_relatedamt", applyAmt.subtract(repairAmt));
                        detail.set("e_unrelatedamt",
                            detail.getBigDecimal("e_pricetaxtotal").subtract(detail.getBigDecimal("e_relatedamt")));
                        break;
                    } else {
                        if (applyAmt.abs().compareTo(repairAmt.abs()) < 0) {
                            detail.set("e_relatedamt", applyAmt.subtract(applyAmt));
                            detail.set("e_unrelatedamt", detail.getBigDecimal("e_pricetaxtotal")
                                .subtract(detail.getBigDecimal("e_relatedamt")));
                            repairAmt = repairAmt.subtract(applyAmt);
                        }
                    }
                }
            }
        }
    }

    private static void invoiceVOPostProcess(List<InvoiceVO> invoiceVOs, IFormView view) {

        // Collects every property of the form's entity whose name ends in "ext", with its current
        // value, and passes the same map instance to every VO; with no such property the map is
        // empty.
        DataEntityPropertyCollection properties = view.getModel().getDataEntityType().getProperties();
        Map<String, Object> extMap = new HashMap<>(8);

        for (IDataEntityProperty property : properties) {
            String name = property.getName();

            if (!name.endsWith("ext")) {
                continue;
            }
            extMap.put(name, view.getModel().getValue(name));
        }
        invoiceVOs.forEach(v -> v.setExtFields(extMap));
    }

}
