// Stand-in for the platform's search box: the plug-ins that hear the user press enter in it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The host's enter of the text: every listener hears it. */
    public void enter(String text) {
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(new SearchEnterEvent(this, text));
        }
    }
}
