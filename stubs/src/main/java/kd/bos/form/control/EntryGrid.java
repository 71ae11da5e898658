// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

/** The grid of an entry; the selected rows are those the user marked. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
        if (rows.length > 0) {
            ((FormView) getView()).getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }
}
