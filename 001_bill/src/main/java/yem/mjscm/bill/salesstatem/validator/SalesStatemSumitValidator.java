/*
 * For each submitted document, checks that every contract number's settlement amount in the
 * contract-info entry equals the total settlement amount of the outbound-info rows with that
 * number. It builds one map per entry keyed by contract number and then compares the two maps. Any
 * mismatched contract numbers are joined into a single message for that document.
 */
package yem.mjscm.bill.salesstatem.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.StringUtils;

/**
 * 销售结算单提交校验
 */
public class SalesStatemSumitValidator  extends AbstractValidator {

	/**
	 * 校验，遍历合同信息 后与出库信息  以合同号作为key【本次结算金额】 【本次结算】对比，
	 * 校验相同合同号的合同信息本次结算金额与出库信息本次结算结算是否相同，如不相同提示进行修改
	 */
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject dataEntity = entity.getDataEntity();
			// Rows with an empty contract number are skipped. If a contract number repeats, the
			// later row's amount replaces the earlier one, because put overwrites.
			Map<String,BigDecimal> datas = new HashMap<>(); //合同缓存信息
			DynamicObjectCollection yem_sm_salesse_htxxCol = dataEntity.getDynamicObjectCollection("yem_sm_salesse_htxx");
			for (DynamicObject yem_sm_salesse_htxx : yem_sm_salesse_htxxCol) {
				String yem_contractno_dd = yem_sm_salesse_htxx.getString("yem_contractno_dd"); //合同号
				BigDecimal yemAmountorder = yem_sm_salesse_htxx.getBigDecimal("yem_amountorder"); //本次结算金额
				if(StringUtils.isNotEmpty(yem_contractno_dd)){
					datas.put(yem_contractno_dd, yemAmountorder);
				}
			}

			DynamicObjectCollection yem_sm_salesse_ckxxCol = dataEntity.getDynamicObjectCollection("yem_sm_salesse_ckxx");
			Map<String,BigDecimal> datasByCK = new HashMap<>(); //出库缓存信息
			for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
				String yem_constratnumber = yem_sm_salesse_ckxx.getString("yem_constratnumber"); //合同号
				BigDecimal yemAmounts = yem_sm_salesse_ckxx.getBigDecimal("yem_amounts");	//本次结算
				if(StringUtils.isNotEmpty(yem_constratnumber)){
					// The first row for a contract number stores its amount. Each later row with
					// that number is added to the stored total through BigDecimalUtils.add with 4
					// as its third argument.
					if(!datasByCK.containsKey(yem_constratnumber)){
						datasByCK.put(yem_constratnumber,yemAmounts);
					}else{
						BigDecimal amountsByCK = datasByCK.get(yem_constratnumber);
						datasByCK.put(yem_constratnumber, BigDecimalUtils.add(amountsByCK,yemAmounts,4));
					}
                }
			}

			boolean flag = false; //默认不存在金额不一致
			StringBuffer stringBuffer =new StringBuffer();
			stringBuffer.append("合同号: ");

			Set<String> contractNos = datas.keySet();
			for (String contractNo : contractNos) {
				BigDecimal amountorder = datas.get(contractNo);
				// Only numbers present in both maps are compared, and a null contract amount is
				// skipped. Example: contract A has 100 and its outbound rows have 60 and 40,
				// giving 100, so nothing is added. If the outbound rows were 60 and 30, the total
				// is 90 and "A、" is appended.
				if(datasByCK.containsKey(contractNo)){
					BigDecimal amountsByCK = datasByCK.get(contractNo);
					if(amountorder!=null && amountorder.compareTo(amountsByCK)!=0){
						flag=true;
						stringBuffer.append(contractNo).append("、");
					}
				}
			}
			// This drops the last "、" after the final listed number. When nothing was listed it
			// removes the prefix's trailing space instead, but flag stays false, so no message is
			// added.
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);
			if(flag){
				stringBuffer.append("合同信息【本次结算金额】与出库信息【本次结算结算】不相等，请检查！");
				addMessage(entity,stringBuffer.toString());
			}
		}
	}
}
