// Stand-in for the AR/AP module's mapping of balance fields to journal fields of an application: org, asstact, currency and basecurrency are dimensions taken from the same journal fields, "periodamt" and "localperiodamt" the sums of "amount" and "localamount"; plain "arap_baljoumapping" objects in the host's store (app, balancefield, journalfield, relation DIMENSION or SUM, formula) add fields or replace these.
package kd.fi.arapcommon.balance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.balance.BalJouMappingInfo.CalculateType;

public class BalJouMapper {

    private final boolean isAp;
    private final Map<String, BalJouMappingInfo> mappings = new LinkedHashMap<>();

    private BalJouMapper(boolean isAp) {
        this.isAp = isAp;
        for (String dimension : new String[] {"org", "asstact", "currency", "basecurrency"}) {
            mappings.put(dimension, new BalJouMappingInfo(dimension, dimension, CalculateType.DIMENSION, ""));
        }
        mappings.put("periodamt", new BalJouMappingInfo("periodamt", "amount", CalculateType.SUM, ""));
        mappings.put("localperiodamt", new BalJouMappingInfo("localperiodamt", "localamount", CalculateType.SUM, ""));
        for (DynamicObject row : QueryServiceHelper.query("arap_baljoumapping", "balancefield,journalfield,relation,formula",
            new QFilter[] {new QFilter("app", "=", isAp ? "ap" : "ar")})) {
            String relation = row.getString("relation");
            mappings.put(row.getString("balancefield"), new BalJouMappingInfo(row.getString("balancefield"),
                row.getString("journalfield"), relation.isEmpty() ? null : CalculateType.valueOf(relation),
                row.getString("formula")));
        }
    }

    /** The mapping of the payable application (the receivable one when isAp is false), as stored now. */
    public static BalJouMapper getMapper(boolean isAp) {
        return new BalJouMapper(isAp);
    }

    public String getJournalEntityKey() {
        return isAp ? "ap_journal" : "ar_journal";
    }

    public String getBalanceEntityKey() {
        return isAp ? "ap_balance" : "ar_balance";
    }

    /** The journal field of the balance field; null when it has no mapping. */
    public String getJournalField(String balanceField) {
        BalJouMappingInfo info = mappings.get(balanceField);
        return info == null ? null : info.getJournalField();
    }

    /** How the balance field is built; null when it has no mapping. */
    public CalculateType getCalculateType(String balanceField) {
        BalJouMappingInfo info = mappings.get(balanceField);
        return info == null ? null : info.getCalculateType();
    }

    /** The formula of the balance field; empty when it has none. */
    public String getFormula(String balanceField) {
        BalJouMappingInfo info = mappings.get(balanceField);
        return info == null || info.getFormula() == null ? "" : info.getFormula();
    }

    /** The mappings of one kind, in their order. */
    List<BalJouMappingInfo> getMappings(CalculateType type) {
        List<BalJouMappingInfo> infos = new ArrayList<>();
        for (BalJouMappingInfo info : mappings.values()) {
            if (info.getCalculateType() == type && info.getJournalField() != null && !info.getJournalField().isEmpty()) {
                infos.add(info);
            }
        }
        return infos;
    }
}
