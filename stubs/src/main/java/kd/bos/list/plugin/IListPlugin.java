// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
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

    default void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent e) {
    }

    /** The rows a list export queried, before they are written. */
    default void afterQueryOfExport(kd.bos.form.events.AfterQueryOfExportEvent e) {
    }

    default void listRowDoubleClick(kd.bos.list.events.ListRowClickEvent e) {
    }

    default void filterContainerAfterSearchClick(FilterContainerSearchClickArgs e) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    }

    /** One cell of the shown page: the source is the column's ColumnDesc. */
    default void packageData(PackageDataEvent e) {
    }

    /** The shown page, before its cells are packaged; values set on its rows are shown. */
    default void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) {
    }

    /** The list is about to open the form of a record; the parameter may be changed. */
    default void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }

    /** The export file of the list was written. */
    default void afterExportFile(ExportFileEvent e) {
    }
}
