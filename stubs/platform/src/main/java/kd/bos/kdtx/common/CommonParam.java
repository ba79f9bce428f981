// Stand-in for the platform's parameter of a compensating service: named values.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
}
