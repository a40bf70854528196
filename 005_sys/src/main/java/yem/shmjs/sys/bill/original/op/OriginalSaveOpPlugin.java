/*
 * Operation plugin used for save and submit on invoice application bills. It loads the bill's
 * fields, attaches OriginalSubmitValidator only for the submit operation, and before the
 * transaction copies invoicetype into uav6_invoicetype on every bill; InvoiceOriginalFormPlugin
 * copies the stored value back into invoicetype.
 */
package yem.shmjs.sys.bill.original.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

import yem.shmjs.sys.bill.original.validator.OriginalSubmitValidator;

public class OriginalSaveOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().addAll(this.billEntityType.getFields().keySet());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Any other operation key, such as save, gets no validator from this plugin.
		if ("submit".equals(this.operateMeta.get("key"))) {
			e.addValidator(new OriginalSubmitValidator());
		}
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// 将发票类型同步到uav6_invoicetype
		DynamicObject[] eDataEntities = e.getDataEntities();
		for (DynamicObject bill : eDataEntities) {
			String invoicetype = bill.getString("invoicetype");

			// The copy is unconditional, so an empty invoicetype also overwrites uav6_invoicetype.
			bill.set("uav6_invoicetype", invoicetype);

		}
	}
}
