/*
 * Fills in the start date of a new department cost allocation rate record and decides whether that
 * field may be edited. Both handlers call init_uav6_effectivitystart, which queries the stored
 * records again on every call. When an enabled record exists, the new start is the day after that
 * record's end date and the field is locked. When none exists, the start defaults to today and
 * stays editable. As a result, each new period follows on directly from the latest one.
 */
package yem.mjscm.bill.departmentfundrate.form;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 部门费用分配比例-基础插件
 */
public class DepartmentFundrateBasePlugin extends AbstractBasePlugIn implements Plugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        Date uav6_effectivitystart = this.init_uav6_effectivitystart();
        if(null != uav6_effectivitystart) {
        	// The same query runs again in afterBindData, so the value set here and the lock
        	// decision there agree unless the stored data changes between the two calls.
        	model.setValue("uav6_effectivitystart", uav6_effectivitystart);        	
        }else {
        	model.setValue("uav6_effectivitystart", new Date());
        }
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
        IFormView view = this.getView();
        Date uav6_effectivitystart = this.init_uav6_effectivitystart();
        if(null != uav6_effectivitystart) {
        	// The derived start is locked so the user cannot open a gap or an overlap after the
        	// latest period.
        	view.setEnable(false, new String[] {"uav6_effectivitystart"});
        }else {
        	view.setEnable(true, new String[] {"uav6_effectivitystart"});        	
        }       
	}
	/***
	 * 初始化生效起始日，取最新的结束日期+1作为新单据的有效日期起始
	 * 如果没有数据则默认为空，由界面为此字段默认为当期日期
	 * @return 新单据的生效起始日，没有数据时为null
	 */
	public Date init_uav6_effectivitystart() {
		Date date=null;
		QFilter qFilter = new QFilter("enable","=","1");
		// With start dates sorted descending, element 0 is the record that starts last; its end
		// date is used even if another enabled record ends later.
		DynamicObject[] uav6_departmentfundrate_s = BusinessDataServiceHelper.load("uav6_departmentfundrate", "number,name,uav6_effectivitystart,uav6_effectiveend", new QFilter[] {qFilter}, "uav6_effectivitystart desc");
		if(null != uav6_departmentfundrate_s && uav6_departmentfundrate_s.length>0) {
			Date uav6_effectiveend = uav6_departmentfundrate_s[0].getDate("uav6_effectiveend");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(uav6_effectiveend);
            // Calendar.add rolls over month and year, so an end on the last day of a month gives
            // the first day of the next month.
            calendar.add(Calendar.DATE, 1);
            date= calendar.getTime();
		}
		return date;
	}

}
