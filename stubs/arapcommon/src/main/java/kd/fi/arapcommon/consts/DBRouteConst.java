// Stand-in for the AR/AP module's database routes: the route of the base-data tables.
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute BASEDATA = DBRoute.of("basedata");
}
