// Stand-in for the platform's main entity type of a bill or base data.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
