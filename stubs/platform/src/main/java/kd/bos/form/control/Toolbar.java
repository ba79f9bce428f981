// Stand-in for the platform's toolbar control: plug-ins that listen hear its items' clicks (beforeItemClick, itemClick).
package kd.bos.form.control;

public class Toolbar extends Control {

    public void addItemClickListener(Object listener) {
        getView().addItemClickListeners(listener, getKey());
    }
}
