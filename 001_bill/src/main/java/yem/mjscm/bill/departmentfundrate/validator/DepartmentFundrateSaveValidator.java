/*
 * Checks each rate record being saved against the stored records for an overlapping effective
 * period. For each record, it builds one query that matches any other record whose period touches
 * the new one. If any match is found, it adds a validation message that names the first match's
 * number. The query does not filter on enable, so disabled records also count.
 */
package yem.mjscm.bill.departmentfundrate.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 部门费用分配比例-保存校验器
 * 
 */
public class DepartmentFundrateSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        /** 获取所有的数据实体 */
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
		/** 遍历每一个对象实体，并进行校验 */
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            this.check_duplicates(dataEntity,obj);//检查日期是否重叠
        }
    }
    
    /** 检查有效日期是否与已有单据的有效日期重叠 */
    public void check_duplicates(ExtendedDataEntity dataEntity,DynamicObject obj) {
		Date uav6_effectivitystart = obj.getDate("uav6_effectivitystart");
		Date uav6_effectiveend = obj.getDate("uav6_effectiveend");
		// The four filters cover each overlap shape, with all bounds inclusive. For a new range
		// from day 10 to day 20: qFilter1 catches an existing 5–12 that holds the start, qFilter2
		// catches 15–25 that holds the end, qFilter3 catches 5–25 that spans both, and qFilter4
		// catches 12–18 that lies inside. An existing record that ends on day 10 also matches.
		QFilter qFilter1 = new QFilter("uav6_effectivitystart", "<=", uav6_effectivitystart);
		qFilter1.and(new QFilter("uav6_effectiveend",">=",uav6_effectivitystart));
		QFilter qFilter2 = new QFilter("uav6_effectivitystart", "<=", uav6_effectiveend);
		qFilter2.and(new QFilter("uav6_effectiveend",">=",uav6_effectiveend));
		QFilter qFilter3 = new QFilter("uav6_effectivitystart", "<=", uav6_effectivitystart);
		qFilter3.and(new QFilter("uav6_effectiveend",">=",uav6_effectiveend));
		QFilter qFilter4 = new QFilter("uav6_effectivitystart", ">=", uav6_effectivitystart);
		qFilter4.and(new QFilter("uav6_effectiveend","<=",uav6_effectiveend));
		
		// Excluding the record's own id stops a re-save of an existing record from matching its
		// stored copy.
		QFilter qFilter = new QFilter("id", "!=", obj.getPkValue());
		qFilter.and(qFilter1.or(qFilter2).or(qFilter3).or(qFilter4));
		DynamicObject[] uav6_departmentfundrate_s = BusinessDataServiceHelper.load("uav6_departmentfundrate", "number,name,uav6_effectivitystart,uav6_effectiveend", new QFilter[] {qFilter});
		if(null != uav6_departmentfundrate_s && uav6_departmentfundrate_s.length>0) {
			// Only the first overlapping record is named, even when several overlap.
			DynamicObject uav6_departmentfundrate = uav6_departmentfundrate_s[0];
			String number = uav6_departmentfundrate.getString("number");
			this.addMessage(dataEntity, "有效日期与编码为"+number+"的单据有效日期重叠，请检查！");
		}
    }

}
