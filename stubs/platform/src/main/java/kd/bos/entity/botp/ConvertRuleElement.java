// Stand-in for the platform's conversion rule from a source entity to a target entity: which source entry
// gives the rows of which target entry, the field mapping (each target field from a source field path or a
// constant; one row of another target entry per bill) and the write-back of target row values to the source rows. The host reads it from a plain
// rule file of the part that registers the conversion (see kd.bos.host.Conversions).
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConvertRuleElement {

    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final String sourceEntry;
    private final String targetEntry;
    private final Map<String, String> headMappings = new LinkedHashMap<>();
    private final Map<String, String> rowMappings = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> billRowMappings = new LinkedHashMap<>();
    private final String writeBackOn;
    private final Map<String, String> writeBacks = new LinkedHashMap<>();

    public ConvertRuleElement(String sourceEntityNumber, String targetEntityNumber, String sourceEntry,
                              String targetEntry, String writeBackOn) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.sourceEntry = sourceEntry;
        this.targetEntry = targetEntry;
        this.writeBackOn = writeBackOn;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    /** The source entry whose rows make the target entry's rows; null when the rule maps heads only. */
    public String getSourceEntry() {
        return sourceEntry;
    }

    public String getTargetEntry() {
        return targetEntry;
    }

    /** Target head field -> source field path or 'constant'. */
    public Map<String, String> getHeadMappings() {
        return headMappings;
    }

    /** Target entry row field -> source field path ("<source entry>.<field>" for a row field) or 'constant'. */
    public Map<String, String> getRowMappings() {
        return rowMappings;
    }

    /** Target entry -> its one row per target bill, made from the source bill: row field -> expression. */
    public Map<String, Map<String, String>> getBillRowMappings() {
        return billRowMappings;
    }

    /** When a target counts on its source rows: "save" (saved, not deleted) or "audit" (audited). */
    public String getWriteBackOn() {
        return writeBackOn;
    }

    /** Source row field -> "+" or "-" and the target row field whose value is added to or taken from it. */
    public Map<String, String> getWriteBacks() {
        return writeBacks;
    }

    /** The source expression the rule maps a target head or row field from; null when it does not map it. */
    public String getMapping(String targetField) {
        String head = headMappings.get(targetField);
        return head != null ? head : rowMappings.get(targetField);
    }
}
