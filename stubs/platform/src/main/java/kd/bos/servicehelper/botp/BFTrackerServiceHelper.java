// Stand-in for the platform's bill-link tracker: reads the source-to-target links the host keeps.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
}
