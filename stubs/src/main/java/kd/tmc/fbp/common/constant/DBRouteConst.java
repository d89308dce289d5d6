// Replacement for the framework layer: database routes.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public final class DBRouteConst {

    public static final DBRoute TMC = new DBRoute();

    private DBRouteConst() {
    }
}
