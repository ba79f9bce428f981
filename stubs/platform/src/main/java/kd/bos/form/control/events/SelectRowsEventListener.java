// Stand-in for the platform's listener of a grid's row selection changes.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
