// Stand-in for the platform's data entity state: whether the business data changed.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean bizChanged;

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }
}
