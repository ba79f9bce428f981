/*
 * When a bill is opened from this list, passes the event to the inherited toShowBill with the
 * ap_payproperty form.
 */
package kd.fi.ap.formplugin;

import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.fi.ap.formplugin.base.ApBaseListPlugin;

public class PayPropertyListPlugin extends ApBaseListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        toShowBill(e,"ap_payproperty");
    }

}
