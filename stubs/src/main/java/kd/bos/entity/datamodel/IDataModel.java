// Stand-in for the host platform: the data of a form: its fields and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryCurrentRowIndex(String entry);

    int getEntryRowCount(String entry);

    int createNewEntryRow(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    void deleteEntryData(String entry);

    void deleteEntryRows(String entry, int[] rows);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
