/*
 * Aging-group list plugin. It relabels every common filter column whose field name starts with
 * useorg to a localized use-organization caption. Before any operation it throws a KDBizException
 * when more than one row is selected for enable, disable, delete or assign, which stops that
 * operation.
 */
package kd.fi.ap.formplugin.aginggroup;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 应付计提账龄组列表页面
 *
 */
public class ApAccrualAgingList extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 字段name前缀是“useorg”，标题则是“使用组织”
        Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
        while (commonIterator.hasNext()) {
            CommonFilterColumn filterColumn = (CommonFilterColumn)commonIterator.next();
            String fieldName = filterColumn.getFieldName();
            // The same caption is applied to every matching column, for example both a useorg.name
            // and a useorg.number column.
            String useOrg = ResManager.loadResFormat("使用组织", "ApAccrualAgingList_2",
                "fi-ap-formplugin", new Object[] {});
            if ((fieldName).startsWith("useorg")) {
                filterColumn.getCaption().setLocaleValue(useOrg);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 根据操作标识获取对应的操作
        // 此处需要强制转化为AbstractOperate，表单操作的基类，可以获取操作标识
        AbstractOperate op = (AbstractOperate)args.getSource();
        // 获取操作的标识，再进行判断
        String key = op.getOperateKey();
        // Runs for every operation; a thrown KDBizException stops the operation before it
        // executes.
        selectRowsValidator(key);
    }

    // region help

    private void selectRowsValidator(String key) {
        int selectedCount = this.getSelectedRows().size();
        // A selection of zero or one row always passes, and operation keys outside these four pass
        // at any count.
        if (selectedCount > 1) {
            if ("enable".equals(key) || "disable".equals(key) || "delete".equals(key) || "assign".equals(key)) {
                throw new KDBizException(
                    ResManager.loadKDString("账龄分组不支持批量操作！", "ApAccrualAgingList_0", "fi-ap-formplugin", new Object[0]));
            }
        }
    }

    // endregion
}
