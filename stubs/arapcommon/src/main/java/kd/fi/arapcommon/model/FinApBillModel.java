// Stand-in for the AR/AP module's field names of the financial payable ("ap_finapbill"): its head fields and the fields of its "detailentry" rows.
package kd.fi.arapcommon.model;

public class FinApBillModel {

    public static final String HEAD_ADJUSTAMOUNT = "adjustamount";
    public static final String HEAD_ADJUSTLOCALAMT = "adjustlocalamt";
    public static final String HEAD_UNVERIFYAMOUNT = "unverifyamount";
    public static final String HEAD_UNINVOICEDAMT = "uninvoicedamt";
    public static final String HEAD_UNSETTLEAMOUNT = "unsettleamount";
    public static final String HEAD_UNSETTLELOCALAMT = "unsettleamountbase";

    public static final String E_QUANTITY = "quantity";
    public static final String E_BASEUNIT = "e_baseunit";
    public static final String E_UNITCOEFFICIENT = "e_unitconvertrate";
    public static final String E_BASEUNITQTY = "e_baseunitqty";
    public static final String E_UNVERIFYQTY = "unverifyquantity";
    public static final String E_PRICETAXTOTAL = "e_pricetaxtotal";
    public static final String E_ADJUSTAMOUNT = "e_adjustamount";
    public static final String E_ADJUSTLOCALAMT = "e_adjustlocalamt";
    public static final String E_UNVERIFYAMT = "e_unverifyamount";
    public static final String E_INVOICEDAMT = "e_invoicedamt";
    public static final String E_UNINVOICEDAMT = "e_uninvoicedamt";
    public static final String E_UNLOCKAMT = "unlockamt";
    public static final String E_UNSETTLEAMT = "unsettleamt";
    public static final String E_UNSETTLELOCALAMT = "unsettleamtbase";
}
