/*
 * Contract for forms that build their assignment tree on demand.
 */
package kd.fi.ap.formplugin.tolerance;

public interface IToleranceSchemeAssign {

    /**
     * 加载树节点
     */
    void loadTreeData();
}
