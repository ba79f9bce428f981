/*
 * Stops a bill when its counterparty is a supplier marked payhold, reporting each held entry row
 * or the held header. validate chooses from the first bill whether the batch is read by entry rows
 * or by header. It gathers the supplier ids of all bills, queries the held ones once into an
 * id-to-name map, then walks the bills again and looks each counterparty up in it. The message
 * names the operation found from the operate key.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商维度付款暂挂校验：往来户为已付款冻结（payhold）的供应商时，单据不允许提交、审核。
 * The payment application (ap_payapply) names its payees on the entry rows (e_asstacttype,
 * e_asstact), so each row is checked; the financial payable names one settlement supplier in the
 * header (asstacttype, asstact). Counterparties that are not suppliers are never held.
 */
public class SupplierPayHoldValidator extends AbstractValidator {

    private static final String SUPPLIER = "bd_supplier";

    private static final String PAY_APPLY = "ap_payapply";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // The mode is chosen once, from the first bill, and used for all bills in the call.
        // getBillEntity prefers the operation's entity key over the bill's own type.
        boolean byEntry = PAY_APPLY.equals(getBillEntity(dataEntities[0].getDataEntity()));
        // One query for the whole batch finds the held suppliers among all counterparties.
        Set<Long> supplierIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (byEntry) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    // Only counterparties typed bd_supplier with a value are added, and the set
                    // keeps each supplier once however many rows name it.
                    addSupplierId(supplierIds, entry.getString("e_asstacttype"), entry.getDynamicObject("e_asstact"));
                }
            } else {
                addSupplierId(supplierIds, bill.getString("asstacttype"), bill.getDynamicObject("asstact"));
            }
        }
        // With no supplier counterparties the query is not run at all.
        if (supplierIds.isEmpty()) {
            return;
        }
        Map<Long, String> holdSuppliers = getHoldSuppliers(supplierIds);
        // No held supplier means nothing to report, so the second pass is skipped.
        if (holdSuppliers.isEmpty()) {
            return;
        }
        String operateName = getOperateName();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            if (byEntry) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);
                    // null means this row's counterparty is not a held supplier.
                    String supplierName = getHoldSupplierName(holdSuppliers, entry.getString("e_asstacttype"), entry.getDynamicObject("e_asstact"));
                    if (supplierName != null) {
                        // Every held row is reported, with its 1-based row number when it has no seq.
                        int seq = entry.getInt("seq") == 0 ? i + 1 : entry.getInt("seq");
                        addErrorMessage(dataEntity, ResManager.loadKDString("单据编号%1$s：第%2$s行收款供应商“%3$s”已付款冻结，不允许%4$s。",
                                "SupplierPayHoldValidator_0", "fi-ap-opplugin", billNo, seq, supplierName, operateName));
                    }
                }
            } else {
                String supplierName = getHoldSupplierName(holdSuppliers, bill.getString("asstacttype"), bill.getDynamicObject("asstact"));
                if (supplierName != null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据编号%1$s：结算供应商“%2$s”已付款冻结，不允许%3$s。",
                            "SupplierPayHoldValidator_1", "fi-ap-opplugin", billNo, supplierName, operateName));
                }
            }
        }
    }

    /**
     * 校验的单据类型：取操作的实体，未设置时取单据自身的类型
     */
    private String getBillEntity(DynamicObject bill) {
        String entityKey = this.getEntityKey();
        // A null or empty entity key counts as unset.
        if (entityKey != null && !entityKey.isEmpty()) {
            return entityKey;
        }
        return bill.getDataEntityType().getName();
    }

    private void addSupplierId(Set<Long> supplierIds, String asstactType, DynamicObject asstact) {
        if (SUPPLIER.equals(asstactType) && asstact != null) {
            supplierIds.add(asstact.getLong("id"));
        }
    }

    /**
     * @return 已付款冻结的供应商：供应商ID -> 名称
     */
    private Map<Long, String> getHoldSuppliers(Set<Long> supplierIds) {
        // Both filters apply together, so only suppliers from the gathered ids that are also
        // payhold come back, each with its name.
        DynamicObjectCollection suppliers = QueryServiceHelper.query(SUPPLIER, "id,name",
                new QFilter[]{new QFilter("id", "in", supplierIds), new QFilter("payhold", "=", Boolean.TRUE)});
        Map<Long, String> holdSuppliers = new HashMap<>(suppliers.size());
        for (DynamicObject supplier : suppliers) {
            holdSuppliers.put(supplier.getLong("id"), supplier.getString("name"));
        }
        return holdSuppliers;
    }

    /**
     * @return 往来户为已付款冻结的供应商时返回其名称，否则返回null
     */
    private String getHoldSupplierName(Map<Long, String> holdSuppliers, String asstactType, DynamicObject asstact) {
        // The type is checked again because the map is keyed by id alone: without this, a
        // counterparty of another type whose id equals a held supplier's id would match.
        if (!SUPPLIER.equals(asstactType) || asstact == null) {
            return null;
        }
        return holdSuppliers.get(asstact.getLong("id"));
    }

    private String getOperateName() {
        String operateKey = this.getOperateKey();
        // Only submit and audit have their own wording; any other key gets the general word for an
        // operation.
        if ("submit".equals(operateKey)) {
            return ResManager.loadKDString("提交", "SupplierPayHoldValidator_2", "fi-ap-opplugin");
        } else if ("audit".equals(operateKey)) {
            return ResManager.loadKDString("审核", "SupplierPayHoldValidator_3", "fi-ap-opplugin");
        }
        return ResManager.loadKDString("操作", "SupplierPayHoldValidator_4", "fi-ap-opplugin");
    }
}
