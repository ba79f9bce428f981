package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款申请单提交：红字行校验。
 * A red row (negative apply amount) only offsets blue rows of the same payee, so for each payee
 * (e_asstacttype, e_asstact) that has red rows the apply amounts of its rows must not add up to
 * less than zero, and a bill with red rows must still apply for more than zero in total. Bills
 * without red rows are not checked here.
 */
public class ApplyPaySubmit4RedRowValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            // 收款方 -> 申请金额合计；收款方 -> 红字行行号
            Map<String, BigDecimal> payeeAmtMap = new LinkedHashMap<>(8);
            Map<String, List<Integer>> payeeRedSeqMap = new LinkedHashMap<>(8);
            BigDecimal totalAmt = BigDecimal.ZERO;
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                BigDecimal applyAmt = entry.getBigDecimal("e_applyamount");
                String payeeKey = getPayeeKey(entry);
                // Blue and red rows both count toward the payee sum and the bill total.
                payeeAmtMap.merge(payeeKey, applyAmt, BigDecimal::add);
                totalAmt = totalAmt.add(applyAmt);
                if (applyAmt.signum() < 0) {
                    // A seq of 0 falls back to the row's 1-based position.
                    int seq = entry.getInt("seq") == 0 ? i + 1 : entry.getInt("seq");
                    payeeRedSeqMap.computeIfAbsent(payeeKey, k -> new ArrayList<>(4)).add(seq);
                }
            }
            // Without red rows, neither check runs, even when the total is zero or below.
            if (payeeRedSeqMap.isEmpty()) {
                continue;
            }
            // Example: payee A with rows 100 and -30 passes; payee B with rows 20 and -50 fails,
            // naming the -50 row.
            for (Map.Entry<String, List<Integer>> redEntry : payeeRedSeqMap.entrySet()) {
                if (payeeAmtMap.get(redEntry.getKey()).signum() < 0) {
                    // There is one message per payee, with its red row numbers listed as "3, 5".
                    String seqs = redEntry.getValue().toString().replace("[", "").replace("]", "");
                    addErrorMessage(dataEntity, ResManager.loadKDString("第%s行为红字行，同一收款方的申请金额合计不能小于0，请修改。",
                            "ApplyPaySubmit4RedRowValidator_0", "fi-ap-opplugin", seqs));
                }
            }
            // This check is independent of the payee check, so one bill can get both messages.
            // Example: rows 30 and -30 pass the payee check (sum 0) but fail here (total 0).
            if (totalAmt.signum() <= 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("存在红字行的付款申请单，申请金额合计必须大于0，请修改。",
                        "ApplyPaySubmit4RedRowValidator_1", "fi-ap-opplugin"));
            }
        }
    }

    /**
     * 收款方：往来类型加往来户ID，未录往来户的行归为同一收款方
     */
    private String getPayeeKey(DynamicObject entry) {
        DynamicObject asstact = entry.getDynamicObject("e_asstact");
        long asstactId = asstact == null ? 0L : asstact.getLong("id");
        // Rows without a counterparty share id 0 within their type, so they are summed together.
        return entry.getString("e_asstacttype") + "#" + asstactId;
    }
}
