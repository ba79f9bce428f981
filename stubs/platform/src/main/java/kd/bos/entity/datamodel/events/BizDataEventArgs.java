// Stand-in for the platform's event of a new data packet being created: the data a plug-in may offer instead.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {

    public BizDataEventArgs(Object source) {
        super(source);
    }
}
