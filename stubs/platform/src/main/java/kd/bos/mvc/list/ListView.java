// Stand-in for the platform's list view: the list of one bill form, with its bill list control; opened by the list host (kd.bos.host.ListHost), it runs operations and refreshes through it.
package kd.bos.mvc.list;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.ListHost;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private ListHost host;

    public ListView(ListShowParameter parameter) {
        super(parameter, null);
        BillList list = new BillList();
        list.setEntityId(parameter.getBillFormId());
        addControl("billlistap", list);
    }

    /** The list host that opened this list. */
    public void setHost(ListHost host) {
        this.host = host;
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    /** The main orgs chosen in the list's org filter. */
    @Override
    public List<Long> getSelectedMainOrgIds() {
        return host == null ? new ArrayList<>() : host.mainOrgIds();
    }

    /** The list reads its rows again. */
    @Override
    public void refresh() {
        getRequests().add("refresh");
        if (host != null) {
            host.load();
        }
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** A list runs an operation on its selected bills (with its plug-ins' operation events where the list host opened it). */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        if (host != null) {
            return host.operate(operationKey, option);
        }
        getRequests().add("operation: " + operationKey);
        BillList list = getControl("billlistap");
        return Operations.run(operationKey, getBillFormId(),
            Operations.load(getBillFormId(), list.getSelectedRows().getPrimaryKeyValues()), option);
    }
}
