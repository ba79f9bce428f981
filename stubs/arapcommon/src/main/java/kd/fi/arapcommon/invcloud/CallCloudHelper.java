// Stand-in for the AR/AP module's invoice-cloud helper for bills: sync saved and deleted collection bills, query invoices per org, and build the view-page parameters.
package kd.fi.arapcommon.invcloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteActionXh;
import kd.fi.arapcommon.business.piaozone.kingdee.action.IAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.SaveAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateActionXh;
import kd.fi.arapcommon.util.ErStdConfig;

/**
 * Works on collection bills (ap_invoice) by id. Bills without a serial number, and bills whose org
 * is not joined to the invoice cloud, are left out. The setting invoicecloud.invoicecloudxh = "true"
 * picks the 星瀚 flavour of the actions. A refused call throws KDBizException with the cloud's
 * description, so an operation that calls this inside its transaction fails.
 */
public class CallCloudHelper {

    private static final Log logger = LogFactory.getLog(CallCloudHelper.class);
    private static final String INVOICE = "ap_invoice";

    /** Saves each bill with its invoice in the cloud and marks it reimbursed. */
    public static void updateInvoiceCloud(List<Long> invoiceIds) {
        boolean isXH = isXH();
        for (DynamicObject bill : loadBills(invoiceIds)) {
            InvoiceCloudCfg config = configOf(bill);
            if (config == null) {
                continue;
            }
            Object pk = bill.getPkValue();
            String billNo = bill.getString("billno");
            if (isXH) {
                run(new UpdateActionXh(config, pk, billNo, bill));
            } else {
                run(new SaveAction(config, pk, billNo, new String[] {bill.getString("serialno")}));
                run(new UpdateAction(config, pk, billNo));
            }
        }
    }

    /** Deletes each bill in the cloud, so its invoice is free again. */
    public static void releaseInvoice(List<Long> invoiceIds) {
        boolean isXH = isXH();
        for (DynamicObject bill : loadBills(invoiceIds)) {
            if (configOf(bill) == null) {
                continue;
            }
            DynamicObject org = bill.getDynamicObject("org");
            if (isXH) {
                run(new DeleteActionXh(org, bill.getPkValue(), bill));
            } else {
                run(new DeleteAction(org, bill.getPkValue(), bill.getString("billno")));
            }
        }
    }

    /**
     * The cloud's invoices for each org's serial numbers (joined with ","), one query per org;
     * orgs that are not joined give none.
     */
    public static List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgForSerialMap) {
        List<InvoiceVO> invoices = new ArrayList<>();
        if (orgForSerialMap == null) {
            return invoices;
        }
        for (Map.Entry<Long, String> entry : orgForSerialMap.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            InvoiceCloudCfg config;
            try {
                config = KingdeeInvoiceCloudConfig.getConfig(entry.getKey());
            } catch (PZAuthException e) {
                logger.info("CallCloudHelper queryCloudInvoice: org " + entry.getKey() + " " + e.getMessage());
                continue;
            }
            QueryInvoiceDetailInfo info = new QueryInvoiceDetailInfo();
            info.setTaxNo(config.getTaxRegnum());
            info.setCompanyName(config.getFirmname());
            info.setSerialNo(entry.getValue());
            info.setOrgId(entry.getKey());
            invoices.addAll(APIHelper.queryInvoiceDetailBySerialNo(info));
        }
        return invoices;
    }

    /**
     * Custom parameters for the invoice view page of the bills: their keys in the cloud, the serial
     * numbers (given ones first, then the bills' own: serialno of a collection bill, the invoice
     * rows' i_serialno of a payable bill), the linked collection bills of a payable bill, and the
     * org's tax number. Empty when there is no serial number to show or the org is not joined.
     */
    public static Map<String, Object> buildViewInvoiceParam(List<Long> billIds, String entityName, List<String> serialNos) {
        Map<String, Object> param = new HashMap<>(16);
        boolean payable = "ap_finapbill".equals(entityName);
        String fields = payable ? "id,billno,org,inventry.invid,inventry.i_serialno" : "id,billno,org,serialno";
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, fields,
            new QFilter[] {new QFilter("id", "in", billIds)});
        Set<String> allSerialNos = new LinkedHashSet<>();
        if (serialNos != null) {
            serialNos.stream().filter(s -> s != null && !s.isEmpty()).forEach(allSerialNos::add);
        }
        List<String> billKeys = new ArrayList<>();
        List<String> relevanceExpenseIds = new ArrayList<>();
        DynamicObject org = null;
        for (DynamicObject bill : bills) {
            billKeys.add(entityName + "_" + bill.getPkValue());
            if (org == null) {
                org = bill.getDynamicObject("org");
            }
            if (payable) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("inventry");
                for (DynamicObject row : rows) {
                    addIfPresent(allSerialNos, row.getString("i_serialno"));
                    long invId = row.getLong("invid");
                    if (invId != 0L) {
                        relevanceExpenseIds.add(INVOICE + "_" + invId);
                    }
                }
            } else {
                addIfPresent(allSerialNos, bill.getString("serialno"));
            }
        }
        if (allSerialNos.isEmpty() || org == null) {
            return param;
        }
        InvoiceCloudCfg config;
        try {
            config = KingdeeInvoiceCloudConfig.getConfig(org);
        } catch (PZAuthException e) {
            logger.info("CallCloudHelper buildViewInvoiceParam: " + e.getMessage());
            return param;
        }
        param.put("actionType", "viewInvoiceList");
        param.put("onPC", Boolean.TRUE);
        param.put("billId", String.join(",", billKeys));
        param.put("billType", entityName);
        param.put("entityId", entityName);
        param.put("orgId", org.getPkValue());
        param.put("taxRegNum", config.getTaxRegnum().split("=")[0]);
        param.put("serialNos", new ArrayList<>(allSerialNos));
        if (!relevanceExpenseIds.isEmpty()) {
            param.put("relevanceExpenseId", String.join(",", relevanceExpenseIds));
        }
        return param;
    }

    private static boolean isXH() {
        return "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));
    }

    private static void addIfPresent(Set<String> serialNos, String serialNo) {
        if (serialNo != null && !serialNo.isEmpty()) {
            serialNos.add(serialNo);
        }
    }

    private static List<DynamicObject> loadBills(List<Long> invoiceIds) {
        List<DynamicObject> bills = new ArrayList<>();
        if (invoiceIds == null || invoiceIds.isEmpty()) {
            return bills;
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(INVOICE, "id,billno,serialno,org,buyertin",
            new QFilter[] {new QFilter("id", "in", invoiceIds)});
        for (DynamicObject bill : loaded) {
            String serialNo = bill.getString("serialno");
            if (serialNo != null && !serialNo.isEmpty()) {
                bills.add(bill);
            }
        }
        return bills;
    }

    private static InvoiceCloudCfg configOf(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        try {
            return KingdeeInvoiceCloudConfig.getConfig(org);
        } catch (PZAuthException e) {
            logger.info("CallCloudHelper: bill " + bill.getPkValue() + " " + e.getMessage());
            return null;
        }
    }

    private static void run(IAction action) {
        ActionResponse response = JSON.parseObject(action.execute(), ActionResponse.class);
        if (response == null || !response.success()) {
            String reason = response == null ? "发票云未返回数据。" : response.getDescription();
            throw new KDBizException(action.desc() + "：执行失败，" + reason);
        }
    }
}
