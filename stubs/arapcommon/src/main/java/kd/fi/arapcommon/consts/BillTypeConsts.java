// Stand-in for the AR/AP module's fixed bill type ids of financial payables: the "bos_billtype" objects a scenario seeds must carry these ids (51 purchase "ApFin_pur_BT_S", 52 prepayment/borrowing "ApFin_borr_BT_S", 53 other "ApFin_other_BT_S").
package kd.fi.arapcommon.consts;

public class BillTypeConsts {

    /** Purchase payable ("ApFin_pur_BT_S"). */
    public static final Long APFIN_PUR = 51L;

    /** Prepayment (borrowing) payable ("ApFin_borr_BT_S"). */
    public static final Long APFIN_BORROW = 52L;

    /** Other payable ("ApFin_other_BT_S"). */
    public static final Long APFIN_OTR = 53L;
}
