// Stand-in for the AR/AP module's column layout of the manual verification grids: the main ("main_") and assistant ("asst_") bill rows, in the order the query form fills them.
package kd.fi.arapcommon.helper;

import kd.bos.entity.datamodel.TableValueSetter;

public class ManualVerifyPluginHelper {

    /**
     * The columns of one bill row in fill order: bill id, row id, bill number, core bill number,
     * date, currency, quotation, exchange rate, base currency, material, material version, model,
     * auxiliary attribute, configuration code, track number, measure unit, conversion rate, base
     * unit, unit price, unverified quantity, this time's quantity and base quantity, unverified
     * amount and this time's amount.
     */
    private static final String[] COLUMNS = {"id", "entryid", "billno", "corebillno", "bizdate", "currency",
        "quotation", "exchangerate", "basecurrency", "material", "materialversion", "modelnum", "assistantattr",
        "configuredcode", "tracknumber", "measureunit", "convertrate", "baseunit", "unitprice", "unverifyqty",
        "curverifyqty", "curverifybaseqty", "unverifyamt", "curverifyamt"};

    /** The setter of the main bill grid ("mainbill"), columns prefixed "main_". */
    public static TableValueSetter getMainBillSetter() {
        return setter("main_");
    }

    /** The setter of the assistant bill grid ("asstbill"), columns prefixed "asst_". */
    public static TableValueSetter getAsstBillSetter() {
        return setter("asst_");
    }

    private static TableValueSetter setter(String prefix) {
        TableValueSetter vs = new TableValueSetter();
        for (String column : COLUMNS) {
            vs.addField(prefix + column);
        }
        return vs;
    }
}
