// Stand-in for the AR/AP module's check of the fields a payable-side bill must carry before it goes on: per bill entity, the head fields and entry fields that may not be empty.
package kd.fi.arapcommon.opplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MustInputValidator extends AbstractValidator {

    /** The head fields each bill entity must carry. */
    private static final Map<String, List<String>> HEAD_FIELDS = new HashMap<>();
    /** The entry, then the fields each of its rows must carry, per bill entity. */
    private static final Map<String, List<String>> ENTRY_FIELDS = new HashMap<>();

    static {
        HEAD_FIELDS.put("ap_finapbill", Arrays.asList("org", "billtypeid", "bizdate", "asstacttype", "currency"));
        HEAD_FIELDS.put("ap_payapply", Arrays.asList("applyorg", "settleorg", "settlecurrency"));
        ENTRY_FIELDS.put("ap_payapply", Arrays.asList("entry", "e_asstacttype", "e_asstact"));
        HEAD_FIELDS.put("ap_invoice", Arrays.asList("org", "currency"));
    }

    /**
     * Each empty required field gives one message; a field is empty when it is not set, is blank
     * text, or is an empty reference. Entities without required fields pass.
     */
    @Override
    public void validate() {
        String entity = getEntityKey();
        List<String> headFields = HEAD_FIELDS.getOrDefault(entity, Collections.emptyList());
        List<String> entryFields = ENTRY_FIELDS.getOrDefault(entity, Collections.emptyList());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            for (String field : headFields) {
                if (isEmpty(bill.get(field))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：“%2$s”不能为空。",
                        "MustInputValidator_0", "fi-arapcommon"), dataEntity.getBillNo(), field));
                }
            }
            if (entryFields.isEmpty()) {
                continue;
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryFields.get(0));
            for (int i = 0; i < rows.size(); i++) {
                for (String field : entryFields.subList(1, entryFields.size())) {
                    if (isEmpty(rows.get(i).get(field))) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "%1$s：第%2$s行“%3$s”不能为空。", "MustInputValidator_1", "fi-arapcommon"),
                            dataEntity.getBillNo(), i + 1, field));
                    }
                }
            }
        }
    }

    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            if (pk instanceof Number) {
                return ((Number) pk).longValue() == 0L;
            }
            return pk == null || pk.toString().trim().isEmpty();
        }
        return value.toString().trim().isEmpty();
    }
}
