/*
 * Validates and trims each row of an accounts-payable business bill import before it is saved. The
 * single override, bizCheck, fills missing flags with false and requires one price or amount
 * column per detail row, chosen by the tax and price-total flags. It then strips keys from the
 * header, the detail rows and the allocation rows, using one of two sets of key lists built at
 * construction. The update set applies only when the import option is "override" and the row
 * carries a sourcebillid; otherwise the add set applies. Last it checks the settlement type, the
 * discount values and the purchaser/department pair, and returns the first message found.
 */
package kd.fi.ap.formplugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.impt.BillImportPlugin;
import kd.fi.arapcommon.util.EmptyUtils;

public class ApBusBillImport extends BillImportPlugin {
    /**
     * Each key list is built once per plugin instance by the private builder methods below, and
     * only bizCheck reads them.
     */
    private final List<String> headFields = headRemoveFields(); //应付新增时表头需要被删除的字段
    private final List<String> entryFields = entryRemoveFields(); //应付新增时分录需要被删除的字段
    private final List<String> allocationEntryFields = allocationEntryRemoveFields(); //应付新增时分摊需要被删除的字段

    private final List<String> headUpdFields = headRemoveUpFields(); //应付更新时表头需要被删除的字段
    private final List<String> entryUpdFields = entryRemoveUpFields(); //应付更新时分录需要被删除的字段
    private final List<String> allocationEntryUpdFields = allocationEntryUpdRemoveFields(); //应付更新时分摊需要被删除的字段

    /**
     * Empty means the option has not been read yet. The first bizCheck call fills it and later
     * calls reuse the cached value.
     */
    private String importType = ""; //新增excel/更新excel

    public ApBusBillImport() {
        super(false);
    }

