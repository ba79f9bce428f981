/*
 * Handler that applies field editability rules when execute is called.
 */
package kd.fi.ap.formplugin.formservice;

/**
 * @class 单据字段可编辑状态处理器
 */
public interface IEnableHandler {
    void execute();
}
