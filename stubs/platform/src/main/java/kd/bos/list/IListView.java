// Stand-in for the platform's view of a list: its selected rows, their main orgs, and a refresh.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    List<Long> getSelectedMainOrgIds();

    void refresh();
}
