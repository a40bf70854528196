/*
 * Static helpers that total the receipt and payment bills tied to one source bill, identified by
 * its bill type key and id on the bill entries. Each of the two balance methods sums one bill
 * kind, subtracts the other and floors the result at zero. The in-house method adds two
 * payable-side sums without a floor. Every call runs its own queries, and the overloads without
 * ispay pass false.
 */
package yem.shmjs.cn.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ContractPayReceUtil {

	/**
	 * 获取销售对应的已收款金额（或退款金额）
	 *
	 * @param billKey  单据标识（合同，协议，科目）
	 * @param billId   单据ID
	 * @param payType  资金类型（true:收款，false:退款）
	 */
	public static BigDecimal getSaleReceipt(String billKey, Long billId, Boolean payType) {
		return getSaleReceipt(billKey, billId, payType, false);
	}

	/**
	 * 获取销售对应的已收款金额（或退款金额）
	 *
	 * @param billKey  单据标识（合同，协议，科目）
	 * @param billId   单据ID
	 * @param payType  资金类型（true:收款，false:退款）
	 * @param ispay    （true:排除未支付数据）
	 */
	public static BigDecimal getSaleReceipt(String billKey, Long billId, Boolean payType, Boolean ispay) {
		List<QFilter> qFilters = new ArrayList<>();
		// Receipts count with status C or D whatever ispay is; ispay only narrows the payment side
		// below.
		qFilters.add(new QFilter("billstatus", QCP.in, Arrays.asList("C", "D")));
		qFilters.add(new QFilter("entry.e_corebilltype", QCP.equals, billKey));
		qFilters.add(new QFilter("entry.e_corebillid", QCP.equals, String.valueOf(billId)));
		// The receipt side filters the nature type on each entry, while the payment query below
		// filters it on the header. payType selects one code for each side.
		qFilters.add(new QFilter("entry.yem_naturetype_e.number", QCP.equals, payType ? "1001" : "BD-0010"));

		// Each returned row carries one entry's local amount, so the total is summed per entry
		// rather than per bill.
		DynamicObjectCollection cas_recbill = QueryServiceHelper.query("cas_recbill", "id,entry.e_localamt e_localamt", qFilters.toArray(new QFilter[0]));

		BigDecimal amt = cas_recbill.stream().map(x -> x.getBigDecimal("e_localamt"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		qFilters.clear();
		qFilters.add(new QFilter("billstatus", QCP.in, ispay ? Collections.singletonList("D"):Arrays.asList("C", "D")));
		qFilters.add(new QFilter("entry.e_corebilltype", QCP.equals, billKey));
		qFilters.add(new QFilter("entry.e_corebillid", QCP.equals, billId));
		qFilters.add(new QFilter("yem_naturetype.number", QCP.equals, payType ? "BD-0013" : "BD-0004"));
		DynamicObjectCollection cas_paybill = QueryServiceHelper.query("cas_paybill", "id,entry.e_localamt e_localamt", qFilters.toArray(new QFilter[0]));

		amt = amt.subtract(cas_paybill.stream().map(x -> x.getBigDecimal("e_localamt"))
				.reduce(BigDecimal.ZERO, BigDecimal::add));

		// Negative balances become zero: receipts of 500 against payments of 700 give -200, which
		// is returned as 0.
		return amt.compareTo(BigDecimal.ZERO) > 0 ? amt : BigDecimal.ZERO;

	}


	/**
	 * 获取采购对应的已付款金额（或已收款金额）
	 *
	 * @param billKey  单据标识（合同，协议，科目）
	 * @param billId   单据ID
	 */
	public static BigDecimal getPurPayment(String billKey, Long billId) {
		return ContractPayReceUtil.getPurPayment(billKey, billId, false);
	}

	/**
	 * 获取采购对应除了付款退款以外的付款金额
	 *
	 * @param billKey  单据标识（合同，协议，科目）
	 * @param billId   单据ID
	 * @param ispay    （true:排除未支付数据）
	 */
	public static BigDecimal getPurPayment(String billKey, Long billId, Boolean ispay) {
		List<QFilter> qFilters = new ArrayList<>();
		// Payments here use the actual amount e_actamt, and with ispay true only status D counts.
		// Neither side applies a nature type filter.
		qFilters.add(new QFilter("billstatus", QCP.in, ispay ? Collections.singletonList("D"):Arrays.asList("C", "D")));
		qFilters.add(new QFilter("entry.e_corebilltype", QCP.equals, billKey));
		qFilters.add(new QFilter("entry.e_corebillid", QCP.equals, billId));

		DynamicObjectCollection cas_paybill = QueryServiceHelper.query("cas_paybill", "id,entry.e_actamt e_actamt", qFilters.toArray(new QFilter[0]));

		BigDecimal amt = cas_paybill.stream().map(x -> x.getBigDecimal("e_actamt"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		qFilters.clear();
		qFilters.add(new QFilter("billstatus", QCP.in, Arrays.asList("C", "D")));
		qFilters.add(new QFilter("entry.e_corebilltype", QCP.equals, billKey));
		qFilters.add(new QFilter("entry.e_corebillid", QCP.equals, String.valueOf(billId)));
		DynamicObjectCollection cas_recbill = QueryServiceHelper.query("cas_recbill", "id,entry.e_actamt e_actamt", qFilters.toArray(new QFilter[0]));

		amt = amt.subtract(cas_recbill.stream().map(x -> x.getBigDecimal("e_actamt"))
				.reduce(BigDecimal.ZERO, BigDecimal::add));

		// Example: payments of 1200 minus receipts of 200 return 1000, and receipts above payments
		// return 0.
		return amt.compareTo(BigDecimal.ZERO) > 0 ? amt : BigDecimal.ZERO;
	}

	/**
	 * 获取在途暂估金额（未冲销暂估之前的金额）
	 *
	 * @param billKey  单据标识（合同，协议，科目）
	 * @param billId   单据ID
	 */
	public static BigDecimal getInHouseAmt(String billKey, Long billId) {

		// Neither query filters on bill status, so bills in every status count.
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("entry.e_corebilltype", QCP.equals, billKey));
		qFilters.add(new QFilter("entry.corebillid", QCP.equals, billId));

		//在库暂估金额
		DynamicObjectCollection ap_busbill = QueryServiceHelper.query("ap_busbill", "entry.e_uninvoicedamt e_uninvoicedamt", qFilters.toArray(new QFilter[0]));

		BigDecimal busamt = ap_busbill.stream().map(x -> x.getBigDecimal("e_uninvoicedamt"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		qFilters.clear();
		// The payable bill keys its source on detailentry fields instead of entry fields.
		qFilters.add(new QFilter("detailentry.corebilltype", QCP.equals, billKey));
		qFilters.add(new QFilter("detailentry.corebillid", QCP.equals, billId));

		//应付暂估金额
		DynamicObjectCollection ap_finapbill = QueryServiceHelper.query("ap_finapbill", "detailentry.e_pricetaxtotal e_pricetaxtotal", qFilters.toArray(new QFilter[0]));
		BigDecimal finapamt = ap_finapbill.stream().map(x -> x.getBigDecimal("e_pricetaxtotal"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);


		// Unlike the balance methods, this sum is not floored, so it can be negative when the
		// source amounts are.
		return busamt.add(finapamt);
	}

}
