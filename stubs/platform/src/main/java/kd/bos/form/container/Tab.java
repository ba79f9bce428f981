// Stand-in for the platform's tab control: the tab page selected.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }
}
