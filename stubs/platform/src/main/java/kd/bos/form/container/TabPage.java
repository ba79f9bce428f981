// Stand-in for the platform's tab page: its title.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TabPage extends Control {

    private LocaleString text;

    public void setText(LocaleString text) {
        this.text = text;
    }

    public LocaleString getText() {
        return text;
    }
}
