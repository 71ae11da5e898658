// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);

    boolean isFixed();

    void setVisible(int visible);

    void setColumnFilter(boolean columnFilter);

    void setColumnOrderAndFilter(boolean columnOrderAndFilter);
}
