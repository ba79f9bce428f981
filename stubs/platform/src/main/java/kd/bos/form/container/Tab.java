// Stand-in for the platform's tab control: its pages, the tab page selected (the first until one is), and the plug-ins that hear the user select one.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String currentTab;
    private java.util.List<String> pages = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.control.events.TabSelectListener> selectListeners = new java.util.ArrayList<>();

    public void addTabSelectListener(kd.bos.form.control.events.TabSelectListener listener) {
        selectListeners.add(listener);
    }

    /** The user selects the page: it becomes current and the listeners hear it. */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (kd.bos.form.control.events.TabSelectListener listener : new java.util.ArrayList<>(selectListeners)) {
            listener.tabSelected(new kd.bos.form.control.events.TabSelectEvent(this, tabKey));
        }
    }

    /** The pages that the form's metadata gives the tab, in their order. */
    public void setPages(java.util.List<String> pages) {
        this.pages = pages;
    }

    /** The page selected, else the first page. */
    public String getCurrentTab() {
        return currentTab == null && !pages.isEmpty() ? pages.get(0) : currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }
}
