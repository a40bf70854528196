/*
 * Prepares the save operation for rate records by loading the rate bounds and the effective start
 * and end dates into the entities, then registers the validator that rejects overlapping periods.
 */
package yem.mjscm.bill.departmentfundrate.op;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sdk.plugin.Plugin;

import yem.mjscm.bill.departmentfundrate.validator.DepartmentFundrateSaveValidator;

/**
 * 部门费用分配比例-保存操作插件
 *
 */
public class DepartmentFundrateSaveOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Only listed fields are loaded into the operation's entities, and the validator reads
		// both dates from them.
		List<String> keys = e.getFieldKeys();
        keys.add("uav6_rateup");
        keys.add("uav6_ratedown");
        keys.add("uav6_effectivitystart");
        keys.add("uav6_effectiveend");
	}
	
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	super.onAddValidators(e);
        e.addValidator(new DepartmentFundrateSaveValidator());
    }

}
