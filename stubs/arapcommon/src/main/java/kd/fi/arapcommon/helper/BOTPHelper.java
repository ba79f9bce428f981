// Stand-in for the AR/AP module's bill-link helper: walks the source-to-target links the host keeps between bills and entry rows.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Links;

public class BOTPHelper {

    /**
     * For each bill, the bills of upEntity nearest above it: the links are followed upwards level
     * by level and the first level that holds bills of upEntity gives them. Bills with none are
     * left out of the map.
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entity, String upEntity, Long[] billIds) {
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
                    String source = node(link.sourceEntity, link.sourceId);
                    if (level.contains(node(link.targetEntity, link.targetId)) && !seen.contains(source)
                        && next.add(source) && upEntity.equals(link.sourceEntity)) {
                        found.add(link.sourceId);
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
     * made from it (the last link wins when a row went to several). The source entry key is not
     * needed to tell rows apart, as row ids are unique.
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
            }
        }
        return result;
    }

    private static String node(String entity, long id) {
        return entity + "#" + id;
    }
}
