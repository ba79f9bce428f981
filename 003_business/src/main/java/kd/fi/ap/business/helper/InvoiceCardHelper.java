/*
 * Keeps the buyer and seller fields of a received-invoice model in step with the dialogs that edit
 * them and with the two summary labels. Two fixed field lists drive both directions. paramMap
 * copies the listed values out into an ordered map, with basedata objects reduced to their primary
 * keys. setInfo writes a returned map back in list order, and then the matching label is
 * recomputed from the name and tax number fields. fillBuyerInfo sets the buyer directly from an
 * organization reloaded as bos_org.
 */
package kd.fi.ap.business.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收票单购方、销售方信息卡片：购方（buyer、buyername、buyertin、buyeraddr、buyertel、buyerbank、buyeracct）
 * 与销售方（asstacttype、asstact、asstactname、sellertin、selleraddr、sellertel、sellerbank、selleracct）字段的填写、
 * 在修改购方、销售方的弹窗与收票单之间的传递，以及卡片标签（buyerlabel、sellerlabel）上的摘要
 */
public class InvoiceCardHelper {

    /**
     * The order of this list is the order in which values are copied out and written back.
     */
    private static final List<String> BUYER_FIELDS = Arrays.asList("buyer", "buyername", "buyertin", "buyeraddr",
            "buyertel", "buyerbank", "buyeracct");

    /**
     * asstacttype must stay ahead of asstact, since setInfo writes values in list order.
     */
    private static final List<String> SELLER_FIELDS = Arrays.asList("asstacttype", "asstact", "asstactname",
            "sellertin", "selleraddr", "sellertel", "sellerbank", "selleracct");

    /**
     * 以组织作为购方：购方、名称，及组织的纳税人识别号（uniformsocialcreditcode）、地址（address）、电话（phone）
     */
    public static void fillBuyerInfo(IDataModel model, DynamicObject org) {
        // When bos_org has no record for that key, the passed object itself supplies the values.
        DynamicObject buyer = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bos_org");
        if (buyer == null) {
            buyer = org;
        }
        model.setValue("buyer", buyer.getPkValue());
        model.setValue("buyername", buyer.getString("name"));
        model.setValue("buyertin", buyer.getString("uniformsocialcreditcode"));
        model.setValue("buyeraddr", buyer.getString("address"));
        model.setValue("buyertel", buyer.getString("phone"));
    }

    /**
     * @return 购方信息，基础资料取主键，供修改购方弹窗返回收票单
     */
    public static Map<String, Object> initBuyerParamMap(IDataModel model) {
        return paramMap(model, BUYER_FIELDS);
    }

    /**
     * @return 销售方信息，基础资料取主键，供修改销售方弹窗返回收票单
     */
    public static Map<String, Object> initSellerParamMap(IDataModel model) {
        return paramMap(model, SELLER_FIELDS);
    }

    /**
     * 把修改购方弹窗返回的信息填入收票单并刷新购方标签
     */
    public static void setBuyerInfo(AbstractFormPlugin plugin, Map<String, Object> buyerMap) {
        setInfo(plugin.getModel(), buyerMap, BUYER_FIELDS);
        setBuyerLabel(plugin);
    }

    /**
     * 把修改销售方弹窗返回的信息填入收票单并刷新销售方标签
     */
    public static void setSellerInfo(AbstractFormPlugin plugin, Map<String, Object> sellerMap) {
        setInfo(plugin.getModel(), sellerMap, SELLER_FIELDS);
        setSellerLabel(plugin);
    }

    /**
     * 购方标签显示购方名称与纳税人识别号，如 “华南公司 91440000”
     */
    public static void setBuyerLabel(AbstractFormPlugin plugin) {
        setLabel(plugin, "buyerlabel", "buyername", "buyertin");
    }

    /**
     * 销售方标签显示销售方名称与纳税人识别号
     */
    public static void setSellerLabel(AbstractFormPlugin plugin) {
        setLabel(plugin, "sellerlabel", "asstactname", "sellertin");
    }

    private static Map<String, Object> paramMap(IDataModel model, List<String> fields) {
        Map<String, Object> map = new LinkedHashMap<>(fields.size());
        for (String field : fields) {
            Object value = model.getValue(field);
            // A basedata value becomes its primary key, so the map holds plain values; other
            // values, null included, are copied as they are.
            map.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }

    /**
     * 往来类型先于往来户填写，往来户才能按类型取值
     */
    private static void setInfo(IDataModel model, Map<String, Object> values, List<String> fields) {
        for (String field : fields) {
            // Only keys that are present are written: a key mapped to null clears the field, while
            // a missing key leaves it untouched.
            if (values.containsKey(field)) {
                model.setValue(field, values.get(field));
            }
        }
    }

    private static void setLabel(AbstractFormPlugin plugin, String labelKey, String nameField, String tinField) {
        Label label = plugin.getControl(labelKey);
        // Forms without this label control are left alone.
        if (label == null) {
            return;
        }
        Object name = plugin.getModel().getValue(nameField);
        Object tin = plugin.getModel().getValue(tinField);
        // Worked cases: name A with tin 123 gives A 123; name A with a null or empty tin gives A;
        // a null name with tin 123 gives a leading space that trim removes, leaving 123.
        String text = (name == null ? "" : name.toString()) + (tin == null || tin.toString().isEmpty() ? "" : " " + tin);
        label.setText(text.trim());
    }
}
