// Stand-in for the host platform: tab container.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    /**
     * In this stub, activeTab only stores the key that getCurrentTab returns; nothing reaches a
     * client, unlike the platform, where it switches the shown tab page.
     */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
