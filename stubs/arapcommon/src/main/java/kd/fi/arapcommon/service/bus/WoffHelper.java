// Stand-in for the AR/AP module's choice of the write-off service of estimated payables: the standard configuration "newWoffService".
package kd.fi.arapcommon.service.bus;

import kd.fi.arapcommon.util.StdConfig;

public class WoffHelper {

    /**
     * Which write-off service runs: "true" the current one (ApWoffService), "null" none, any other
     * value the former one (FinWoffService). Not configured counts as "true".
     */
    public static String newWoffService() {
        String value = StdConfig.get("newWoffService");
        return value == null || value.trim().isEmpty() ? "true" : value.trim();
    }
}
