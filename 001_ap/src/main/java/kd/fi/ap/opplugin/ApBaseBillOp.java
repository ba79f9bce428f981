package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 应付单据操作插件基类。
 * Loads the header fields that every payable bill operation and its validators read, so a
 * subclass only adds the fields of its own work. Subclasses call super on each event they
 * override.
 */
public abstract class ApBaseBillOp extends AbstractOperationServicePlugIn {

    /**
     * 单据编号、单据状态、组织：校验提示与按组织的处理都要用到
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every payable bill operation's validators read these three, so a subclass that skips the
        // super call loses them.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("org");
    }
}
