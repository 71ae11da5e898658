// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container; activating a page selects it, which its listeners hear. */
public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;
    private final java.util.Map<String, String> tabNames = new java.util.HashMap<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Renames the tab of the page in this tab container. */
    public void updateTabName(String pageId, String name) {
        tabNames.put(pageId, name);
    }

    public String getTabName(String pageId) {
        return tabNames.get(pageId);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The listeners hear the selection only when the page changes, as the client reports it. */
    public void activeTab(String tabKey) {
        if (tabKey.equals(currentTab)) {
            return;
        }
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
