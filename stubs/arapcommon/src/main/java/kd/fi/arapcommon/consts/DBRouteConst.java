// Stand-in for the AR/AP module's database routes: the routes of the base-data, payable and cost-accounting tables.
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute BASEDATA = DBRoute.of("basedata");

    /** The payable (and receivable) bill tables. */
    public static final DBRoute AP = DBRoute.of("ap");

    /** The receivable tables' route, which the payable checks use for the shared settle tables. */
    public static final DBRoute AR = DBRoute.of("ar");

    /** The cost-accounting tables. */
    public static final DBRoute CAL = DBRoute.of("cal");
}
