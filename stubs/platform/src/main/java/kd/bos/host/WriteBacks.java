// The host's write-back: after an operation on a bill made by conversion (save, submit, audit, unsubmit,
// unaudit, delete), the bill's entry rows name their source rows in their "<entry>_lk" rows; a save keeps
// those links (kd.bos.host.Links), and for each source entity whose conversion rule to this bill writes
// back ("writeback.<source field>=+<target field>", see Conversions), each target row's value is added to
// (or with "-" taken from) the source row's field while the target counts ("writeback.on": save = saved
// and not deleted; audit = audited), and taken back when it stops counting or the value changes. The
// write-back plug-ins registered as "writeback.<target>.<source>" hear beforeReadSourceBill, then
// afterCommitAmount for each change; the source bills are stored afterwards.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;

public class WriteBacks {

    private static final List<String> OPERATIONS = Arrays.asList("save", "submit", "audit", "unsubmit", "unaudit",
        "delete", "noprotocoldelete");

    /** Runs after the operation's own action succeeded on the bill. */
    public static void run(String operationKey, String targetEntity, DynamicObject bill) {
        if (!OPERATIONS.contains(operationKey)) {
            return;
        }
        // Each link row of the bill: {target row, link row}, by source entity and target entry.
        Map<List<String>, List<DynamicObject[]>> bySource = new LinkedHashMap<>();
        for (String name : new ArrayList<>(bill.valueNames())) {
            Object value = bill.get(name);
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object links = row.valueNames().contains(name + "_lk") ? row.get(name + "_lk") : null;
                if (!(links instanceof DynamicObjectCollection)) {
                    continue;
                }
                for (DynamicObject link : (DynamicObjectCollection) links) {
                    String source = link.getString(name + "_lk_stableid");
                    if (source.isEmpty()) {
                        source = bill.getString("sourcebilltype");
                    }
                    if (source.isEmpty()) {
                        continue;
                    }
                    bySource.computeIfAbsent(Arrays.asList(source, name), k -> new ArrayList<>())
                        .add(new DynamicObject[] {row, link});
                }
            }
        }
        for (Map.Entry<List<String>, List<DynamicObject[]>> source : bySource.entrySet()) {
            String entry = source.getKey().get(1);
            if ("save".equals(operationKey)) {
                keepLinks(source.getKey().get(0), targetEntity, bill.getLong("id"), entry, source.getValue());
            }
            ConvertRuleElement rule = Conversions.rule(source.getKey().get(0), targetEntity);
            if (rule != null && !rule.getWriteBacks().isEmpty() && entry.equals(rule.getTargetEntry())) {
                writeBack(rule, operationKey, bill, source.getValue());
            }
        }
    }

    private static void keepLinks(String source, String target, long targetId, String entry, List<DynamicObject[]> rows) {
        for (DynamicObject[] row : rows) {
            long sourceId = row[1].getLong(entry + "_lk_sbillid");
            long sourceRowId = row[1].getLong(entry + "_lk_sid");
            long targetRowId = row[0].getLong("id");
            boolean known = Links.all().stream().anyMatch(link -> link.sourceEntity.equals(source)
                && link.sourceId == sourceId && link.sourceEntryId == sourceRowId && link.targetEntity.equals(target)
                && link.targetId == targetId && link.targetEntryId == targetRowId);
            if (!known) {
                Links.add(new Links.Link(source, sourceId, sourceRowId, target, targetId, targetRowId));
            }
        }
    }

    private static void writeBack(ConvertRuleElement rule, String operationKey, DynamicObject bill,
                                  List<DynamicObject[]> rows) {
        String source = rule.getSourceEntityNumber();
        String target = rule.getTargetEntityNumber();
        String entry = rule.getTargetEntry();
        boolean counts = !operationKey.endsWith("delete")
            && (!"audit".equals(rule.getWriteBackOn()) || "C".equals(bill.getString("billstatus")));
        List<AbstractWriteBackPlugIn> plugins = Registry.create("writeback." + target + "." + source);
        BillEntityType sourceType = (BillEntityType) EntityMetadataCache.getDataEntityType(source);
        Set<String> fieldKeys = new LinkedHashSet<>();
        rule.getWriteBacks().keySet().forEach(field -> fieldKeys.add(rule.getSourceEntry() + "." + field));
        for (AbstractWriteBackPlugIn plugin : plugins) {
            plugin.setContext(opType(operationKey));
            plugin.beforeReadSourceBill(new BeforeReadSourceBillEventArgs(sourceType, fieldKeys));
        }
        Map<Long, DynamicObject> sources = new LinkedHashMap<>();
        Set<Long> changed = new LinkedHashSet<>();
        for (DynamicObject[] row : rows) {
            long sourceId = row[1].getLong(entry + "_lk_sbillid");
            long sourceRowId = row[1].getLong(entry + "_lk_sid");
            DynamicObject sourceBill = sources.computeIfAbsent(sourceId, id -> Store.load(source, id));
            DynamicObject sourceRow = null;
            if (sourceBill != null) {
                for (DynamicObject candidate : sourceBill.getDynamicObjectCollection(rule.getSourceEntry())) {
                    if (candidate.getLong("id") == sourceRowId) {
                        sourceRow = candidate;
                    }
                }
            }
            if (sourceRow == null) {
                continue;
            }
            for (Map.Entry<String, String> item : rule.getWriteBacks().entrySet()) {
                boolean minus = item.getValue().startsWith("-");
                String targetField = item.getValue().replaceFirst("^[+-]", "");
                BigDecimal now = counts ? row[0].getBigDecimal(targetField) : BigDecimal.ZERO;
                String key = target + "#" + row[0].getLong("id") + "#" + source + "#" + sourceRowId + "#" + item.getKey();
                BigDecimal change = now.subtract(Links.written(key));
                if (change.signum() == 0) {
                    continue;
                }
                Links.write(key, now);
                if (minus) {
                    change = change.negate();
                    now = now.negate();
                }
                sourceRow.set(item.getKey(), sourceRow.getBigDecimal(item.getKey()).add(change));
                changed.add(sourceId);
                AfterCommitAmountEventArgs args = new AfterCommitAmountEventArgs(sourceType, item.getKey(), sourceRow,
                    row[0], change, now);
                for (AbstractWriteBackPlugIn plugin : plugins) {
                    plugin.afterCommitAmount(args);
                }
            }
        }
        for (Long sourceId : changed) {
            Store.save(sources.get(sourceId));
        }
    }

    /** The platform's name of the operation that writes back, e.g. "Save", "UnAudit". */
    private static String opType(String operationKey) {
        switch (operationKey) {
            case "unaudit":
                return "UnAudit";
            case "unsubmit":
                return "UnSubmit";
            case "noprotocoldelete":
                return "Delete";
            default:
                return Character.toUpperCase(operationKey.charAt(0)) + operationKey.substring(1);
        }
    }
}
