/*
 * Checks what auditing and unauditing a receipt (cas_recbill) writes back to other bills. One test
 * covers the margin total on the contracts and sales orders its rows point to. The other covers
 * the customer's credit line, which is released on audit and taken back on unaudit. The store is
 * cleared before each test, so the bills, natures and credit lines start fresh.
 */
package yem.shmjs.cn.bill.recbill.op;

import static org.junit.jupiter.api.Assertions.*;
import static yem.shmjs.cn.TestData.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

class RecbillOpTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	@Test
	void receiptAuditMovesTheMargin() {
		DynamicObject k1 = contract("CG-001", "billstatus", "C", "uav6_recpaidtotalmargin", 100);
		DynamicObject order = obj("yem_cnb_salorder", "billno", "SO-001", "number", "SO-001", "billstatus", "C", "uav6_recpaidtotalmargin", 100);
		DynamicObject margin = nature("BD-0005");
		// Only rows that have a nature count toward the margin: 30 + 20 under BD-0005 raise the
		// contract from 100 to 150. The 99 row has no nature and is ignored. The 40 under BD-0006
		// raises the order from 100 to 140.
		DynamicObject rec = doc("cas_recbill", kv(), "entry", kv("yem_naturetype_e", margin, "yem_purbillno", k1, "e_receivableamt", 30),
				kv("yem_naturetype_e", margin, "yem_purbillno", k1, "e_receivableamt", 20), kv("yem_purbillno", k1, "e_receivableamt", 99),
				kv("yem_naturetype_e", nature("BD-0006"), "yem_salebillno", order, "e_receivableamt", 40));

		ok("audit", rec);
		assertAmount(150, load(k1).get("uav6_recpaidtotalmargin"));
		assertAmount(140, load(order).get("uav6_recpaidtotalmargin"));
		ok("unaudit", rec);
		assertAmount(100, load(k1).get("uav6_recpaidtotalmargin"));
		assertAmount(100, load(order).get("uav6_recpaidtotalmargin"));
	}

	@Test
	void receiptReleasesCreditOnAuditAndTakesItBackOnUnaudit() {
		DynamicObject cny = obj("bd_currency", "number", "CNY");
		DynamicObject customer = obj("bd_customer", "name", "客户乙");
		creditLine("A", customer, cny, 50);
		DynamicObject goods = nature("1001");
		DynamicObject other = nature("BD-0003");
		Object[] head = kv("payertype", "bd_customer", "yem_settler", customer, "currency", cny);
		DynamicObject first = doc("cas_recbill", head, "entry", kv("yem_naturetype_e", goods, "e_receivableamt", 100), kv("yem_naturetype_e", other, "e_receivableamt", 70));
		first.set("billstatus", "C");
		save(first);

		// The bill is marked audited but has no credit records, and the line holds only 50. Taking
		// back its 100 of goods nature fails with the shortage message, and the status stays C.
		fails("客商为客户乙的授信额度不足，请检查。", "unaudit", first);
		assertEquals("C", load(first).getString("billstatus"));
		// audited without its records: occupyorrelease releases once
		ok("occupyorrelease", first);
		// A repeated occupyorrelease must not release twice: 50 + 100 = 150, not 250.
		ok("occupyorrelease", first);
		assertAmount(150, remain("A", customer, cny));
		ok("audit", doc("cas_recbill", head, "entry", kv("yem_naturetype_e", goods, "e_receivableamt", 100)));
		assertAmount(250, remain("A", customer, cny));
		// The unaudit that failed at 50 now succeeds against 250 and takes back the 100, leaving
		// 150.
		ok("unaudit", first);
		assertAmount(150, remain("A", customer, cny));
		// nothing of the counted natures: no credit touched
		ok("audit", doc("cas_recbill", head, "entry", kv("yem_naturetype_e", other, "e_receivableamt", 500)));
		assertAmount(150, remain("A", customer, cny));
	}
}
