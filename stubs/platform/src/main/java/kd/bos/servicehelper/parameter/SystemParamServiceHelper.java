// Stand-in for the platform's application parameters: "bos_appparameter" objects (appid, org, name, value) in the host's store; a parameter an org has not saved gives its default from the parts' appparameters.properties.
package kd.bos.servicehelper.parameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    private static Properties defaults;

    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        QFilter filter = new QFilter("appid", "=", appParam.getAppId()).and("name", "=", name);
        if (appParam.getOrgId() != null) {
            filter.and("org", "=", appParam.getOrgId());
        }
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparameter", "value", new QFilter[] {filter});
        return row == null ? defaultValue(name) : row.get("value");
    }

    /** The parameter's default: "true"/"false" as a Boolean, a number as a decimal, else the text; null if none is given. */
    private static synchronized Object defaultValue(String name) {
        if (defaults == null) {
            defaults = new Properties();
            try {
                Enumeration<URL> files = SystemParamServiceHelper.class.getClassLoader().getResources("appparameters.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        String value = defaults.getProperty(name);
        if (value == null || value.isEmpty()) {
            return value;
        }
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf(value);
        }
        return Character.isDigit(value.charAt(0)) ? new BigDecimal(value) : value;
    }
}
