// Stand-in for the host platform: arguments of an operation event.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs {
	private final String operationKey;
	private final DynamicObject[] dataEntities;

	public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
		this.operationKey = operationKey;
		this.dataEntities = dataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public List<ExtendedDataEntity> getSelectedRows() {
		List<ExtendedDataEntity> rows = new ArrayList<>();
		for (int i = 0; i < dataEntities.length; i++) {
			rows.add(new ExtendedDataEntity(dataEntities[i], i));
		}
		return rows;
	}
}
