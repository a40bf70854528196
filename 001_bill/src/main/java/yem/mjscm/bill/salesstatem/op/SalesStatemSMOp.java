/*
 * Adjusts a customer's credit use when a sales settlement is audited, unaudited or run through the
 * occupyorrelease operation. The work happens only when yem_ispurdetsett is "B" and
 * CreditapplyforUtils.WhetherMaincrapps reports true for the customer with type "A". Two totals
 * are computed per document: amt, the sum of unsettled quantity times settlement price over the
 * outbound rows, and sfamt, the sum of their initial amounts. Each operation calls releases for
 * one total and then checks the remaining line from quireRemainLiness before calling consumes for
 * the other. A KDBizException is thrown when the remaining line is too small.
 */
package yem.mjscm.bill.salesstatem.op;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;

import yem.wm.cr.service.common.utils.CreditapplyforUtils;

/**
 * @desc 销售结算附加--操作插件
 *
 */
public class SalesStatemSMOp extends AbstractOperationServicePlugIn {
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These header fields and entry fields are the ones read after the transaction. Without
        // them, the values would be missing from the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("yem_ispurdetsett");    //是否采购报销结算
		fieldKeys.add("org");     //结算组织
        fieldKeys.add("yem_customer");
        fieldKeys.add("yem_bizdate");
        fieldKeys.add("yem_fromcurr");
        fieldKeys.add("yem_sm_salesse_ckxx");
        fieldKeys.add("uav6_initamount"); 
        fieldKeys.add("yem_inqtyunsettled");      //入库未结算数量
        fieldKeys.add("yem_prices");	          //结算价格
        
    }

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// The operation key picks which branch of the switch below runs for every document.
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		for (DynamicObject dataEntity : e.getDataEntities()) {
			// The primary key is cast to Long for the IsitGenerateds checks in the occupyorrelease
			// branch.
			Long pkValue = (Long) dataEntity.getPkValue();
			String yem_ispurdetsett = dataEntity.getString("yem_ispurdetsett");
			if("B".equals(yem_ispurdetsett)) {
				DynamicObject asstact = dataEntity.getDynamicObject("yem_customer");
				DynamicObject currency = dataEntity.getDynamicObject("yem_fromcurr");
				// The customer and the literal "A" go to WhetherMaincrapps, and without a true
				// result the document is skipped.
				boolean hasCreditLine=CreditapplyforUtils.WhetherMaincrapps(asstact, "A");
				if(hasCreditLine) {
					String billstatus = dataEntity.getString("billstatus");
					BigDecimal amt = BigDecimal.ZERO;
					BigDecimal sfamt = BigDecimal.ZERO;
					DynamicObjectCollection yem_sm_salesse_ckxx = dataEntity.getDynamicObjectCollection("yem_sm_salesse_ckxx");
					// amt sums unsettled qty × settlement price over all rows, and sfamt the rows'
					// initial amounts. For example, rows (10 × 5, initial 60) and (2 × 3, initial 8)
					// give amt 56 and sfamt 68.
					for (DynamicObject yemSmSalesseCkxx : yem_sm_salesse_ckxx) {
						sfamt = sfamt.add(yemSmSalesseCkxx.getBigDecimal("uav6_initamount"));           //分录初始价税合计
						BigDecimal yem_inqtyunsettled = yemSmSalesseCkxx.getBigDecimal("yem_inqtyunsettled");    //入库未结算数量
						BigDecimal yem_prices = yemSmSalesseCkxx.getBigDecimal("yem_prices");    //结算价格
						amt = amt.add(yem_inqtyunsettled.multiply(yem_prices));    //结算价格*入库未结算数量
					}
					// Any other operation key matches no case and changes nothing.
					switch (operationKey) {
					case "audit":    //审核
						//释放初始金额的占用
						CreditapplyforUtils.releases(dataEntity,asstact, null, sfamt, currency);
                        // The remaining line is queried after the releases call, so the value
                        // reflects that call.
                        BigDecimal syamt=CreditapplyforUtils.quireRemainLiness("A",asstact,currency);
						// A remaining line exactly equal to amt covers it.
						if(syamt.compareTo(amt)>=0) {
							CreditapplyforUtils.consumes(dataEntity,"A",asstact,currency,amt);
						}else {
							// The exception names the customer and stops the operation for this
							// batch.
							throw new KDBizException("客商为"+asstact.getString("name")+"的授信额度不足，请检查!");
						}
						break;
					case "unaudit":    //反审核
						// Unaudit undoes audit: it releases amt and then occupies sfamt again.
						CreditapplyforUtils.releases(dataEntity,asstact, null, amt, currency);
						BigDecimal syamtf=CreditapplyforUtils.quireRemainLiness("A",asstact,currency);
						if(syamtf.compareTo(sfamt)>=0) {
							CreditapplyforUtils.consumes(dataEntity,"A",asstact,currency,sfamt);
						}else {
							throw new KDBizException("客商为"+asstact.getString("name")+"的授信额度不足，请检查!");
						}
						break;
					case "occupyorrelease":    //占用、释放动作
						//判断占用和释放情况
						boolean canOccupy=CreditapplyforUtils.IsitGenerateds(pkValue,asstact,null,"A");
						boolean canRelease=CreditapplyforUtils.IsitGenerateds(pkValue,asstact,null,"B");
						// Only documents with billstatus "C" take any action; for other statuses
						// this operation does nothing.
						if("C".equals(billstatus)) {
							if(canRelease) {
								// The releases call for sfamt is made only when canRelease is
								// true.
								CreditapplyforUtils.releases(dataEntity,asstact, null, sfamt, currency);
							}
							BigDecimal syamts=CreditapplyforUtils.quireRemainLiness("A",asstact,currency);
							// Consumption needs both enough remaining line and a true canOccupy.
							// If either one fails, the exception below is thrown.
							if(syamts.compareTo(amt)>=0 &&canOccupy) {
								CreditapplyforUtils.consumes(dataEntity,"A",asstact,currency,amt);
							}else {
								throw new KDBizException("客商为"+asstact.getString("name")+"的授信额度不足，请检查!");
							}
						}
						break;
					}
				}
			}
		}
		
		
	}

}
