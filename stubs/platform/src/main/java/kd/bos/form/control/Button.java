// Stand-in for the platform's button control: a control whose clicks (the user's, or one made by code) reach the click listeners.
package kd.bos.form.control;

public class Button extends Control {

    private final java.util.List<kd.bos.form.control.events.ClickListener> clickListeners = new java.util.ArrayList<>();

    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A click made by code, as the user's: the plug-ins listening to the button (each once) hear it. */
    public void click() {
        java.util.Set<Object> listeners = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        listeners.addAll(clickListeners);
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            listeners.addAll(((kd.bos.mvc.form.FormView) getView()).getClickListeners(getKey()));
        }
        for (Object listener : listeners) {
            if (listener instanceof kd.bos.form.control.events.ClickListener) {
                ((kd.bos.form.control.events.ClickListener) listener).click(new java.util.EventObject(this));
            } else {
                ((kd.bos.form.plugin.AbstractFormPlugin) listener).click(new java.util.EventObject(this));
            }
        }
    }
}
