/*
 * Links an entry of one entity to an entry of another, tagged with a direction string and
 * optionally an invoice key. getGroupKey and getGroupValue split a relation by direction into a
 * grouping key and the entry id on the opposite side. equals and hashCode compare all six fields,
 * so relations can be deduplicated in sets or used as map keys. Both grouping methods need a
 * non-null direction, and getGroupKey also needs invPk and the chosen side's entry id.
 */
package kd.fi.ap.vo;

import java.io.Serializable;

import kd.fi.ap.enums.EnumDirection;

public class Relation implements Serializable {

    private static final long serialVersionUID = -106379803959976625L;

    private String entityKey;
    private Long entryId;
    private String targetKey;
    private Long targetEntryId;
    private String direction;
    private Long invPk;

    /**
     * Leaves invPk null, so getGroupKey throws NullPointerException until setInvPk supplies a
     * value; equals and hashCode still handle the null.
     */
    public Relation(String entityKey, Long entryId, String targetKey, Long targetEntryId, String direction) {
        this.entityKey = entityKey;
        this.entryId = entryId;
        this.targetKey = targetKey;
        this.targetEntryId = targetEntryId;
        this.direction = direction;
    }

    public Relation(String entityKey, Long entryId, String targetKey, Long targetEntryId, String direction, Long invPk) {
        this.entityKey = entityKey;
        this.entryId = entryId;
        this.targetKey = targetKey;
        this.targetEntryId = targetEntryId;
        this.direction = direction;
        this.invPk = invPk;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public Long getTargetEntryId() {
        return targetEntryId;
    }

    public void setTargetEntryId(Long targetEntryId) {
        this.targetEntryId = targetEntryId;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Long getInvPk() {
        return invPk;
    }

    public void setInvPk(Long invPk) {
        this.invPk = invPk;
    }

    /**
     * Joins invPk, an entity key and an entry id with commas. It takes this side's entityKey and
     * entryId when direction equals "UP", the name of EnumDirection.UP, and the target side
     * otherwise. Example: invPk 7, entityKey "a", entryId 11, targetKey "b", targetEntryId 22
     * gives "7,a,11" for "UP" and "7,b,22" for any other direction. A null entity key is joined as
     * the text "null".
     */
    public String getGroupKey() {
        return this.direction.equals(EnumDirection.UP.name()) ? String.join(",", invPk.toString(), this.entityKey, this.entryId.toString()) : String.join(",", invPk.toString(), this.targetKey, this.targetEntryId.toString());
    }

    /**
     * Returns the entry id from the side not used in getGroupKey: targetEntryId for "UP", entryId
     * otherwise, so the example above gives 22 and 11. A null direction throws
     * NullPointerException.
     */
    public Long getGroupValue() {
        return this.direction.equals(EnumDirection.UP.name()) ? this.targetEntryId : this.entryId;
    }

    /**
     * Mixes all six fields with the multiplier 31, taking 0 for a null field, so it agrees with
     * equals. Setters change the hash, so a relation must not be modified while it sits in a
     * hash-based set or map.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.direction == null) ? 0 : this.direction.hashCode());
        result = prime * result + ((this.entityKey == null) ? 0 : this.entityKey.hashCode());
        result = prime * result + ((this.entryId == null) ? 0 : this.entryId.hashCode());
        result = prime * result + ((this.invPk == null) ? 0 : this.invPk.hashCode());
        result = prime * result + ((this.targetEntryId == null) ? 0 : this.targetEntryId.hashCode());
        result = prime * result + ((this.targetKey == null) ? 0 : this.targetKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        Relation other = (Relation) obj;
        if (this.direction == null) {
            if (other.direction != null) {
                return false;
            }
        } else if (!this.direction.equals(other.direction)) {
            return false;
        }
        if (this.entityKey == null) {
            if (other.entityKey != null) {
                return false;
            }
        } else if (!this.entityKey.equals(other.entityKey)) {
            return false;
        }
        if (this.entryId == null) {
            if (other.entryId != null) {
                return false;
            }
        } else if (!this.entryId.equals(other.entryId)) {
            return false;
        }
        if (this.invPk == null) {
            if (other.invPk != null) {
                return false;
            }
        } else if (!this.invPk.equals(other.invPk)) {
            return false;
        }
        if (this.targetEntryId == null) {
            if (other.targetEntryId != null) {
                return false;
            }
        } else if (!this.targetEntryId.equals(other.targetEntryId)) {
            return false;
        }
        if (this.targetKey == null) {
            if (other.targetKey != null) {
                return false;
            }
        } else if (!this.targetKey.equals(other.targetKey)) {
            return false;
        }
        return true;
    }

}
