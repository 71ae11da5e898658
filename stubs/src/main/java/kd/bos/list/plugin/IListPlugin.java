// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;

/** The list events, in the host's order; each does nothing unless overridden. */
public interface IListPlugin extends IFormPlugin {
    default void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
    }

    default void filterContainerInit(FilterContainerInitArgs e) {
    }

    default void setFilter(SetFilterEvent e) {
    }

    default void filterColumnSetFilter(SetFilterEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs e) {
    }
}
