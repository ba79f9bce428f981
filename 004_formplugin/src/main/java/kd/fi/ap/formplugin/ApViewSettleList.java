/*
 * Payable list of settle bills that swaps in ViewSettleBaseListProvider as its data source after
 * the base setup, and turns off the base class's hyperlink-click handling by returning false.
 */
package kd.fi.ap.formplugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.fi.arapcommon.form.ViewSettleBaseListProvider;
import kd.fi.arapcommon.form.ViewSettleList;

/**
 *  # 核销单据动态表单-列表
 *
 */
public class ApViewSettleList extends ViewSettleList {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ViewSettleBaseListProvider(getView()));
    }

    @Override
    protected boolean hyperLinkClick() {
        return false;
    }
}
