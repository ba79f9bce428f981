// Stand-in for the AR/AP module's base of the "bills settled with a bill" list: unless a subclass takes hyperlinks itself, a click on a row's hyperlink opens that row's bill (ViewSettleBaseListProvider's row: id, billentity) for viewing.
package kd.fi.arapcommon.form;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class ViewSettleList extends AbstractListPlugin {

    /** Whether this base opens the clicked row's bill. */
    protected boolean hyperLinkClick() {
        return true;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (!hyperLinkClick()) {
            return;
        }
        args.setCancel(true);
        Object pk = ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        for (DynamicObject row : new ViewSettleBaseListProvider(getView()).getData(0, -1)) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(row.getString("billentity"));
                parameter.setPkId(row.getPkValue());
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
                return;
            }
        }
    }
}
