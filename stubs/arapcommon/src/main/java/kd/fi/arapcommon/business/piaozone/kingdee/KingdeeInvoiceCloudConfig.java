// Stand-in for the AR/AP module's invoice-cloud configuration lookup: reads the org's row of er_bd_kdinvoicecloudcfg from the store.
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.util.ErStdConfig;

/**
 * One row of entity er_bd_kdinvoicecloudcfg per org that is joined to the invoice cloud, with the
 * fields org, taxregnum, firmname, clientid and clientsecret. An org without a row is not joined:
 * every lookup then throws PZAuthException. Group mode (setting invoicecloud.grouppattern = "true")
 * lets one org work for every company configured: getConfig(Long) then joins the org's own tax
 * number and name first and the other rows' after it, with "=".
 */
public class KingdeeInvoiceCloudConfig {

    private static final String ENTITY = "er_bd_kdinvoicecloudcfg";
    private static final String FIELDS = "id,taxregnum,firmname,clientid,clientsecret";
    /** Cache type under which configurations are kept by tax number. */
    private static final String CACHE_BY_TAX = "er_bd_kdinvoicecloudcfg::taxregnum";

    public static boolean isGroupPattern() {
        return "true".equals(ErStdConfig.get("invoicecloud.grouppattern"));
    }

    /** The org's configuration; in group mode with every configured company joined after its own. */
    public static InvoiceCloudCfg getConfig(Long orgId) {
        DynamicObject own = loadOwnRow(orgId);
        InvoiceCloudCfg config = toConfig(own);
        if (isGroupPattern()) {
            List<String> taxNos = new ArrayList<>(splitGroup(config.getTaxRegnum()));
            List<String> names = new ArrayList<>(splitGroup(config.getFirmname()));
            DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[0]);
            for (DynamicObject row : rows) {
                List<String> rowTaxNos = splitGroup(row.getString("taxregnum"));
                List<String> rowNames = splitGroup(row.getString("firmname"));
                for (int i = 0; i < rowTaxNos.size(); i++) {
                    if (!taxNos.contains(rowTaxNos.get(i))) {
                        taxNos.add(rowTaxNos.get(i));
                        names.add(i < rowNames.size() ? rowNames.get(i) : "");
                    }
                }
            }
            config.setTaxRegnum(String.join("=", taxNos));
            config.setFirmname(String.join("=", names));
        }
        return config;
    }

    /** The org's own configuration, whatever the mode. */
    public static InvoiceCloudCfg getConfig(DynamicObject org) {
        if (org == null) {
            throw notJoined("");
        }
        Object pk = org.getPkValue();
        return toConfig(loadOwnRow(pk == null ? null : Long.valueOf(pk.toString())));
    }

    /**
     * The configuration holding this tax number (alone or in a "=" list), limited to the org when
     * orgId is given. Kept in ConfigCache by tax number until that key is removed.
     */
    public static InvoiceCloudCfg getConfig(String taxRegnum, Long orgId) {
        if (taxRegnum == null || taxRegnum.trim().isEmpty()) {
            throw notJoined("");
        }
        String taxNo = taxRegnum.split("=")[0].trim();
        if (orgId == null) {
            InvoiceCloudCfg cached = ConfigCache.get(CACHE_BY_TAX, taxNo, InvoiceCloudCfg.class);
            if (cached != null) {
                return cached;
            }
        }
        QFilter[] filters = orgId == null ? new QFilter[0] : new QFilter[] {new QFilter("org", "=", orgId)};
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filters)) {
            if (splitGroup(row.getString("taxregnum")).contains(taxNo)) {
                InvoiceCloudCfg config = toConfig(row);
                ConfigCache.put(CACHE_BY_TAX, taxNo, JSON.toJSONString(config));
                return config;
            }
        }
        throw new PZAuthException(new ErrorCode("pz_config_missing",
            String.format("纳税人识别号%s未配置发票云。", taxNo)));
    }

    private static DynamicObject loadOwnRow(Long orgId) {
        if (orgId == null) {
            throw notJoined("");
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, FIELDS,
            new QFilter[] {new QFilter("org", "=", orgId)});
        if (row == null) {
            throw notJoined(String.valueOf(orgId));
        }
        return row;
    }

    private static InvoiceCloudCfg toConfig(DynamicObject row) {
        InvoiceCloudCfg config = new InvoiceCloudCfg();
        config.setTaxRegnum(row.getString("taxregnum"));
        config.setFirmname(row.getString("firmname"));
        config.setClientId(row.getString("clientid"));
        config.setClientSecret(row.getString("clientsecret"));
        return config;
    }

    private static List<String> splitGroup(String value) {
        List<String> parts = new ArrayList<>();
        if (value != null && !value.isEmpty()) {
            Arrays.stream(value.split("=")).map(String::trim).forEach(parts::add);
        }
        return parts;
    }

    private static PZAuthException notJoined(String org) {
        return new PZAuthException(new ErrorCode("pz_config_missing",
            String.format("组织%s未配置金蝶发票云。", org)));
    }
}
