// Stand-in for the platform's id of a linked bill row: the entity, the bill and the entry row.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final String entityKey;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String entityKey, Long billId, Long entryId) {
        this.entityKey = entityKey;
        this.billId = billId;
        this.entryId = entryId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
