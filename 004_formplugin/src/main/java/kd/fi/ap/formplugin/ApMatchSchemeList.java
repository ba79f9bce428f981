/*
 * Runs on the AP matching scheme list. After the querymatchrecord operation succeeds, it opens the
 * ap_matchinvoice list in a new main tab, filtered to the schemes selected in the billlistap list.
 * While list cells are packaged, it shows the name of the organization whose id the page cache
 * holds under createOrg in the useorg.name column.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 发票匹配方案列表页签
 */
public class ApMatchSchemeList extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(ApMatchSchemeList.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation opens nothing.
        if ("querymatchrecord".equals(key) && operationResult.isSuccess()) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
            // With no selected rows, only a tip is shown and no list is opened.
            if (primaryKeys.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "SettleSchemeList_0",
                        "fi-ap-formplugin", new Object[0]));
            } else {
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("ap_matchinvoice");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ListFilterParameter lfp = new ListFilterParameter();
                //过滤还是用的主键，用in，全部保存到条件
                lfp.setFilter(new QFilter("matchscheme", "in", primaryKeys));
                listShowParameter.setListFilterParameter(lfp);
                this.getView().showForm(listShowParameter);
            }

        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // The event source is the column being formatted, and its field key picks the column to
        // override.
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        String columnName = column.getFieldKey();
        String createOrg = this.getPageCache().get("createOrg");
        // Only runs when the page cache holds a createOrg value, which is parsed as a long id.
        // Every row of this column then shows that same organization's name, read from cached
        // bos_org data.
        if ("useorg.name".equals(columnName) && EmptyUtils.isNotEmpty(createOrg)) {
            long createOrgId = Long.parseLong(createOrg);
            QFilter qFilter = new QFilter("id", "=", createOrgId);
            DynamicObject useorg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", new QFilter[]{qFilter});
            e.setFormatValue(useorg.getString("name"));
        }

    }

}
