// Stand-in for the platform's base of bill screen plug-ins: a form plug-in on a bill's data model.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    /** After a bill was copied into a new one: the host fires it instead of afterCreateNewData on a copy shown. */
    public void afterCopyData(EventObject e) {
    }
}
