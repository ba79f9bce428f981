// Stand-in for the platform's base of base-data screen plug-ins: a bill plug-in that also hears the new data being created.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.BizDataEventArgs;

public class AbstractBasePlugIn extends AbstractBillPlugIn {

    public void createNewData(BizDataEventArgs e) {
    }
}
