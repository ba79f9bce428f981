// Stand-in for the AR/AP module's journal rules: which bills keep a journal in the payable ("ap_journal") or receivable ("ar_journal") application and how a bill's journal is filled.
package kd.fi.arapcommon.journal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A valid bill (not back before audit: "billstatus" neither A nor B) keeps one journal naming it
 * ("sourcebilltype", "sourcebillid", "sourcebillno") with its org, date ("bizdate"), counterparty
 * ("asstacttype", "asstact"), currencies and amounts ("amount", "localamount"): payables and
 * receivables (financial and business) by "pricetaxtotal" / "pricetaxtotalbase", payment and
 * receipt bills negated, by "actpayamt" / "actrecamt" and "localamt", with the payee / payer as
 * counterparty.
 */
final class JournalSource {

    private JournalSource() {
    }

    /** The entities whose bills keep journals in the application ("ap" or "ar"). */
    static List<String> entities(String app) {
        return "ar".equals(app) ? List.of("ar_finarbill", "ar_busbill", "cas_recbill")
            : List.of("ap_finapbill", "ap_busbill", "cas_paybill");
    }

    /** The journal entity of the application. */
    static String journalEntity(String app) {
        return "ar".equals(app) ? "ar_journal" : "ap_journal";
    }

    /** The application of a bill entity's journals. */
    static String appOf(String entity) {
        return entity.startsWith("ar_") || "cas_recbill".equals(entity) ? "ar" : "ap";
    }

    /** Whether the bill keeps a journal. */
    static boolean isValid(DynamicObject bill) {
        String status = bill.getString("billstatus");
        return !"A".equals(status) && !"B".equals(status);
    }

    /** A new journal of the bill of the entity. */
    static DynamicObject newJournal(String entity, DynamicObject bill) {
        boolean payment = entity.startsWith("cas_");
        String partner = "cas_recbill".equals(entity) ? "payer" : "payee";
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(journalEntity(appOf(entity)));
        journal.set("billno", "JN-" + bill.getString("billno"));
        journal.set("org", bill.get("org"));
        journal.set("createtime", new Date());
        journal.set("sourcebilltype", entity);
        journal.set("sourcebillid", bill.getLong("id"));
        journal.set("sourcebillno", bill.getString("billno"));
        journal.set("bizdate", bill.getDate("bizdate"));
        journal.set("asstacttype", bill.getString(payment ? partner + "type" : "asstacttype"));
        journal.set("asstact", bill.get(payment ? partner : "asstact"));
        journal.set("currency", bill.get("currency"));
        journal.set("basecurrency", bill.get("basecurrency"));
        BigDecimal amount = bill.getBigDecimal(payment ? ("cas_recbill".equals(entity) ? "actrecamt" : "actpayamt") : "pricetaxtotal");
        BigDecimal localAmount = bill.getBigDecimal(payment ? "localamt" : "pricetaxtotalbase");
        journal.set("amount", payment ? amount.negate() : amount);
        journal.set("localamount", payment ? localAmount.negate() : localAmount);
        return journal;
    }
}
