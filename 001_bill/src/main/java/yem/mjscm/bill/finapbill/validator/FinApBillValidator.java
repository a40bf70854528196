/*
 * Rejects AP bills whose invoice detail entry has no rows. It adds one message for each such bill.
 */
package yem.mjscm.bill.finapbill.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FinApBillValidator extends AbstractValidator {
	
    @Override
    public void validate() {
    	
        /** 获取所有的数据实体 */
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
        	DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        	DynamicObjectCollection inventryCol = dataEntity.getDynamicObjectCollection("inventry");
            /**校验【发票明细】明细必填**/
        	if(inventryCol != null && inventryCol.size()<1) {
        		this.addMessage(extendedDataEntity, "【发票明细】至少要有一条数据");
        	}
        }

    }

}
