/*
 * Holds the string keys that the manual verification view uses for its panels, toolbar items,
 * query fields, grid columns and result columns, so code can name them by constant instead of by
 * literal. Nothing is computed; each constant is a fixed string. The keys fall into groups by
 * prefix: layout and toolbar controls, query conditions with Q_, column keys for the main and
 * assistant bill grids with MAIN_ and ASST_, one card entry key, and result columns with RESULT_.
 * The MAIN_ and ASST_ groups list the same seventeen suffixes in the same order, one group per
 * side.
 */
package kd.fi.ap.consts;

public class ManualVerifyViewModel {
    /**
     * Layout containers and the toolbar; each value is the control key exactly as written, so the
     * constant and the key must stay spelled alike.
     */
    public static final String QUERYPANEL = "querypanel";
    public static final String TOOLBARPANEL = "toolbarpanel";
    public static final String TOOLBAR = "toolbarap";
    public static final String ADV_MAINBILL = "adv_mainbill";
    public static final String ADV_ASSTBILL = "adv_asstbill";
    public static final String TABPAGE_MAIN = "tabpageap_main";
    public static final String TABPAGE_ASST = "tabpageap_asst";
    /**
     * The query button key has no prefix, while the toolbar item keys all start with "bar_", e.g.
     * VERIFY is "bar_verify".
     */
    public static final String BTN_QUERY = "btnquery";
    public static final String VERIFY = "bar_verify";
    public static final String VIEWCURRENT = "bar_viewcurrent";
    public static final String VIEWHISTORY = "bar_viewhistory";
    public static final String REFRESH = "bar_refresh";
    public static final String TREEVIEW = "treeviewap";
    /**
     * The constant name is spelled COONTENTPANEL but its value is "contentpanel"; refer to it by
     * the name as it stands.
     */
    public static final String COONTENTPANEL = "contentpanel";
    public static final String GRIDPANEL = "gridpanel";
    public static final String SUMMARY_FINAP = "summary_finap";
    public static final String SUMMARY_BIZAP = "summary_bizap";
    /**
     * Bare keys for the two bill sides; the column keys below add "main_" or "asst_" in front of
     * each field instead.
     */
    public static final String MAIN_BILL = "mainbill";
    public static final String ASST_BILL = "asstbill";
    /**
     * Query condition keys; the Q_ prefix exists only in the Java name, and the values are plain,
     * e.g. Q_ORG is "org".
     */
    public static final String Q_ORG = "org";
    public static final String Q_SUPPLIER = "supplier";
    public static final String Q_CURRENCY = "currency";
    public static final String Q_STARTDATE = "startdate";
    public static final String Q_ENDDATE = "enddate";
    public static final String Q_VERIFYRELATION = "verifyrelation";
    public static final String Q_MATERIAL = "material";
    public static final String Q_COREBILLID = "corebillid";
    public static final String Q_VERIFYPRESENT = "verifypresent";
    public static final String Q_ALLVERIFY = "allverify";


    /**
     * Main grid column keys; each value is "main_" followed by a field suffix, and the ASST_ group
     * repeats the same suffixes with "asst_".
     */
    public static final String MAIN_ID = "main_id";
    public static final String MAIN_ENTRYID = "main_entryid";
    public static final String MAIN_BILLNO = "main_billno";
    public static final String MAIN_BIZDATE = "main_bizdate";
    public static final String MAIN_CURRENCY = "main_currency";
    public static final String MAIN_EXCHANGERATE = "main_exchangerate";
    public static final String MAIN_MATERIAL = "main_material";
    public static final String MAIN_MODELNUM = "main_modelnum";
    public static final String MAIN_MEASUREUNIT = "main_measureunit";
    public static final String MAIN_CONVERTRATE = "main_convertrate";
    public static final String MAIN_BASEUNIT = "main_baseunit";
    public static final String MAIN_UNITPRICE = "main_unitprice";
    public static final String MAIN_UNVERIFYQTY = "main_unverifyqty";
    /**
     * Two keys for the current verify quantity, one plain and one with "base", next to the measure
     * unit, convert rate and base unit keys.
     */
    public static final String MAIN_CURVERIFYQTY = "main_curverifyqty";
    public static final String MAIN_CURVERIFYBASEQTY="main_curverifybaseqty";
    public static final String MAIN_UNVERIFYAMT = "main_unverifyamt";
    public static final String MAIN_CURVERIFYAMT = "main_curverifyamt";

    /**
     * Assistant grid column keys, matching the MAIN_ group one for one with the "asst_" prefix.
     */
    public static final String ASST_ID = "asst_id";
    public static final String ASST_ENTRYID = "asst_entryid";
    public static final String ASST_BILLNO = "asst_billno";
    public static final String ASST_BIZDATE = "asst_bizdate";
    public static final String ASST_CURRENCY = "asst_currency";
    public static final String ASST_EXCHANGERATE = "asst_exchangerate";
    public static final String ASST_MATERIAL = "asst_material";
    public static final String ASST_MODELNUM = "asst_modelnum";
    public static final String ASST_MEASUREUNIT = "asst_measureunit";
    public static final String ASST_CONVERTRATE = "asst_convertrate";
    public static final String ASST_BASEUNIT = "asst_baseunit";
    public static final String ASST_UNITPRICE = "asst_unitprice";
    public static final String ASST_UNVERIFYQTY = "asst_unverifyqty";
    public static final String ASST_CURVERIFYQTY = "asst_curverifyqty";
    public static final String ASST_CURVERIFYBASEQTY="asst_curverifybaseqty";
    public static final String ASST_UNVERIFYAMT = "asst_unverifyamt";
    public static final String ASST_CURVERIFYAMT = "asst_curverifyamt";

    /**
     * Its value "entryentity" is the same string as SettleSchemeModel.ENTRYENTITY.
     */
    public static final String CARDENTRY= "entryentity";

    /**
     * Result column keys, each with the "result_" prefix; there is one summed quantity key for
     * each of the two sides.
     */
    public static final String RESULT_MATERIALNAME="result_materialname";
    public static final String RESULT_MATERIALPK="result_materialpk";
    public static final String RESULT_MAINSUMQTY="result_mainsumqty";

    public static final String RESULT_ASSTSUMQTY="result_asstsumqty";

    public static final String RESULT_BASEUNIT="result_baseunit";
}
