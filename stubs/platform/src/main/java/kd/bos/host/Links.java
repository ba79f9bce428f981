// The host's links between bills: which target bill was made from which source bill (and entry row).
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Links {

    /** One link: source entity, bill and entry row, target entity, bill and entry row. */
    public static class Link {
        public final String sourceEntity;
        public final long sourceId;
        public final long sourceEntryId;
        public final String targetEntity;
        public final long targetId;
        public final long targetEntryId;

        public Link(String sourceEntity, long sourceId, long sourceEntryId, String targetEntity, long targetId,
                    long targetEntryId) {
            this.sourceEntity = sourceEntity;
            this.sourceId = sourceId;
            this.sourceEntryId = sourceEntryId;
            this.targetEntity = targetEntity;
            this.targetId = targetId;
            this.targetEntryId = targetEntryId;
        }
    }

    private static final List<Link> LINKS = new ArrayList<>();

    /** What each target row has written back to a source row's field (kd.bos.host.WriteBacks), by key. */
    private static final Map<String, BigDecimal> WRITTEN = new HashMap<>();

    public static synchronized void add(Link link) {
        LINKS.add(link);
    }

    public static synchronized void clear() {
        LINKS.clear();
        WRITTEN.clear();
    }

    public static synchronized BigDecimal written(String key) {
        return WRITTEN.getOrDefault(key, BigDecimal.ZERO);
    }

    public static synchronized void write(String key, BigDecimal amount) {
        WRITTEN.put(key, amount);
    }

    public static synchronized List<Link> all() {
        return new ArrayList<>(LINKS);
    }

    /** Drops the links of a deleted target bill. */
    public static synchronized void removeTarget(String targetEntity, long targetId) {
        LINKS.removeIf(link -> link.targetEntity.equals(targetEntity) && link.targetId == targetId);
    }
}