    /**
     * Removes every listed key from the header object. A key that is not present is skipped.
     */
    private void judgeAndRemoveField(JSONObject data, List<String> field){
        for (int i = 0; i < field.size(); i++) {
            if (data.containsKey(field.get(i))) {
                data.remove(field.get(i));
            }
        }
    }
    /**
     * Applies the key list to every detail row. A null or empty array returns at once, and the
     * data argument is not read.
     */
    private void judgeAndRemoveEntryField(JSONObject data, List<String> field, JSONArray entries){
        if (ObjectUtils.isEmpty(entries)) return;
        for (int i = 0; i < entries.size(); i++) {
            JSONObject row = (JSONObject) entries.get(i);
            for (int j = 0; j < field.size(); j++) {
                if (row.containsKey(field.get(j))) {
                    row.remove(field.get(j));
                }
            }
        }
    }
    /**
     * Same per-row removal as for detail rows, applied to the allocation array.
     */
    private void judgeAndRemoveAllocationEntryField(JSONObject data, List<String> field, JSONArray allocationEntries){
        if (ObjectUtils.isEmpty(allocationEntries)) return;
        for (int i = 0; i < allocationEntries.size(); i++) {
            JSONObject row = (JSONObject) allocationEntries.get(i);
            for (int j = 0; j < field.size(); j++) {
                if (row.containsKey(field.get(j))) {
                    row.remove(field.get(j));
                }
            }
        }
    }
    /**
     * 业务规则校验
     *
     * @param data 单据数据
     */
    @Override
    protected String bizCheck(JSONObject data) {
        String message = null;
        try {
            boolean includetax = data.get("isincludetax") != null ? (boolean) data.get("isincludetax") : false;
            // 增加默认值
            if(!data.containsKey("isincludetax")) {
                data.put("isincludetax", Boolean.valueOf(includetax));
            }

            // Same defaulting as isincludetax. Together the two flags pick which price column the
            // detail loop requires.
            boolean isPriceTotal = data.get("ispricetotal") != null ? (boolean) data.get("ispricetotal") : false;
            // 增加默认值
            if(!data.containsKey("ispricetotal")) {
                data.put("ispricetotal", Boolean.valueOf(isPriceTotal));
            }

            JSONArray entries = (JSONArray) data.get("entry");
            if (EmptyUtils.isNotEmpty(entries)) {
                for (int i = 0; i < entries.size(); i++) {
                    JSONObject row = (JSONObject) entries.get(i);
                    // One-based row number used in error messages, so index 0 is reported as row
                    // 1.
                    int seq = i + 1;

                    // Rows with e_ispresent true skip both the required-price check and the
                    // discount check below.
                    boolean ispresent = row.get("e_ispresent") != null ? (boolean) row.get("e_ispresent") : false;
                    // 增加默认值
                    if (!row.containsKey("e_ispresent")) {
                        row.put("e_ispresent", Boolean.FALSE);
                    }

                    if (!ispresent) {
                        // Example: isincludetax=true and ispricetotal=false require
                        // e_taxunitprice. Both false require e_unitprice. Tax false with
                        // price-total true requires e_amount. Both true require e_pricetaxtotal.
                        if (includetax && !isPriceTotal) {
                            checkEntryNull(row.get("e_taxunitprice"), ResManager.loadKDString("含税单价", "ApBusBillImport_0", "fi-ap-formplugin"), seq);
                        } else if (!includetax && !isPriceTotal) {
                            checkEntryNull(row.get("e_unitprice"), ResManager.loadKDString("单价", "ApBusBillImport_1", "fi-ap-formplugin"), seq);

                        } else if (!includetax && isPriceTotal) {
                            checkEntryNull(row.get("e_amount"), ResManager.loadKDString("金额", "ApBusBillImport_8", "fi-ap-formplugin"), seq);

                        } else if (includetax && isPriceTotal) {
                            checkEntryNull(row.get("e_pricetaxtotal"), ResManager.loadKDString("应付金额", "ApBusBillImport_9", "fi-ap-formplugin"), seq);
                        }
                    }

                    // subentryentity is dropped from every detail row whatever the flags are.
                    if(row.containsKey("subentryentity")) {
                        row.remove("subentryentity");
                    }
                }
            }
            if(!data.containsKey("isperiod"))
                data.put("isperiod", Boolean.FALSE);
            // 获取当前导入类型，新增excel/更新excel
            if (StringUtils.isEmpty(importType)) {
                // The option is read once per instance. Every later row uses the same import type.
                importType = ctx.getOption().get("importtype").toString();
            }

            JSONArray allocationEntries = (JSONArray)data.get("allocationentry");
            if ("override".equals(importType) && EmptyUtils.isNotEmpty(data.get("sourcebillid"))) {
                // 有来源单据 更新
                judgeAndRemoveField(data, headUpdFields);
                judgeAndRemoveEntryField(data, entryUpdFields, entries);
                // Both allocation lists hold the same two keys, so either branch strips
                // a_srcentryid and a_srcbillid.
                judgeAndRemoveAllocationEntryField(data, allocationEntryFields, allocationEntries);
            } else {
                // 新增
                judgeAndRemoveField(data, headFields);
                judgeAndRemoveEntryField(data, entryFields, entries);
                judgeAndRemoveAllocationEntryField(data, allocationEntryUpdFields, allocationEntries);
            }

            // 校验结算方式
            if(data.containsKey("settlementtype")) { // 如果 settlementtype 字段不在范本内，则不需要校验
                // Every cached settlement type is split into enabled and disabled lists. The
                // imported number is first matched against the disabled list, then against the
                // enabled list.
                Map<Object, DynamicObject> settlementTypeMap = BusinessDataServiceHelper.loadFromCache("bd_settlementtype", "id,enable", null);
                List<DynamicObject> disenableTypes = new ArrayList<>(settlementTypeMap.size());
                List<DynamicObject> enableTypes = new ArrayList<>(settlementTypeMap.size());
                for (DynamicObject settlementType : settlementTypeMap.values()) {
                    if (settlementType.getBoolean("enable")) {
                        enableTypes.add(settlementType);
                    } else {
                        disenableTypes.add(settlementType);
                    }
                }
                JSONObject settlementType = (JSONObject) data.get("settlementtype");
                for (DynamicObject disenableType : disenableTypes) {
                    if (settlementType.getString("number").equals(disenableType.getString("number"))) {
                        // Example: a number matching a disabled type returns this message at once,
                        // and the enabled list is never searched.
                        return String.format(ResManager.loadKDString("编码为%s的结算方式为禁用状态！", "ApBusBillImport_2", "fi-apformplugin"), settlementType.getString("number"));
                    }
                }
                boolean containSign = false;
                for (DynamicObject enableType : enableTypes) {
                    if (settlementType.getString("number").equals(enableType.getString("number"))) {
                        containSign = true;
                        break;
                    }
                }
                // A number matching no enabled entry is reported as not existing in the system.
                if (!containSign) {
                    return String.format(ResManager.loadKDString("编码为%s的结算方式在系统内不存在！", "ApBusBillImport_3", "fi-apformplugin"), settlementType.getString("number"));
                }
            }

            // Re-read after the defaults were written, so a missing flag is false here as before.
            includetax = data.get("isincludetax") != null ? (boolean) data.get("isincludetax") : false;
            if (EmptyUtils.isNotEmpty(entries)) {
                for (int i = 0; i < entries.size(); i++) {
                    JSONObject row = (JSONObject) entries.get(i);
                    int seq = i + 1;

                    boolean ispresent = row.get("e_ispresent") != null ? (boolean) row.get("e_ispresent") : false;
                    if (!ispresent) {
                        // 折扣
                        String entryDiscountMode = row.getString("e_discountmode");
                        BigDecimal entryDiscountRate = row.getBigDecimal("e_discountrate");
                        // The discount is checked only when both the mode and the rate are
                        // present. Other mode values pass unchecked.
                        if (entryDiscountMode != null && entryDiscountRate != null) {
                            if ("PERCENT".equals(entryDiscountMode)) {
                                // Example: a rate of 120 with mode PERCENT fails, while 0 and 100
                                // both pass because the bounds are inclusive.
                                if (entryDiscountRate.compareTo(BigDecimal.ZERO) < 0 || entryDiscountRate.compareTo(new BigDecimal(100)) > 0) {
                                    return String.format(ResManager.loadKDString("%1$s：“明细”第%2$s行，“折扣方式”为“折扣率”时，折扣率范围为[0,100]", "ApBusBillImport_4", "fi-ap-formplugin"), data.getString("billno"), seq);
                                }
                            } else if ("PERUNIT".equals(entryDiscountMode)) {
                                if (includetax) {
                                    BigDecimal taxUnitPrice = row.getBigDecimal("e_taxunitprice");
                                    // With PERUNIT mode the rate is a per-unit amount and must not
                                    // exceed the tax-inclusive unit price. When that price is
                                    // missing, only the lower bound of zero is enforced.
                                    if (entryDiscountRate.compareTo(BigDecimal.ZERO) < 0 || (taxUnitPrice != null && entryDiscountRate.compareTo(taxUnitPrice) > 0)) {
                                        return ResManager.loadKDString("录入含税单价=是时，单位折扣额需≤含税单价且≥0", "ApBusBillImport_5", "fi-ap-formplugin");
                                    }
                                } else {
                                    BigDecimal unitPrice = row.getBigDecimal("e_unitprice");
                                    // Without tax the bound is the net unit price, again enforced
                                    // only when it is present.
                                    if (entryDiscountRate.compareTo(BigDecimal.ZERO) < 0 || (unitPrice != null && entryDiscountRate.compareTo(unitPrice) > 0)) {
                                        return ResManager.loadKDString("录入含税单价=否时，单位折扣额需≤单价且≥0", "ApBusBillImport_6", "fi-ap-formplugin");
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // In update rows isincludetax is removed after it has served the checks above, so the
            // saved update data carries no such key.
            if ("override".equals(importType) && EmptyUtils.isNotEmpty(data.get("sourcebillid"))) {
                // 有来源单据 更新
                data.remove("isincludetax");
            }

            if(data.containsKey("isfullinvoice")) {
                data.put("isfullinvoice", Boolean.FALSE);
            }
            // planentity is removed in both add and update modes.
            if(data.containsKey("planentity")) {
                data.remove("planentity");
            }

            // 采购员校验 采购部门辅助属性校验
            message = checkOperatorAndgroup(data, "purchaser", "purdept");
        } catch (KDBizException e) {
            // Any KDBizException thrown inside the block becomes the returned message, so callers
            // receive a message instead of an exception.
            message = e.getMessage();
        }
        return message;
    }

    /**
     * 需要删除的字段
     */
    private final List<String> headRemoveFields() {
        // The add-mode header list has 19 keys, matching its initial capacity. It includes the
        // source-bill keys, so newly added bills carry none of them.
        List<String> headFields = new ArrayList<>(19);
        headFields.add("isadjust");
        headFields.add("isselfwoff");

        headFields.add("pricetaxtotal");
        headFields.add("amount");
        headFields.add("tax");
        headFields.add("pricetaxtotalbase");
        headFields.add("localamt");
        headFields.add("taxlocamt");

        headFields.add("invoicedamt");
        headFields.add("invoicedlocamt");
        headFields.add("uninvoicedamt");
        headFields.add("uninvoicedlocamt");
        headFields.add("isfullinvoice");
        headFields.add("writeoffbusiness");
        headFields.add("isvoucher");

        headFields.add("sourcebillid");
        headFields.add("sourcebilltype");
        headFields.add("sourcebillno");
        headFields.add("billstatus");
        return headFields;
    }

    /**
     * The add-mode detail list strips invoiced amounts and quantities, write-off and allocation
     * flags, deduction fields and e_srcentryid from each row.
     */
    private final List<String> entryRemoveFields() {
        List<String> entryFields = new ArrayList<>(11);
        entryFields.add("e_invoicedamt");
        entryFields.add("e_invoicedlocamt");
        entryFields.add("isallocate");
        entryFields.add("e_iswriteoff");
        entryFields.add("e_invoicedqty");

        entryFields.add("e_srcentryid");
        entryFields.add("e_invoicednotaxamt");
        entryFields.add("e_invnotaxlocalamt");
        entryFields.add("deductiblerate");
        entryFields.add("curdeductibleamt");
        entryFields.add("intercostamt");
        entryFields.add("e_farmproducts");
        return entryFields;
    }

    private final List<String> allocationEntryRemoveFields() {
        List<String> allocationEntryFields = new ArrayList<>(2);
        allocationEntryFields.add("a_srcentryid");
        allocationEntryFields.add("a_srcbillid");
        return allocationEntryFields;
    }

    /**
     * The update-mode header list also removes currency, but unlike the add list it keeps
     * sourcebillid, sourcebilltype, sourcebillno, writeoffbusiness and isvoucher.
     */
    private final List<String> headRemoveUpFields() {
        List<String> headUpdFields = new ArrayList<>(15);
        headUpdFields.add("isadjust");
        headUpdFields.add("isselfwoff");
        headUpdFields.add("currency");

        headUpdFields.add("pricetaxtotal");
        headUpdFields.add("amount");
        headUpdFields.add("tax");
        headUpdFields.add("pricetaxtotalbase");
        headUpdFields.add("localamt");
        headUpdFields.add("taxlocamt");

        headUpdFields.add("invoicedamt");
        headUpdFields.add("invoicedlocamt");
        headUpdFields.add("uninvoicedamt");
        headUpdFields.add("uninvoicedlocamt");
        headUpdFields.add("isfullinvoice");
        headUpdFields.add("billstatus");
        return headUpdFields;
    }

    /**
     * The update-mode detail list adds e_material and e_measureunit. It keeps e_srcentryid,
     * e_invoicednotaxamt and e_invnotaxlocalamt, which the add list removes.
     */
    private final List<String> entryRemoveUpFields() {
        List<String> entryUpdFields = new ArrayList<>(10);
        entryUpdFields.add("e_material");
        entryUpdFields.add("e_measureunit");
        entryUpdFields.add("e_invoicedamt");
        entryUpdFields.add("e_invoicedlocamt");

        entryUpdFields.add("isallocate");
        entryUpdFields.add("e_iswriteoff");
        entryUpdFields.add("e_invoicedqty");
        entryUpdFields.add("deductiblerate");
        entryUpdFields.add("curdeductibleamt");
        entryUpdFields.add("intercostamt");
        entryUpdFields.add("e_farmproducts");
        return entryUpdFields;
    }

    private final List<String> allocationEntryUpdRemoveFields() {
        List<String> allocationEntryUpdFields = new ArrayList<>(2);
        allocationEntryUpdFields.add("a_srcentryid");
        allocationEntryUpdFields.add("a_srcbillid");
        return allocationEntryUpdFields;
    }
}
