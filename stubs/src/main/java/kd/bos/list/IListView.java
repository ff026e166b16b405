// Stand-in for the host platform: a list form as its plug-ins see it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ControlFilters getControlFilters();

    TreeModel getTreeModel();
}
