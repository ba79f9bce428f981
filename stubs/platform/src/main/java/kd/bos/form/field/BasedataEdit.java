// Stand-in for the platform's base-data field control, whose selection list (F7) plug-ins may filter before it opens.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The filter the form's design puts on the field's list; the host's forms design none. */
    public kd.bos.orm.query.QFilter getQFilter() {
        return null;
    }

    /**
     * Opens the field's selection list as a user's click on it does: the list of the entity the head field refers
     * to, filtered by the beforeF7Select listeners, shown unless one cancels.
     */
    public void click() {
        kd.bos.dataentity.entity.DynamicObject owner = getView().getModel().getDataEntity();
        kd.bos.entity.property.BasedataProp prop =
            (kd.bos.entity.property.BasedataProp) owner.getDynamicObjectType().getProperty(getKey());
        kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(prop.getBaseEntityId(owner));
        list.setLookUp(true);
        kd.bos.form.field.events.BeforeF7SelectEvent event =
            new kd.bos.form.field.events.BeforeF7SelectEvent(this, list, -1);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(event);
        }
        if (!event.isCancel()) {
            getView().showForm(list);
        }
    }

    /** The listeners the screen host calls before the field's list opens. */
    public List<BeforeF7SelectListener> beforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
