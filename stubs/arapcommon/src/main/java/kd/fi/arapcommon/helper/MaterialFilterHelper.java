// Stand-in for the AR/AP module's material filter: the material types ("materialtype" of "bd_material") of goods, that is every type but fee "7", asset "8" and service "9".
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.List;

public class MaterialFilterHelper {

    /** The material types of goods: "1" to "6". */
    public static List<String> getMaterialTypes() {
        return Arrays.asList("1", "2", "3", "4", "5", "6");
    }
}
