// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A lookup list of the entity, single or multi select, opened as a modal. */
    public static kd.bos.list.ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** The business app of the form: its app id, else the app its rights are checked against. */
    public static String getBizAppId(FormShowParameter p) {
        return p.getAppId() != null ? p.getAppId() : p.getCheckRightAppId();
    }
}
