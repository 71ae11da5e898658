// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.list.option;

/** The user's options of a list. */
public class ListUserOption {
    private boolean defaultExportListAll;

    /** Whether an export with nothing selected exports the whole list. */
    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }

    public void setDefaultExportListAll(boolean defaultExportListAll) {
        this.defaultExportListAll = defaultExportListAll;
    }
}
