package yem.shmjs.cn.bill.recbill.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yem.shmjs.cn.TestData.bill;
import static yem.shmjs.cn.TestData.contract;
import static yem.shmjs.cn.TestData.creditLine;
import static yem.shmjs.cn.TestData.dec;
import static yem.shmjs.cn.TestData.load;
import static yem.shmjs.cn.TestData.nature;
import static yem.shmjs.cn.TestData.obj;
import static yem.shmjs.cn.TestData.remain;
import static yem.shmjs.cn.TestData.row;
import static yem.shmjs.cn.TestData.run;
import static yem.shmjs.cn.TestData.save;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class RecbillOpTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	private static void assertAmount(int expected, Object actual) {
		assertEquals(0, dec(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
	}

	@Test
	void receiptAuditMovesTheMargin() {
		DynamicObject k1 = contract("CG-001", "billstatus", "C", "uav6_recpaidtotalmargin", 100);
		DynamicObject order = obj("yem_cnb_salorder", "billno", "SO-001", "number", "SO-001", "billstatus", "C", "uav6_recpaidtotalmargin", 100);
		DynamicObject margin = nature("BD-0005");
		DynamicObject rec = bill("cas_recbill");
		row(rec, "entry", "yem_naturetype_e", margin, "yem_purbillno", k1, "e_receivableamt", 30);
		row(rec, "entry", "yem_naturetype_e", margin, "yem_purbillno", k1, "e_receivableamt", 20);
		row(rec, "entry", "yem_purbillno", k1, "e_receivableamt", 99);
		row(rec, "entry", "yem_naturetype_e", nature("BD-0006"), "yem_salebillno", order, "e_receivableamt", 40);
		save(rec);

		assertTrue(run("audit", rec).isSuccess());
		assertAmount(150, load(k1).get("uav6_recpaidtotalmargin"));
		assertAmount(140, load(order).get("uav6_recpaidtotalmargin"));
		assertTrue(run("unaudit", rec).isSuccess());
		assertAmount(100, load(k1).get("uav6_recpaidtotalmargin"));
		assertAmount(100, load(order).get("uav6_recpaidtotalmargin"));
	}

	@Test
	void receiptReleasesCreditOnAuditAndTakesItBackOnUnaudit() {
		DynamicObject cny = obj("bd_currency", "number", "CNY");
		DynamicObject customer = obj("bd_customer", "name", "客户乙");
		creditLine("A", customer, cny, 50);
		DynamicObject goods = nature("1001");
		DynamicObject first = bill("cas_recbill", "billstatus", "C", "payertype", "bd_customer", "yem_settler", customer, "currency", cny);
		row(first, "entry", "yem_naturetype_e", goods, "e_receivableamt", 100);
		row(first, "entry", "yem_naturetype_e", nature("BD-0003"), "e_receivableamt", 70);
		save(first);

		OperationResult refused = run("unaudit", first);
		assertEquals("客商为客户乙的授信额度不足，请检查。", refused.getMessage());
		assertEquals("C", load(first).getString("billstatus"));

		DynamicObject second = bill("cas_recbill", "payertype", "bd_customer", "yem_settler", customer, "currency", cny);
		row(second, "entry", "yem_naturetype_e", goods, "e_receivableamt", 100);
		assertTrue(run("audit", save(second)).isSuccess());
		assertAmount(150, remain("A", customer, cny));
		assertTrue(run("unaudit", first).isSuccess());
		assertAmount(50, remain("A", customer, cny));

		// nothing of the counted natures: no credit touched
		DynamicObject other = bill("cas_recbill", "payertype", "bd_customer", "yem_settler", customer, "currency", cny);
		row(other, "entry", "yem_naturetype_e", nature("BD-0003"), "e_receivableamt", 500);
		assertTrue(run("audit", save(other)).isSuccess());
		assertAmount(50, remain("A", customer, cny));
	}
}
