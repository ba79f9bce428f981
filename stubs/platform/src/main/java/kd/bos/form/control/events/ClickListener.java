// Stand-in for the platform's listener of clicks on a form's buttons and labels.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
