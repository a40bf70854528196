/*
 * Reverses the settlement flag after a fee request is unaudited. For each request whose
 * yem_ispurdetsett is "B", the outbound bill entries linked from its outbound-info rows get
 * uav6_settenden reset to false, and every matched bill is saved in one batch for each request.
 * The quantities, prices and amounts written at audit are not changed here. Bills are loaded by
 * billstatus "C" and matched to rows in memory by bill id and entry id.
 */
package yem.mjscm.bill.salesstatem.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;

/**
 * 采销费用申请单-反审核
 */
public class PursaleFeeRequestUnAuditOp extends AbstractOperationServicePlugIn {

	public PursaleFeeRequestUnAuditOp() {
		super();
	}

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// 出库信息
		e.getFieldKeys().add("yem_sm_salesse_ckxx");
		// 是否采购报销结算
		e.getFieldKeys().add("yem_ispurdetsett");
		// 待结算费用
		e.getFieldKeys().add("yem_sm_salesse_ckxx.yem_amounts");
		// 出库单ID
		e.getFieldKeys().add("yem_sm_salesse_ckxx.yem_outbillid");
		// 出库单分录ID
		e.getFieldKeys().add("yem_sm_salesse_ckxx.yem_entryid");
	}

	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dt : dataEntities) {
			// The flag is read once per request and decides for all of its rows whether the entry
			// flag is cleared.
			String yem_ispurdetsett = dt.getString("yem_ispurdetsett");
			DynamicObjectCollection yem_sm_salesse_ckxxCol = dt.getDynamicObjectCollection("yem_sm_salesse_ckxx");
			List<DynamicObject> save = new ArrayList<>();
			List<Long> outbillIds = new ArrayList<>();
			for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
				long yemOutbillid = yem_sm_salesse_ckxx.getLong("yem_outbillid");
				if (yemOutbillid > 0) {
					outbillIds.add(yemOutbillid);
				}
			}
			// Loading is skipped when no row links an outbound bill id above zero.
			if (outbillIds.size() > 0) {
				String selectfields = DynamicObjectUtil.getSelectfieldsFast("im_saloutbill",
						new String[] { "billentry" });
				// Candidates are filtered only by status, and the id match happens in the nested
				// loops.
				DynamicObject[] im_saloutbillCol = BusinessDataServiceHelper.load("im_saloutbill", selectfields,
						new QFilter[] { new QFilter("billstatus", "=", "C") });
				for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
					long yemOutbillid = yem_sm_salesse_ckxx.getLong("yem_outbillid");
					long yemEntryid = yem_sm_salesse_ckxx.getLong("yem_entryid");
					for (DynamicObject im_saloutbill : im_saloutbillCol) {
						if (yemOutbillid == im_saloutbill.getLong("id")) {
							DynamicObjectCollection billentryCol = im_saloutbill
									.getDynamicObjectCollection("billentry");
							for (DynamicObject billentry : billentryCol) {
								if (yemEntryid == billentry.getLong("id")) {
									// Only when the flag is "B" is the entry changed, but the
									// matched bill is still queued below.
									if ("B".equals(yem_ispurdetsett)) {
										billentry.set("uav6_settenden", false);
									}
								}
							}
							// A bill is queued each time its id matches a row.
							save.add(im_saloutbill);
						}
					}
				}
			}
			if (save.size() > 0) {
				// One batch save is done per request for the bills collected from its rows.
				SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
			}
		}
	}

}
