// Stand-in for the payable application's extension point after a bill's import data were set on its model.
package kd.sdk.fi.ap.extpoint.importext;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;

public interface IAfterImportDataExt {

    void afterImportData(ImportDataEventArgs e, IDataModel m);
}
