// Stand-in for the AR/AP module's check before a liquidation bill settles: not settled yet, and its rows' source financial bills still there, audited and open for the amounts.
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LiquidationAuditValidator extends AbstractValidator {

    private final boolean isAr;

    /** isAr: the sources are receivables ("ar_finarbill") rather than payables ("ap_finapbill"). */
    public LiquidationAuditValidator(boolean isAr) {
        this.isAr = isAr;
    }

    /**
     * A bill already settled ("issettled") fails. Otherwise each "entryentity" row's source bill
     * ("sourcebillid") must exist and be audited, and the unsettled amount of its source row
     * ("sourceentryid": "unsettleamt" of the payable's detail row, "e_unsettledamt" of the
     * receivable's row) must cover the row's "unsettleamt".
     */
    @Override
    public void validate() {
        String sourceEntity = isAr ? "ar_finarbill" : "ap_finapbill";
        String sourceEntry = isAr ? "entry" : "detailentry";
        String openField = isAr ? "e_unsettledamt" : "unsettleamt";
        Map<Long, DynamicObject> sources = new HashMap<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getBoolean("issettled")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：清算单已结算，不能再次结算。",
                    "LiquidationAuditValidator_0", "fi-arapcommon"), dataEntity.getBillNo()));
                continue;
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                long sourceId = row.getLong("sourcebillid");
                DynamicObject source = sources.computeIfAbsent(sourceId,
                    id -> BusinessDataServiceHelper.loadSingle(id, sourceEntity));
                if (source == null || !"C".equals(source.getString("billstatus"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s：第%2$s行的源单%3$s不存在或未审核。", "LiquidationAuditValidator_1", "fi-arapcommon"),
                        dataEntity.getBillNo(), i + 1, row.getString("sourcebillno")));
                    continue;
                }
                BigDecimal open = null;
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(sourceEntry)) {
                    if (sourceRow.getLong("id") == row.getLong("sourceentryid")) {
                        open = sourceRow.getBigDecimal(openField);
                    }
                }
                BigDecimal amt = row.getBigDecimal("unsettleamt");
                if (open == null || open.abs().compareTo(amt.abs()) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s：第%2$s行源单%3$s的未结算金额不足。", "LiquidationAuditValidator_2", "fi-arapcommon"),
                        dataEntity.getBillNo(), i + 1, source.getString("billno")));
                }
            }
        }
    }
}
