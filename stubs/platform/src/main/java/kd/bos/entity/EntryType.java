// Stand-in for the platform's entry (row) type of a bill.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
