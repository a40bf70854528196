// Stand-in for the host platform: a data entity handed to validators.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private final DynamicObject dataEntity;
	private final int index;

	public ExtendedDataEntity(DynamicObject dataEntity, int index) {
		this.dataEntity = dataEntity;
		this.index = index;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}

	public int getDataEntityIndex() {
		return index;
	}

	public String getBillNo() {
		return dataEntity.getString("billno");
	}
}
