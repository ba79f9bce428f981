// Stand-in for the AR/AP module's freeze request: what a freeze or unfreeze acts on (the bills of an entity and their rows of one entry) and why, handed to the bill's own data hooks.
package kd.fi.arapcommon.service.freeze.vo;

import java.util.ArrayList;
import java.util.List;

public class FreezeVO {

    private final String operation;
    private final String entityId;
    private final String entryEntity;
    private final List<Object> billIds = new ArrayList<>();
    private final List<Object> entryIds = new ArrayList<>();
    private String reason;

    /** A request to "freeze" or "unfreeze" rows of the entry of bills of the entity. */
    public FreezeVO(String operation, String entityId, String entryEntity) {
        this.operation = operation;
        this.entityId = entityId;
        this.entryEntity = entryEntity;
    }

    /** "freeze" or "unfreeze". */
    public String getOperation() {
        return operation;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    /** The ids of the bills acted on. */
    public List<Object> getBillIds() {
        return billIds;
    }

    /** The ids of the rows acted on. */
    public List<Object> getEntryIds() {
        return entryIds;
    }

    /** The reason the user gave; null when none was asked for. */
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
