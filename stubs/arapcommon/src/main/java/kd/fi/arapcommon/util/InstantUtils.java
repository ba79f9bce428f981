// Stand-in for the AR/AP module's instant formatting.
package kd.fi.arapcommon.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class InstantUtils {

    /** The instant in the system's time zone in the pattern, e.g. "yyyy-MM-dd". */
    public static String getInstantString(Instant instant, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(instant);
    }
}
