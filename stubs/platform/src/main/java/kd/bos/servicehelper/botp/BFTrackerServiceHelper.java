// Stand-in for the platform's bill-link tracker: reads the source-to-target links the host keeps.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.Links;

public class BFTrackerServiceHelper {

    /** The target bills made from the given source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        List<Long> ids = Arrays.asList(sourceIds);
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        for (Links.Link link : Links.all()) {
            if (link.sourceEntity.equals(sourceEntity) && ids.contains(link.sourceId)) {
                targets.computeIfAbsent(link.targetEntity, k -> new HashSet<>()).add(link.targetId);
            }
        }
        return targets;
    }

    /** The source bills the given target bills were made from, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        List<Long> ids = Arrays.asList(targetIds);
        Map<String, HashSet<Long>> sources = new LinkedHashMap<>();
        for (Links.Link link : Links.all()) {
            if (link.targetEntity.equals(targetEntity) && ids.contains(link.targetId)) {
                sources.computeIfAbsent(link.sourceEntity, k -> new HashSet<>()).add(link.sourceId);
            }
        }
        return sources;
    }

    /** The rows of the given target bills that came directly from a source row, by target bill. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String targetEntity, Long[] targetIds) {
        List<Long> ids = Arrays.asList(targetIds);
        Map<Long, List<BFRow>> rows = new LinkedHashMap<>();
        for (Links.Link link : Links.all()) {
            if (link.targetEntity.equals(targetEntity) && ids.contains(link.targetId)) {
                rows.computeIfAbsent(link.targetId, k -> new ArrayList<>()).add(new BFRow(
                    new BFRowId(link.targetEntity, link.targetId, link.targetEntryId),
                    new BFRowId(link.sourceEntity, link.sourceId, link.sourceEntryId)));
            }
        }
        return rows;
    }
}
