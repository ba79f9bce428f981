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

    /** The listeners the screen host calls before the field's list opens. */
    public List<BeforeF7SelectListener> beforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
