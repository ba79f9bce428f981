/*
 * Opens the invoice-cloud viewing page for a bill and builds the key under which a bill is known
 * to that cloud. viewInvoice reads the bill's org, requires a cloud configuration for it, asks
 * CallCloudHelper for the page parameters and shows the page as a modal form; the
 * invoicecloud.invoicecloudxh setting picks which page form opens. The deprecated methods only
 * forward to viewInvoice.
 */
package kd.fi.ap.piaozone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.ErStdConfig;

public class ShowInvoiceCloudPageUtil {
    private static final Log logger = LogFactory.getLog(ShowInvoiceCloudPageUtil.class);

    public static void viewInvoice(IFormView view, long billId) {
        viewInvoice(view, billId, new ArrayList<>(2));
    }

    public static void viewInvoice(IFormView view, long billId, Collection<String> serialNos) {
        String entityName;
        // Any view that is not a BillView is cast to ListView, so callers must pass one of these
        // two.
        if (view instanceof BillView) {
            entityName = view.getModel().getDataEntityType().getExtendName();
        } else {
            entityName = ((ListView)view).getBillFormId();
        }
        DynamicObject bill = QueryServiceHelper.queryOne(entityName, "org",
            new QFilter[] {new QFilter("id", "=", billId)});
        // An unknown id ends the call without showing anything.
        if (bill == null) {
            return;
        }

        // 检查金蝶发票云配置
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(bill.getLong("org"));
        if (config == null) {
            logger.info(bill.getLong("org") + "组织的发票云配置为空");
            return;
        }
        // An empty parameter map means no page is opened.
        Map<String, Object> viewInvoiceParam = CallCloudHelper.buildViewInvoiceParam(Collections.singletonList(billId), entityName, new ArrayList<>(serialNos));
        if (!ObjectUtils.isEmpty(viewInvoiceParam)) {
            // Only the exact text "true" selects rim_view_invoice; a missing or other value gives
            // er_invoicecloudpage_pc.
            boolean isXH = "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));
            String viewInvoicePageEntity = isXH ? "rim_view_invoice" : "er_invoicecloudpage_pc";
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(viewInvoicePageEntity);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParams(viewInvoiceParam);
            parameter.setShowTitle(false);
            view.showForm(parameter);
        }
    }

    /**
     * 返回单据在金蝶发票云中的BillNo：财务应付单取首行关联收票单，其他单据取单据id（为空时生成），
     * 否则生成随机数作为发票云中的BillNo
     */
    public static String getBillNoCachedInCloud(DynamicObject dataEntity) {
        // A payable bill whose first invoice row points to invoice 123 gives "ap_invoice_123".
        String entityName = dataEntity.getDynamicObjectType().getName();
        //应付单关联收票单，返回收票单id
        if ("ap_finapbill".equals(entityName)) {
            DynamicObjectCollection invEntries = dataEntity.getDynamicObjectCollection("inventry");
            if (EmptyUtils.isNotEmpty(invEntries)) {
                long invPk = invEntries.get(0).getLong("invid");
                if (EmptyUtils.isNotEmpty(invPk)) {
                    return "ap_invoice" + "_" + invPk;
                }
            }
        } else {
            // An unset id (null or 0) is replaced by a newly generated one and written back onto
            // the entity, so the returned key matches the id the entity carries afterwards.
            if (dataEntity.getDataEntityType().getProperties().get("id") != null) {
                Long id = dataEntity.getLong("id");
                if (id == null || id == 0L) {
                    id = ORM.create().genLongId(dataEntity.getDataEntityType());
                    dataEntity.set("id", id);
                }
                return entityName + "_" + id;
            }
        }

        // Reached for entities without an id property and for payable bills with no usable
        // first-row invoice id; this key is random and differs on every call.
        String uid = UUID.randomUUID().toString().replace("-", "");
        logger.warn("entityName: " + entityName + ", 不存在id属性, 以uuid代替: " + uid);
        return entityName + "_" + uid;
    }

    @Deprecated
    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, DynamicObject inv, Collection<String> serialNos, Long invoiceOrgId) {
        viewInvoice(formPlugin.getView(), inv.getLong("id"), serialNos);
    }
    @Deprecated
    public static void finApInvoiceView(AbstractFormPlugin formPlugin, long finApBillId) {
        viewInvoice(formPlugin.getView(), finApBillId);
    }
}
