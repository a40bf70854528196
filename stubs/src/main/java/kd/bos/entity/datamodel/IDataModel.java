// Stand-in for the host platform: the data model behind a view.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	int createNewEntryRow(String entryKey);

	int insertEntryRow(String entryKey, int row);

	int[] copyEntryRow(String entryKey, int[] rows, boolean copyValues, boolean insertAfter);

	void deleteEntryRow(String entryKey, int row);

	void deleteEntryData(String entryKey);

	void beginInit();

	void endInit();
}
