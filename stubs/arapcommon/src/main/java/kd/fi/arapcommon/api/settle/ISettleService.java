// Stand-in for the AR/AP module's open settlement service, as ArApServiceAPIFactory hands it out by service name.
package kd.fi.arapcommon.api.settle;

import kd.fi.arapcommon.api.param.AssignSettleParam;

public interface ISettleService {

    /** Settles exactly the amounts the request assigns to its main and assistant bills. */
    void assignSettle(AssignSettleParam param);
}
