/*
 * Fills rows of the sales settlement form from source records whenever certain fields change. When
 * an entry id is set on an outbound-info row, the row's linked sales outbound bill is loaded, and
 * the bill entry with that id supplies brand, lading, specification, cabinet, material type,
 * initial price and initial amount. When the contract reference changes, the contract is reloaded
 * and its yem_billid and yem_billkey lead to a further bill. Each yem_fw_appraise record pointing
 * at that bill then adds one row to the yem_sm_salesse_djxx grid. The closed-callback handler
 * takes no action for any action id.
 */
package yem.mjscm.bill.salesstatem.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.StringUtils;

public class SalesStatemSMBillPlugin extends AbstractBillPlugIn {

	public SalesStatemSMBillPlugin() {
		super();
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read, and its row index addresses every row
		// write below.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		IDataModel model = this.getModel();
		switch (name) {
		case "yem_entryid":
			long yem_entryid = (long) changeData.getNewValue();
			if (yem_entryid > 0) {
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("yem_sm_salesse_ckxx");
				// This size check keeps rowIndex inside the outbound-info grid before the row is
				// read.
				if (entryEntity != null && entryEntity.size() > rowIndex) {
					DynamicObject dynamicNow = entryEntity.get(rowIndex);
					long yemOutbillid = dynamicNow.getLong("yem_outbillid");
					// A row with no linked outbound bill (id 0) is left untouched.
					if (yemOutbillid > 0) {
						DynamicObject im_saloutbill = BusinessDataServiceHelper.loadSingle(yemOutbillid,
								"im_saloutbill");
						if (im_saloutbill != null) {
							DynamicObjectCollection billentryCol = im_saloutbill
									.getDynamicObjectCollection("billentry");
							for (DynamicObject dt : billentryCol) {
								// Every bill entry is scanned, and a field copy happens only for
								// the one whose id equals the new entry id.
								if (yem_entryid == dt.getLong("id")) {
									this.getModel().setValue("uav6_brand", dt.getString("uav6_brand"), rowIndex);
									this.getModel().setValue("uav6_billadingno", dt.getString("uav6_billadingno"),
											rowIndex);
									this.getModel().setValue("uav6_specification", dt.getString("uav6_specification"),
											rowIndex);
									this.getModel().setValue("uav6_cabinetno", dt.getString("uav6_cabinetno"),
											rowIndex);
									this.getModel().setValue("uav6_materialtype", dt.getString("uav6_materialtype"),
											rowIndex);
									// The initial price comes from the bill entry's billable
									// price, and the initial amount comes from its tax-inclusive
									// amount.
									this.getModel().setValue("uav6_initprice", dt.getBigDecimal("uav6_billableprice"),
											rowIndex);
									this.getModel().setValue("uav6_initamount", dt.getBigDecimal("amountandtax"),
											rowIndex);
								}
							}
						}
					}

				}
			}
			break;
		case "yem_contractno_xx":
			DynamicObject yem_contractno_xx = (DynamicObject) changeData.getNewValue();
			if (yem_contractno_xx != null) {
				// The record is reloaded by its primary key and by the entity name of its own
				// type, so it carries fields that the bare reference may lack.
				DynamicObject yem_bd_contractinfor = BusinessDataServiceHelper
						.loadSingle(yem_contractno_xx.getPkValue(), yem_contractno_xx.getDynamicObjectType().getName());
				if (yem_bd_contractinfor != null) {
					long yemBillid = yem_bd_contractinfor.getLong("yem_billid");
					String yemBillkey = yem_bd_contractinfor.getString("yem_billkey");
					// Both the target id and the entity key are needed to load the further bill,
					// so a missing one skips the fill.
					if (yemBillid > 0 && StringUtils.isNotEmpty(yemBillkey)) {
						DynamicObject expcontract = BusinessDataServiceHelper.loadSingle(yemBillid, yemBillkey);
						if (expcontract != null) {
							String salesstatemSelectfields = DynamicObjectUtil
									.getSelectfieldsFast("yem_fw_appraise", new String[0]);
							// The filter selects the appraisal records whose yem_corebillid equals
							// the further bill's primary key.
							DynamicObject[] yem_fw_appraiseCol = BusinessDataServiceHelper.load("yem_fw_appraise",
									salesstatemSelectfields, new QFilter[] { new QFilter("yem_corebillid", "=",
											expcontract.getPkValue()) });
							for (DynamicObject dt : yem_fw_appraiseCol) {
								// New rows are appended and existing rows of this grid stay in
								// place. For example, three matching records add three rows.
								int row = model.createNewEntryRow("yem_sm_salesse_djxx");
								model.setValue("yem_purchaconnum_dj", expcontract.getString("billno"), row);
								model.setValue("yem_fw_appraise", dt.getPkValue(), row);
								model.setValue("yem_pricecontract_dj", dt.getDynamicObject("uav6_pointpriccon"), row);
								model.setValue("yem_inboundquantity_dj", dt.getBigDecimal("uav6_orderpriqty"), row);
								model.setValue("yem_units_dj", dt.getDynamicObject("uav6_orderpriunit"), row);
								model.setValue("yem_prices_dj", dt.getBigDecimal("uav6_orderprice"), row);
								model.setValue("yem_amounts_dj", dt.getBigDecimal("uav6_orderpriamt"), row);
								model.setValue("yem_pricedpeople", dt.getString("uav6_checkprice"), row);
								model.setValue("yem_pricedate_dj", dt.getDate("uav6_pricedate"), row);
								// Each new row stores both the bill number and the primary key of
								// the further bill.
								model.setValue("yem_contractid_dj", expcontract.getPkValue(), row);
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		// This switch has only a default branch, so every action id ends here with no effect.
		switch (actionId) {
		default:
			break;
		}
	}

}
