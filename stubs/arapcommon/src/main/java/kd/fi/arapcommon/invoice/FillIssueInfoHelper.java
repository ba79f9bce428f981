// Stand-in for the AR/AP module's filling of an invoice's issuer (seller) data from its counterparty: tax number
// ("tx_register_no", else "societycreditcode"), address and phone of the supplier or customer.
package kd.fi.arapcommon.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FillIssueInfoHelper {

    /**
     * Fills "sellertin", "selleraddr" and "sellertel" that the invoice lacks from its counterparty
     * ("asstact", of the entity that "asstacttype" names); a user or a missing counterparty fills nothing.
     */
    public static void fillInfo(DynamicObject invoice) {
        DynamicObject asstact = invoice.getDynamicObject("asstact");
        String type = invoice.getString("asstacttype");
        if (asstact == null || "bos_user".equals(type)) {
            return;
        }
        DynamicObject partner = BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(),
            type.isEmpty() ? asstact.getDataEntityType().getName() : type);
        if (partner == null) {
            return;
        }
        String taxNo = partner.getString("tx_register_no");
        fill(invoice, "sellertin", taxNo.isEmpty() ? partner.getString("societycreditcode") : taxNo);
        fill(invoice, "selleraddr", partner.getString("bizpartner_address"));
        fill(invoice, "sellertel", partner.getString("bizpartner_phone"));
    }

    private static void fill(DynamicObject invoice, String field, String value) {
        if (invoice.getString(field).isEmpty() && !value.isEmpty()) {
            invoice.set(field, value);
        }
    }
}
