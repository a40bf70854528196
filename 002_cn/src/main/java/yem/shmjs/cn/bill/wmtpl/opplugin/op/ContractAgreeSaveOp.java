/*
 * On save or submit, before the transaction, totals yem_qty over the material entry rows. It then
 * stores that total and a unit price derived from the tax-inclusive amount on the header.
 */
package yem.shmjs.cn.bill.wmtpl.opplugin.op;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class ContractAgreeSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		for (DynamicObject dataEntity : e.getDataEntities()) {
			switch (e.getOperationKey()) {
				case "save", "submit" -> this.setQtyTotal(dataEntity);
				default -> {
				}
			}
		}
	}

	private void setQtyTotal(DynamicObject dataEntity) {
		DynamicObjectCollection yem_materialentry = dataEntity.getDynamicObjectCollection("yem_materialentry");
		// The sum starts at zero, so a bill with no entry rows gives a quantity of 0.
		BigDecimal qty = yem_materialentry.stream().map(x -> x.getBigDecimal("yem_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal amounttax = dataEntity.getBigDecimal("yem_amounttax");
		// A zero or negative total skips the update, which avoids division by zero and leaves
		// earlier values as they were. Example: yem_amounttax 1000 with quantities 1 and 2 gives a
		// total of 3 and a price of 1000 / 3 = 333.33, rounded half up to two places.
		if (qty.compareTo(BigDecimal.ZERO) > 0) {
			dataEntity.set("uav6_pricetotal", amounttax.divide(qty, 2, RoundingMode.HALF_UP));
			dataEntity.set("uav6_qtytital", qty);
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("yem_qty");
		fieldKeys.add("yem_amounttax");
		fieldKeys.add("uav6_pricetotal");
		fieldKeys.add("uav6_qtytital");
		fieldKeys.add("yem_materialentry");
	}
}
