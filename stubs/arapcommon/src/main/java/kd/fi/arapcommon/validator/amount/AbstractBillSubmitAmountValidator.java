// Stand-in for the AR/AP module's base of the amount checks a bill passes on submit: row checks, head-to-rows sum checks and head checks that its subclass lists.
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * For each bill, isInDataBase is set first (whether the bill is stored already, so its open amounts
 * were set up by its save), then the subclass lists its checks. Only the entries entryKeys names
 * are checked: each of their rows by the row checks of that entry, and the head against the sums
 * of their rows by the sum checks of that entry; then the head by the head checks. A failed check
 * gives its message, row checks with the entry and the row number; a failed sum check marked to
 * be corrected sets the head field to the rows' sum instead.
 */
public abstract class AbstractBillSubmitAmountValidator extends AbstractValidator {

    /** Whether the bill being checked is stored already. */
    protected boolean isInDataBase;

    /** The entries whose rows are checked. */
    protected abstract List<String> entryKeys();

    /** The row checks, by entry. */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam();

    /** The checks of a head field (source) against the sum of a row field (target) over an entry's rows, by entry. */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam();

    /** The checks of head fields against head fields. */
    protected abstract List<ValidateAndCorrectParam> buildTotalValidateParam();

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Object pk = bill.getPkValue();
            isInDataBase = pk != null && DynamicObject.toBigDecimal(pk).signum() != 0 && getEntityKey() != null
                && QueryServiceHelper.exists(getEntityKey(), pk);
            Map<String, List<ValidateAndCorrectParam>> entryParams = orEmpty(buildEntryValidateParam());
            Map<String, List<ValidateAndCorrectParam>> sumParams = orEmpty(buildEntrySumValidateParam());
            for (String entryKey : entryKeys()) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
                List<ValidateAndCorrectParam> rowChecks = entryParams.getOrDefault(entryKey, Collections.emptyList());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    for (ValidateAndCorrectParam check : rowChecks) {
                        if (!passes(bill, row, check)) {
                            int seq = row.getInt("seq") == 0 ? i + 1 : row.getInt("seq");
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s第%2$s行：%3$s",
                                "AbstractBillSubmitAmountValidator_0", "fi-arapcommon"), entryKey, seq,
                                check.getValidateInfo()));
                        }
                    }
                }
                for (ValidateAndCorrectParam check : sumParams.getOrDefault(entryKey, Collections.emptyList())) {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (DynamicObject row : rows) {
                        for (String tarKey : check.getTarKeys()) {
                            sum = sum.add(row.getBigDecimal(tarKey));
                        }
                    }
                    if (bill.getBigDecimal(check.getSrcKey()).compareTo(sum) == 0) {
                        continue;
                    }
                    if (check.isCorrectFlag()) {
                        bill.set(check.getSrcKey(), sum);
                    } else {
                        addErrorMessage(dataEntity, check.getValidateInfo());
                    }
                }
            }
            List<ValidateAndCorrectParam> headChecks = buildTotalValidateParam();
            for (ValidateAndCorrectParam check : headChecks == null ? Collections.<ValidateAndCorrectParam>emptyList() : headChecks) {
                if (!passes(bill, bill, check)) {
                    addErrorMessage(dataEntity, check.getValidateInfo());
                }
            }
        }
    }

    private static Map<String, List<ValidateAndCorrectParam>> orEmpty(Map<String, List<ValidateAndCorrectParam>> params) {
        return params == null ? Collections.emptyMap() : params;
    }

    /** The check on the values of data (a row, or the head), with its rule or the plain one. */
    private static boolean passes(DynamicObject bill, DynamicObject data, ValidateAndCorrectParam check) {
        BigDecimal src = data.getBigDecimal(check.getSrcKey());
        String[] tarKeys = check.getTarKeys();
        BigDecimal[] tars = new BigDecimal[tarKeys.length];
        for (int i = 0; i < tarKeys.length; i++) {
            tars[i] = data.getBigDecimal(tarKeys[i]);
        }
        AmountValidator rule = check.getValidateStrategy();
        if (rule != null) {
            return rule.isValid(bill, src, tars);
        }
        return src.compareTo(AmountValidator.sum(tars)) == 0;
    }
}
