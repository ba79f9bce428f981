// Stand-in for the AR/AP module's bill-link helper: walks the source-to-target links the host keeps between bills and entry rows, and pushes bills to new ones.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BOTPHelper {

    /**
     * For each bill, the bills of upEntity nearest above it: the links are followed upwards level
     * by level and the first level that holds bills of upEntity gives them. Bills with none are
     * left out of the map.
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entity, String upEntity, Long[] billIds) {
        return nearest(entity, upEntity, billIds, true);
    }

    /**
     * For each bill, the bills of tarEntity nearest below it: the links are followed downwards
     * level by level and the first level that holds bills of tarEntity gives them. Bills with none
     * are left out of the map.
     */
    public static Map<Long, List<Long>> loadNearTarBillIds(String entity, String tarEntity, Long[] billIds) {
        return nearest(entity, tarEntity, billIds, false);
    }

    /**
     * For each bill, the bills of the wanted entity nearest to it, following the links up to the
     * sources or down to the targets level by level; bills with none are left out of the map.
     */
    private static Map<Long, List<Long>> nearest(String entity, String wanted, Long[] billIds, boolean up) {
        List<Links.Link> links = Links.all();
        Map<Long, List<Long>> result = new HashMap<>();
        for (Long billId : billIds) {
            if (billId == null) {
                continue;
            }
            Set<String> seen = new HashSet<>();
            Set<String> level = new LinkedHashSet<>();
            level.add(node(entity, billId));
            while (!level.isEmpty()) {
                seen.addAll(level);
                Set<String> next = new LinkedHashSet<>();
                List<Long> found = new ArrayList<>();
                for (Links.Link link : links) {
                    String from = up ? node(link.targetEntity, link.targetId) : node(link.sourceEntity, link.sourceId);
                    String to = up ? node(link.sourceEntity, link.sourceId) : node(link.targetEntity, link.targetId);
                    if (level.contains(from) && !seen.contains(to) && next.add(to)
                        && wanted.equals(up ? link.sourceEntity : link.targetEntity)) {
                        found.add(up ? link.sourceId : link.targetId);
                    }
                }
                if (!found.isEmpty()) {
                    result.put(billId, found);
                    break;
                }
                level = next;
            }
        }
        return result;
    }

    /** The bills made directly from the given bills, by target entity, as the platform's link tracker finds them. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return kd.bos.servicehelper.botp.BFTrackerServiceHelper.findTargetBills(entity, billIds);
    }

    /**
     * The ids of the bills of srcEntity anywhere above the bill, following the links upwards
     * through every level.
     */
    public static Set<Long> findSouBillIds(String entity, Long billId, String srcEntity) {
        List<Links.Link> links = Links.all();
        Set<Long> found = new LinkedHashSet<>();
        Set<String> seen = new HashSet<>();
        List<String> pending = new ArrayList<>();
        pending.add(node(entity, billId));
        seen.add(pending.get(0));
        while (!pending.isEmpty()) {
            String current = pending.remove(pending.size() - 1);
            for (Links.Link link : links) {
                String source = node(link.sourceEntity, link.sourceId);
                if (current.equals(node(link.targetEntity, link.targetId)) && seen.add(source)) {
                    pending.add(source);
                    if (srcEntity.equals(link.sourceEntity)) {
                        found.add(link.sourceId);
                    }
                }
            }
        }
        return found;
    }

    /**
     * For each bill, the bills made directly from it, by target entity. Bills with no targets are
     * left out of the map.
     */
    public static Map<Long, Map<String, Set<Long>>> findDirtTargetBillMap(String entity, Long[] billIds) {
        Set<Long> ids = new HashSet<>(Arrays.asList(billIds));
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>();
        for (Links.Link link : Links.all()) {
            if (entity.equals(link.sourceEntity) && ids.contains(link.sourceId)) {
                result.computeIfAbsent(link.sourceId, k -> new LinkedHashMap<>())
                    .computeIfAbsent(link.targetEntity, k -> new LinkedHashSet<>()).add(link.targetId);
            }
        }
        return result;
    }

    /**
     * For each bill, the bills of targetEntity made directly from it; bills with none are left
     * out. The links are kept per bill and entry row, so the target table (the bill or one of its
     * entries) does not narrow them further.
     */
    public static Map<Long, Set<Long>> findDirtTargetBillIds(String entity, Long[] billIds, String targetEntity,
                                                             String targetTable) {
        Set<Long> ids = new HashSet<>(Arrays.asList(billIds));
        Map<Long, Set<Long>> result = new HashMap<>();
        for (Links.Link link : Links.all()) {
            if (entity.equals(link.sourceEntity) && ids.contains(link.sourceId)
                && targetEntity.equals(link.targetEntity)) {
                result.computeIfAbsent(link.sourceId, k -> new LinkedHashSet<>()).add(link.targetId);
            }
        }
        return result;
    }

    /**
     * For each given entry row of the given source bills, the entry row of a targetEntity bill
     * made from it, or the targetEntity row it was made from when targetEntity is upstream (the
     * revaluation asks an estimated payable's rows for their inbound rows); the last link wins when
     * a row has several. The source entry key is not needed to tell rows apart, as row ids are unique.
     */
    public static Map<Long, Long> loadSourceRowIdsMap(String srcEntity, String srcEntryKey, Long[] srcBillIds,
                                                      Long[] srcRowIds, String targetEntity) {
        Set<Long> bills = new HashSet<>(Arrays.asList(srcBillIds));
        Set<Long> rows = new HashSet<>(Arrays.asList(srcRowIds));
        Map<Long, Long> result = new HashMap<>();
        for (Links.Link link : Links.all()) {
            if (srcEntity.equals(link.sourceEntity) && targetEntity.equals(link.targetEntity)
                && bills.contains(link.sourceId) && rows.contains(link.sourceEntryId)) {
                result.put(link.sourceEntryId, link.targetEntryId);
            } else if (srcEntity.equals(link.targetEntity) && targetEntity.equals(link.sourceEntity)
                && bills.contains(link.targetId) && rows.contains(link.targetEntryId)) {
                result.put(link.targetEntryId, link.sourceEntryId);
            }
        }
        return result;
    }

    /**
     * For each given entry row of the entity, the entry rows of upEntity it was made from directly;
     * rows without such a source are left out. Row ids are unique, so the entry key is not needed
     * to tell rows apart.
     */
    public static Map<Long, Set<Long>> loadSourceRowIdsMap(String entity, String entryKey, Long[] rowIds,
                                                           String upEntity) {
        Set<Long> rows = new HashSet<>(Arrays.asList(rowIds));
        Map<Long, Set<Long>> result = new HashMap<>();
        for (Links.Link link : Links.all()) {
            if (entity.equals(link.targetEntity) && upEntity.equals(link.sourceEntity)
                && rows.contains(link.targetEntryId)) {
                result.computeIfAbsent(link.targetEntryId, k -> new LinkedHashSet<>()).add(link.sourceEntryId);
            }
        }
        return result;
    }

    /**
     * For each given entry row of the entity, the entry rows of targetEntity made from it directly;
     * rows without such a target are left out.
     */
    public static Map<Long, Set<Long>> loadTargetRowIdsMap(String entity, String entryKey, Long[] rowIds,
                                                           String targetEntity) {
        Set<Long> rows = new HashSet<>(Arrays.asList(rowIds));
        Map<Long, Set<Long>> result = new HashMap<>();
        for (Links.Link link : Links.all()) {
            if (entity.equals(link.sourceEntity) && targetEntity.equals(link.targetEntity)
                && rows.contains(link.sourceEntryId)) {
                result.computeIfAbsent(link.sourceEntryId, k -> new LinkedHashSet<>()).add(link.targetEntryId);
            }
        }
        return result;
    }

    /**
     * Pushes the source bills to one new, unsaved bill of targetEntity (status "A") and returns it
     * in a list. A plain stand-in for a conversion rule, whatever ruleId names: the head takes the
     * first source's same-named fields (not its id, number, status or audit data) and names the
     * sources ("sourcebilltype", "sourcebillid" of the first, "sourcebillno" of all); every entry
     * row of every source is copied to the same entry with a new id, remembers its source row in
     * "entry_lk" rows (entry_lk_sbillid, entry_lk_sid) and, on the AR/AP bills, in
     * e_sourcebillid/e_sourcebillentryid ("detailentry") or p_sourcebillid/p_sourcebillentryid
     * ("planentity"); a row starts with nothing locked, settled, invoiced or verified. The links to
     * the new bill and rows are kept at once. Throws errorMessage
     * when none of the sources exists.
     */
    public static List<DynamicObject> push(String srcEntity, String targetEntity, String ruleId, List<Long> srcBillIds,
                                           String errorMessage) {
        DynamicObject[] sources = BusinessDataServiceHelper.load(srcEntity, null,
            new QFilter[] {new QFilter("id", "in", srcBillIds)});
        if (sources.length == 0) {
            throw new KDBizException(errorMessage);
        }
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        long targetId = Store.nextId();
        DynamicObject first = sources[0];
        for (String name : new ArrayList<>(first.valueNames())) {
            Object value = first.get(name);
            if (!(value instanceof DynamicObjectCollection) && !PUSH_SKIPPED.contains(name)) {
                target.set(name, value);
            }
        }
        target.set("id", targetId);
        target.set("billstatus", "A");
        target.set("sourcebilltype", srcEntity);
        target.set("sourcebillid", first.getLong("id"));
        List<String> sourceNumbers = new ArrayList<>();
        for (DynamicObject source : sources) {
            long sourceId = source.getLong("id");
            sourceNumbers.add(source.getString("billno"));
            boolean linked = false;
            for (String name : new ArrayList<>(source.valueNames())) {
                Object value = source.get(name);
                if (!(value instanceof DynamicObjectCollection)) {
                    continue;
                }
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                    DynamicObject row = Store.copy(sourceRow, false);
                    for (String progress : PUSH_ROW_SKIPPED) {
                        if (row.valueNames().contains(progress)) {
                            row.set(progress, BigDecimal.ZERO);
                        }
                    }
                    long rowId = Store.nextId();
                    row.set("id", rowId);
                    row.set("seq", targetRows.size() + 1);
                    DynamicObjectCollection lks = row.getDynamicObjectCollection(name + "_lk");
                    lks.clear();
                    DynamicObject lk = lks.addNew();
                    lk.set(name + "_lk_sbillid", sourceId);
                    lk.set(name + "_lk_sid", sourceRow.getLong("id"));
                    if ("detailentry".equals(name)) {
                        row.set("e_sourcebillid", sourceId);
                        row.set("e_sourcebillentryid", sourceRow.getLong("id"));
                    } else if ("planentity".equals(name)) {
                        row.set("p_sourcebillid", sourceId);
                        row.set("p_sourcebillentryid", sourceRow.getLong("id"));
                    }
                    targetRows.add(row);
                    Links.add(new Links.Link(srcEntity, sourceId, sourceRow.getLong("id"), targetEntity, targetId, rowId));
                    linked = true;
                }
            }
            if (!linked) {
                Links.add(new Links.Link(srcEntity, sourceId, 0L, targetEntity, targetId, 0L));
            }
        }
        target.set("sourcebillno", String.join(",", sourceNumbers));
        List<DynamicObject> targets = new ArrayList<>(1);
        targets.add(target);
        return targets;
    }

    /** Head fields a push does not carry over from the source. */
    private static final Set<String> PUSH_SKIPPED = new HashSet<>(Arrays.asList("id", "billno", "billstatus",
        "auditor", "auditdate", "createtime", "modifytime"));

    /** Row amounts that tell how far a bill has got; a pushed row starts them at zero. */
    private static final List<String> PUSH_ROW_SKIPPED = Arrays.asList("lockedamt", "settledamt", "settledamtbase",
        "e_invoicedamt", "verifyamount", "verifyquantity", "planlockedamt", "plansettledamt", "e_lockedamt",
        "e_settledamt");

    private static String node(String entity, long id) {
        return entity + "#" + id;
    }

    /** The bills the bill was made from directly, by source entity, as the platform's link tracker finds them. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, long billId) {
        return kd.bos.servicehelper.botp.BFTrackerServiceHelper.findSourceBills(entity, new Long[] {billId});
    }

    /**
     * For each bill, the bills of targetEntity anywhere below it, following the links downwards
     * through every level. Bills with none are left out of the map.
     */
    public static Map<Long, List<Long>> loadTargetBillIdsMap(String entity, Long[] billIds, String targetEntity) {
        List<Links.Link> links = Links.all();
        Map<Long, List<Long>> result = new HashMap<>();
        for (Long billId : billIds) {
            Set<Long> found = new LinkedHashSet<>();
            Set<String> seen = new HashSet<>();
            List<String> pending = new ArrayList<>();
            pending.add(node(entity, billId));
            seen.add(pending.get(0));
            while (!pending.isEmpty()) {
                String current = pending.remove(pending.size() - 1);
                for (Links.Link link : links) {
                    String target = node(link.targetEntity, link.targetId);
                    if (current.equals(node(link.sourceEntity, link.sourceId)) && seen.add(target)) {
                        pending.add(target);
                        if (targetEntity.equals(link.targetEntity)) {
                            found.add(link.targetId);
                        }
                    }
                }
            }
            if (!found.isEmpty()) {
                result.put(billId, new ArrayList<>(found));
            }
        }
        return result;
    }

    /** The bills of upEntity nearest above the one bill, as loadNearUpBillIds finds them; empty when there are none. */
    public static List<Long> loadNearUpBillIds(String entity, String upEntity, Long billId) {
        List<Long> ids = loadNearUpBillIds(entity, upEntity, new Long[] {billId}).get(billId);
        return ids == null ? new ArrayList<>() : ids;
    }

    /** The bills made directly from the one bill, by target entity, as the platform's link tracker finds them. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long billId) {
        return findTargetBills(entity, new Long[] {billId});
    }
}
