/*
 * Enable handler whose execute does nothing, so field editability stays unchanged.
 */
package kd.fi.ap.formplugin.formservice;

/**
 * @class EmptyEnableHandler
 * 空处理器，不修改字段可编辑状态
 */
public class EmptyEnableHandler implements IEnableHandler {
    @Override
    public void execute() {
    }
}
