// Stand-in for the platform's field control: a field of the bill on the screen, its caption and whether it must be filled.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private Boolean mustInput;
    private LocaleString caption;

    /** The field's property on the view's bill (head or entry rows). */
    public IDataEntityProperty getProperty() {
        return getView().getModel().getDataEntityType().findProperty(getKey());
    }

    /** The caption a plug-in gave the field; null where none did. */
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Whether a plug-in made the field required (true) or optional (false); null where none said. */
    public Boolean getMustInput() {
        return mustInput;
    }
}
