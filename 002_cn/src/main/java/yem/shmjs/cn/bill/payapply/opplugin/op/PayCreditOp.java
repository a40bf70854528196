/*
 * Takes or gives back credit amounts for each supplier or customer settled on a payment bill,
 * depending on which operation runs. For each bill it groups entry rows by the id of their
 * uav6_settlement object and keeps the ids typed bd_supplier or bd_customer. It loads each such
 * party from cache and takes the party's amount from PayUtil.getAsstactAmt. CreditapplyforUtils
 * then checks the party and consumes or releases, with "B" passed for suppliers and "A" for
 * customers. onPreparePropertys has to list every field these steps read, and submit also runs
 * PayCreditValidatorOp.
 */
package yem.shmjs.cn.bill.payapply.opplugin.op;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;
import yem.shmjs.cn.bill.payapply.opplugin.validator.PayCreditValidatorOp;
import yem.shmjs.cn.bill.payapply.util.PayUtil;
import yem.wm.cr.service.common.utils.CreditapplyforUtils;

public class PayCreditOp extends AbstractOperationServicePlugIn{
	/**
	 * Runs once per selected bill before the operation's transaction. The operation key picks
	 * submit (consume), unaudit, unsubmit or closepay (release), or occupyorrelease (check, then
	 * consume and release); any other key does nothing.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		String operationKey = args.getOperationKey();

		for (DynamicObject dataEntity : args.getDataEntities()) {

			DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");

			// Rows with no settlement object are dropped, and rows sharing a settlement id land in
			// one list. For example, three rows pointing at id 7 give the single key 7 holding
			// three rows.
			Map<Long, List<DynamicObject>> asstactRows = entry.stream()
					.filter(x -> x.getDynamicObject("uav6_settlement") != null)
					.collect(Collectors.groupingBy(x -> x.getDynamicObject("uav6_settlement").getLong("id")));
		
			Map<Long, String> map = new HashMap<Long,String>();
			for (Long asstactId : asstactRows.keySet()) {

				List<DynamicObject> list = asstactRows.get(asstactId);

				// Only the first row's e_asstacttype is read, so that row types the whole group.
				// groupingBy never produces an empty list, so the empty-string branch does not
				// arise.
				String e_asstacttype = list.size()>0?list.get(0).getString("e_asstacttype"):"";

				// Ids of any other type are left out, so every later step sees only these two
				// types and one side of each supplier/customer branch always applies.
				if (YEM.isNotEmpty(e_asstacttype) && ("bd_supplier".equals(e_asstacttype) || "bd_customer".equals(e_asstacttype)))
					map.put(asstactId, e_asstacttype);
			}

			Long pkValue = (Long)dataEntity.getPkValue();
			
			String billstatus =dataEntity.getString("billstatus");

			DynamicObject yem_naturetype = dataEntity.getDynamicObject("yem_naturetype");

			// A bill without a nature type is skipped whole, even though its settlement map was
			// already built.
			if(yem_naturetype==null)continue;
			
			String naturetype = yem_naturetype.getString("number");
			
			DynamicObject paycurrency = dataEntity.getDynamicObject("paycurrency");

			for (Long asstactId : map.keySet()) {
				
				String e_asstacttype = map.get(asstactId);

				DynamicObject asstact = BusinessDataServiceHelper.loadSingleFromCache(asstactId, e_asstacttype);

				// Computed for the whole bill again for each id, passing true only under closepay;
				// only this id's entry is used.
				Map<Long, BigDecimal> mapamt = PayUtil.getAsstactAmt(dataEntity, "closepay".equals(operationKey));

				boolean hasCreditLine;
				
				if ("bd_supplier".equals(e_asstacttype)) {
					// hasCreditLine is WhetherMaincrapps asked with "B" for a supplier and "A" for
					// a customer, the same letter each consumes and quireRemainLiness call below
					// uses for that type.
					hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(asstact,"B");
				} else
					hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(asstact,"A");
					

				// Only nature type numbers 2001, BD-0013, BD-0008, BD-0004, BD-0003 and BD-0002
				// take part; a party that fails the check, or any other nature type, passes
				// through untouched.
				if (hasCreditLine && ("2001".equals(naturetype) || "BD-0013".equals(naturetype) || "BD-0008".equals(naturetype)
							|| "BD-0004".equals(naturetype) || "BD-0003".equals(naturetype)
							|| "BD-0002".equals(naturetype))) {

						switch (operationKey) {
						case "submit":

							if ("bd_supplier".equals(e_asstacttype)) {
								CreditapplyforUtils.consumes(dataEntity, "B",
										asstact, paycurrency, mapamt.get(asstactId));
							} else
								CreditapplyforUtils.consumes(dataEntity, "A",
										asstact, paycurrency, mapamt.get(asstactId));
							break;
						case "unaudit":
						case "unsubmit":
						case "closepay":
							
							if ("bd_supplier".equals(e_asstacttype)) {
								// releases takes the customer in its second argument and the
								// supplier in its third, with the other slot null.
								CreditapplyforUtils.releases(dataEntity,
										null, asstact, mapamt.get(asstactId),paycurrency);
							} else
								CreditapplyforUtils.releases(dataEntity,
										asstact, null, mapamt.get(asstactId),paycurrency);
							break;
						case "occupyorrelease":
							
							boolean canOccupy ,canRelease;
							
							BigDecimal amt;
							
							// canOccupy is the result of the "A" check and canRelease of the "B" check, both for
							// the same target.
							if ("bd_supplier".equals(e_asstacttype)) {
								
								canOccupy=CreditapplyforUtils.IsitGenerateds(pkValue, null, asstact ,"A");
								
								canRelease=CreditapplyforUtils.IsitGenerateds(pkValue, null, asstact,"B");
								
								// The remaining amount is read once, before any consume in this
								// case, so both status blocks compare against the value as it
								// stood on entry.
								amt=CreditapplyforUtils.quireRemainLiness("B", asstact, paycurrency);
							} else {
								
								canOccupy=CreditapplyforUtils.IsitGenerateds(pkValue, asstact, null,"A");
								
								canRelease=CreditapplyforUtils.IsitGenerateds(pkValue, asstact, null,"B");
								
								amt= CreditapplyforUtils.quireRemainLiness("A", asstact, paycurrency);
							}

							// In status B or C the full amount must fit in the remaining line and
							// canOccupy must hold, otherwise the whole operation fails.
							if("B".equals(billstatus)||"C".equals(billstatus)) {
						
								// Equal amounts pass: a remaining 1000 against 1000 needed is
								// consumed, while 999 throws.
								if(amt.compareTo(mapamt.get(asstactId))<0||canOccupy==false) {
									
									throw new KDBizException("客商为" + asstact.getString("name")+ "的授信额度不足或已生成授信,请检查!");
								}else if(amt.compareTo(mapamt.get(asstactId))>=0&&canOccupy==true&&"bd_supplier".equals(e_asstacttype)) {
									
									CreditapplyforUtils.consumes(dataEntity, "B", asstact, paycurrency, mapamt.get(asstactId));
								
								}else if(amt.compareTo(mapamt.get(asstactId))>=0&&canOccupy==true&&"bd_customer".equals(e_asstacttype)) {
									
									CreditapplyforUtils.consumes(dataEntity, "A", asstact, paycurrency, mapamt.get(asstactId));
								}
							}

							// Bills in any status other than B, C, D or E fall through both
							// blocks, so occupyorrelease changes nothing for them.
							if("D".equals(billstatus)||"E".equals(billstatus)) {
								
							if(amt.compareTo(mapamt.get(asstactId))>=0&&canOccupy==true) {
							
								if(amt.compareTo(mapamt.get(asstactId))>=0&&canOccupy==true&&"bd_supplier".equals(e_asstacttype)) {
									
									CreditapplyforUtils.consumes(dataEntity, "B", asstact, paycurrency, mapamt.get(asstactId));
								
								}else if(amt.compareTo(mapamt.get(asstactId))>=0&&canOccupy==true&&"bd_customer".equals(e_asstacttype)) {
									
									CreditapplyforUtils.consumes(dataEntity, "A", asstact, paycurrency, mapamt.get(asstactId));
								}
								
								// After consuming, the amount is recomputed net of paid amounts,
								// and that remainder is released when canRelease holds. With payamount 500
								// and 200 paid, 500 is consumed and 300 is passed to releases.
								mapamt=getAsstactAmt(dataEntity, true);
								
								if(canRelease==true&&"bd_supplier".equals(e_asstacttype)) {
									
									CreditapplyforUtils.releases(dataEntity, null, asstact, mapamt.get(asstactId),paycurrency);
								}
									
								if(canRelease==true&&"bd_customer".equals(e_asstacttype)) {
									
									CreditapplyforUtils.releases(dataEntity, asstact, null, mapamt.get(asstactId),paycurrency);
								}
							
							}else {

								throw new KDBizException("客商为" + asstact.getString("name")+ "的授信额度不足或已生成授信,请检查!");
							}
							
						}
						
							break;
						}

					
				}
			}
		}
	}

	/**
	 * Sums e_payamount per settlement id. With ispay, it subtracts the summed e_paidamt and floors
	 * the result at zero, so payamount 300 with 450 paid gives 0, not -150. Only ids with at least
	 * one row get an entry.
	 */
	private Map<Long, BigDecimal> getAsstactAmt(DynamicObject dataEntity, boolean ispay) {
		
		DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
		
		Map<Long, List<DynamicObject>> asstactRows = entry.stream()
				.filter(x -> x.getDynamicObject("uav6_settlement") != null)
				.collect(Collectors.groupingBy(x -> x.getDynamicObject("uav6_settlement").getLong("id")));

		Map<Long, List<DynamicObject>> paidRows = entry.stream()
				.filter(x -> x.getDynamicObject("uav6_settlement") != null)
				.collect(Collectors.groupingBy(x -> x.getDynamicObject("uav6_settlement").getLong("id")));

		Map<Long, BigDecimal> mapamt = new HashMap<Long, BigDecimal>();

		for (Long asstactId : asstactRows.keySet()) {

			BigDecimal amt = asstactRows.get(asstactId).stream().map(x -> x.getBigDecimal("e_payamount"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);

			if (ispay) {

				// paidRows is grouped exactly like asstactRows, so every key found there is present
				// here.
				BigDecimal payamt = paidRows.get(asstactId).stream().map(x -> x.getBigDecimal("e_paidamt"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);

				amt = amt.subtract(payamt);

				amt = amt.compareTo(BigDecimal.ZERO) > 0 ? amt : BigDecimal.ZERO;

			}

			mapamt.put(asstactId, amt);
		}

		return mapamt;
	}
	/**
	 * Lists the header and entry fields that this class, the validator and the called utilities
	 * read, so they are loaded on the bills passed to the operation.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		List<String> fieldKeys = e.getFieldKeys();
		
		fieldKeys.add("uav6_settlement");
		fieldKeys.add("e_payamount");
		fieldKeys.add("e_approvedamt");
		fieldKeys.add("e_asstact");
		fieldKeys.add("settleorg");
		fieldKeys.add("paycurrency");
		fieldKeys.add("e_paidamt");
		fieldKeys.add("applydate");
		fieldKeys.add("settlecurrency");
		fieldKeys.add("billstatus");
		fieldKeys.add("e_asstacttype");
		fieldKeys.add("yem_naturetype");
		fieldKeys.add("yem_purbillno");
		fieldKeys.add("uav6_isoverpay");
		fieldKeys.add("uav6_overpayamt");
		
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		
		// The key comes from this plugin's operation metadata. Only submit gets
		// PayCreditValidatorOp, so the other operations reach beforeExecuteOperationTransaction
		// without that check.
		String key = (String) this.operateMeta.get("key");
		
		if ("submit".equals(key)) {
			e.addValidator(new PayCreditValidatorOp());
		}
		
	}
	
}
