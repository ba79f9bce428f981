// Stand-in for the AR/AP module's invoice-cloud action: one call to the cloud, giving back the reply text.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

public interface IAction {

    /** Sends the call and returns the cloud's JSON reply (errcode, description, data). */
    String execute();

    /** What the action does, for messages such as "<desc>：执行失败". */
    String desc();
}
