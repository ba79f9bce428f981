// Stand-in for the platform's button control: a control whose clicks (the user's, or one made by code) reach the click listeners.
package kd.bos.form.control;

public class Button extends Control {

    private final java.util.List<kd.bos.form.control.events.ClickListener> clickListeners = new java.util.ArrayList<>();

    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A click made by code: the button's own listeners hear it. */
    public void click() {
        for (kd.bos.form.control.events.ClickListener listener : new java.util.ArrayList<>(clickListeners)) {
            listener.click(new java.util.EventObject(this));
        }
    }
}
