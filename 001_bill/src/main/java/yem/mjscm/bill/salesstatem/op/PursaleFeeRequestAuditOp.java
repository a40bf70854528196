/*
 * After a fee request is audited, this plugin copies the settled quantities and amounts from each
 * outbound-info row onto the matching sales outbound bill entry. It then recomputes that entry's
 * prices, tax split, local-currency amounts and uninvoiced balances. Candidate outbound bills are
 * loaded once per request with billstatus "C" and are matched to rows in memory by bill id and
 * entry id. Every bill that matches is saved in one batch for each request.
 */
package yem.mjscm.bill.salesstatem.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DynamicObjectUtil;

/**
 * 采销费用申请单--审核操作插件
 */
public class PursaleFeeRequestAuditOp extends AbstractOperationServicePlugIn {

	public PursaleFeeRequestAuditOp() {
		super();
	}

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// Every field of the entity is requested, so the header flag and all outbound-info entry
		// fields used below are present on the data entities.
		e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
	}

	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dt : dataEntities) {
			String yem_ispurdetsett = dt.getString("yem_ispurdetsett");
			DynamicObjectCollection yem_sm_salesse_ckxxCol = dt.getDynamicObjectCollection("yem_sm_salesse_ckxx");
			// The save list is built again for each request, so each request saves only its own
			// bills.
			List<DynamicObject> save = new ArrayList<>();
			List<Long> outbillIds = new ArrayList<>();
			for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
				long yemOutbillid = yem_sm_salesse_ckxx.getLong("yem_outbillid");
				if (yemOutbillid > 0) {
					outbillIds.add(yemOutbillid);
				}
			}
			// Outbound bills are loaded only when at least one row links an outbound bill id above
			// zero.
			if (outbillIds.size() > 0) {
				String selectfields = DynamicObjectUtil.getSelectfieldsFast("im_saloutbill",
						new String[] { "billentry" });
				// Bills are selected by status alone and then matched to rows by id inside the
				// loop below.
				DynamicObject[] im_saloutbillCol = BusinessDataServiceHelper.load("im_saloutbill", selectfields,
						new QFilter[] { new QFilter("billstatus", "=", "C") });
				for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
					BigDecimal yemAmounts = yem_sm_salesse_ckxx.getBigDecimal("yem_amounts");
					long yemOutbillid = yem_sm_salesse_ckxx.getLong("yem_outbillid");
					long yemEntryid = yem_sm_salesse_ckxx.getLong("yem_entryid");
					BigDecimal yemInqtyunsettled = yem_sm_salesse_ckxx.getBigDecimal("yem_inqtyunsettled");
					for (DynamicObject im_saloutbill : im_saloutbillCol) {
						if (yemOutbillid == im_saloutbill.getLong("id")) {
							DynamicObjectCollection billentryCol = im_saloutbill.getDynamicObjectCollection("billentry");
							for (DynamicObject billentry : billentryCol) {
								if (yemEntryid == billentry.getLong("id")) {
									// The settlement flag is set only when yem_ispurdetsett is
									// "B". All the quantity and amount updates below run whatever
									// its value.
									if ("B".equals(yem_ispurdetsett)) {
										billentry.set("uav6_settenden", true);
									}
									// The uninvoiced quantity is the unsettled quantity minus the
									// quantity already invoiced. Each arithmetic step here passes
									// scale 4.
									billentry.set("uav6_uninvoicesnum", BigDecimalUtils.sub(yemInqtyunsettled,
											billentry.getBigDecimal("uav6_invoicesnum"), 4));
									billentry.set("uav6_actualqty", yemInqtyunsettled);
									billentry.set("uav6_invoicesdueqty", yemInqtyunsettled);
									billentry.set("amountandtax", yemAmounts);
									// The tax-inclusive unit price is the settled amount divided
									// by the entry's own qty. The same value also fills
									// actualtaxprice.
									BigDecimal priceandtax = BigDecimalUtils.div(yemAmounts,
											billentry.getBigDecimal("qty"), 4);
									billentry.set("priceandtax", priceandtax);
									billentry.set("actualtaxprice", priceandtax);

									// The net amount is settled / (1 + taxrate/100). For example,
									// 113 at taxrate 13 gives 113 / 1.13 = 100, and taxamount
									// below is then 13.
									BigDecimal amount = BigDecimalUtils.div(yemAmounts,
											BigDecimalUtils.add(BigDecimal.ONE,
													BigDecimalUtils.div(billentry.getBigDecimal("taxrate"),
															BigDecimalUtils.one_handred, 4),
													4),
											4);
									billentry.set("amount", amount);
									// Local-currency amounts multiply by the bill header's
									// exchangerate. For example, 113 at rate 7 gives 791.
									billentry.set("curamountandtax", BigDecimalUtils.multiply(yemAmounts,
											im_saloutbill.getBigDecimal("exchangerate"), 4));
									billentry.set("curamount", BigDecimalUtils.multiply(amount,
											im_saloutbill.getBigDecimal("exchangerate"), 4));
									BigDecimal taxamount = BigDecimalUtils.sub(yemAmounts, amount, 4);
									billentry.set("taxamount", taxamount);
									billentry.set("curtaxamount", BigDecimalUtils.multiply(taxamount,
											im_saloutbill.getBigDecimal("exchangerate"), 4));
									// The billable prices are divided by the unsettled quantity,
									// while priceandtax above uses the entry qty.
									BigDecimal uav6Invoicesdueqty = yemInqtyunsettled;
									billentry.set("uav6_billableprice", BigDecimalUtils.div(yemAmounts, uav6Invoicesdueqty, 4));
									billentry.set("uav6_billableuntaxprice", BigDecimalUtils.div(amount, uav6Invoicesdueqty, 4));
									// Each uninvoiced amount is the new total minus the matching
									// amount already invoiced.
									billentry.set("uav6_uninvoicedintaxamt", BigDecimalUtils.sub(yemAmounts, billentry.getBigDecimal("uav6_invoicedintaxamt"), 4));
									billentry.set("uav6_uninvoiceduntaxamt", BigDecimalUtils.sub(amount, billentry.getBigDecimal("uav6_invoiceduntaxamt"), 4));
									billentry.set("uav6_uninvoicedtaxamt", BigDecimalUtils.sub(taxamount, billentry.getBigDecimal("uav6_invoicedtaxamt"), 4));
								}
							}
							// A bill is queued for saving whenever its id matches a row, whether
							// or not an entry id matched.
							save.add(im_saloutbill);
						}
					}
				}
			}
			if (save.size() > 0) {
				SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
			}
		}
	}

	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
	}

}
