/*
 * Checks the amounts a purchase contract keeps after save, submit and unaudit: the payable amount
 * and what stays to pay once payments are taken off. Each test starts from an empty store.
 */
package yem.shmjs.cn.bill.purcontract.opplugin.op;

import static yem.shmjs.cn.TestData.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

class ContractSubmitOpTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	@Test
	void contractKeepsPayableAndRemainingAmounts() {
		DynamicObject k1 = contract("CG-001", "yem_amounttax", 1000, "yem_moreorless", 10, "uav6_payment", 300);
		DynamicObject k2 = contract("CG-002", "yem_amounttax", 1000, "uav6_settleamt", 1500);

		ok("save", k1);
		// The 1000 contract amount with a 10 allowance is payable as 1100; less the 300 already
		// paid, 800 remains.
		assertAmount(1100, load(k1).get("uav6_payableamt"));
		assertAmount(800, load(k1).get("uav6_remainingamt"));
		// a settled amount above the contract amount wins
		ok("submit", k2);
		assertAmount(1500, load(k2).get("uav6_payableamt"));
		assertAmount(1500, load(k2).get("uav6_remainingamt"));
		// unaudited: only the settled amount is payable
		ok("unaudit", k1);
		assertAmount(0, load(k1).get("uav6_payableamt"));
		// Without audit nothing but a settled amount is payable, so the payable amount is 0 and
		// the 300 paid leaves −300.
		assertAmount(-300, load(k1).get("uav6_remainingamt"));
	}
}
