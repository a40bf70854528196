/*
 * Tests the sales outbound operations: submit refused when matched purchases are not in stock,
 * unaudit reaching the linked purchase inbound, and save and delete refreshing the outbound
 * quantities of the deliveries the bill came from. Records are created directly in the store
 * through the Records helpers. Operations are invoked through edit or list views, and outcomes are
 * checked by reloading records. The match relations and delivery match rows built by the helpers
 * are the data the operations read.
 */
package yem.mjscm.bill.saloutbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yem.mjscm.bill.BillData.line;
import static yem.mjscm.bill.Records.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;

/** Sales outbound operations: SaloutOpPlugin with SubmitValidatorPlugin (B28-B30). */
class SaloutOpTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	private static DynamicObject salout(boolean supplytrans, int rows) {
		// The bill number embeds the row count, so bills built with different counts differ.
		DynamicObject bill = obj("im_saloutbill", "billno", "XSCK-" + rows, "billstatus", "A", "yem_supplytrans", supplytrans);
		for (int i = 0; i < rows; i++) {
			addRow(bill, "billentry", "qty", BigDecimal.TEN);
		}
		return save(bill);
	}

	private static void match(DynamicObject billType, DynamicObject bill, int row, DynamicObject node, boolean computing) {
		// Each relation names the bill type, bill pk and one entry row pk, with matched quantity 5
		// and a business node that may be null.
		obj("yem_pa_matchrelation", "yem_salebill", billType, "yem_salebillid", bill.getPkValue(),
				"yem_salebillrowid", bill.getDynamicObjectCollection("billentry").get(row).getPkValue(),
				"yem_iscomputing", computing, "yem_newmatchqty", new BigDecimal("5"), "yem_businessnode_p", node);
	}

	@Test
	void submitBlockedForRowsWhosePurchaseIsNotInStock() {
		DynamicObject billType = obj("bos_entityobject", "number", "im_saloutbill");
		DynamicObject onTheWay = obj("yem_pa_businessnode", "number", "CG-ZT");
		DynamicObject inStock = obj("yem_pa_businessnode", "number", "CG-KC");
		DynamicObject bill = salout(false, 3);
		// Row 0 has an on-the-way match; row 1 has in-stock, null-node and computing on-the-way
		// matches; row 2 pairs in-stock with a plain on-the-way match.
		match(billType, bill, 0, onTheWay, false);
		match(billType, bill, 1, inStock, false);
		match(billType, bill, 1, null, false);
		match(billType, bill, 1, onTheWay, true);
		match(billType, bill, 2, inStock, false);
		match(billType, bill, 2, onTheWay, false);
		DynamicObject supplyTrade = salout(true, 1);
		match(billType, supplyTrade, 0, onTheWay, false);

		OperationResult result = View.edit("im_saloutbill", bill.getPkValue()).invokeOperation("submit");
		assertFalse(result.isSuccess());
		// The message counts rows from one, so rows 0 and 2 appear as 1 and 3, while row 1 passes.
		assertEquals("商品分录第1、3行，对应的采购还未入库，请先检查数据或进行换货处理！", result.getMessage());
		// a supply-trade bill is not checked
		assertTrue(View.edit("im_saloutbill", supplyTrade.getPkValue()).invokeOperation("submit").isSuccess());
		assertEquals("B", reload(supplyTrade).getString("billstatus"));
	}

	@Test
	void unauditUnauditsAndDeletesTheLinkedPurchaseInbound() {
		DynamicObject linkedIn = obj("im_purinbill", "billno", "CGRK-1", "billstatus", "C");
		DynamicObject otherIn = obj("im_purinbill", "billno", "CGRK-2", "billstatus", "C");
		DynamicObject linked = obj("im_saloutbill", "billno", "XSCK-1", "billstatus", "C",
				"uav6_procurementid", String.valueOf(linkedIn.getPkValue()));
		DynamicObject unlinked = obj("im_saloutbill", "billno", "XSCK-2", "billstatus", "C", "uav6_procurementid", "");

		View list = View.list("im_saloutbill");
		list.select(linked.getPkValue(), unlinked.getPkValue());
		// Both bills go through one list operation: the linked inbound is gone afterwards, the
		// other remains, and both outbounds return to status A.
		assertTrue(list.invokeOperation("unaudit").isSuccess());
		assertNull(reload(linkedIn));
		assertNotNull(reload(otherIn));
		assertEquals("A", reload(linked).getString("billstatus"));
		assertEquals("A", reload(unlinked).getString("billstatus"));

		// the linked inbound's unaudit is refused (its supplier's credit is short): the outbound stays audited
		DynamicObject cny = obj("bd_currency", "number", "CNY");
		DynamicObject s1 = obj("bd_supplier", "name", "S1");
		// A supplier credit line of 100 sits against the inbound's 500 tax-inclusive row.
		line("B", s1, cny, "100");
		DynamicObject refusedIn = obj("im_purinbill", "billno", "CGRK-3", "billstatus", "C", "supplier", s1, "settlecurrency", cny);
		addRow(refusedIn, "billentry", "amountandtax", new BigDecimal("500"));
		save(refusedIn);
		DynamicObject kept = obj("im_saloutbill", "billno", "XSCK-3", "billstatus", "C", "uav6_procurementid", String.valueOf(refusedIn.getPkValue()));
		assertEquals("客商为S1的授信额度不足，请检查。", View.edit("im_saloutbill", kept.getPkValue()).invokeOperation("unaudit").getMessage());
		// Both bills stay at C, so the refusal leaves neither changed.
		assertEquals("C", reload(kept).getString("billstatus"));
		assertEquals("C", reload(refusedIn).getString("billstatus"));
	}

	private static List<Object> column(DynamicObject bill, String entry, String key) {
		// Amounts become plain strings; other values such as doubles and nulls stay as they are,
		// which is why outbound quantities compare as 5.0 but unoutbound ones as "5".
		return bill.getDynamicObjectCollection(entry).stream().map(r -> r.get(key) instanceof BigDecimal
				? r.getBigDecimal(key).stripTrailingZeros().toPlainString() : r.get(key)).collect(Collectors.toList());
	}

	/** A delivery with material rows {yem_qty} and match rows {material row index, qtyc, outboundqtyc}. */
	private static DynamicObject delivery(int[] qtys, int[]... matches) {
		DynamicObject d = bill("yem_fwb_salesdeliver");
		for (int q : qtys) {
			addRow(d, "yem_materialentry", "yem_qty", BigDecimal.valueOf(q));
		}
		// The delivery is saved before match rows are added, so the material rows have pks the
		// matches can reference.
		save(d);
		for (int[] m : matches) {
			addRow(d, "uav6_fwb_match", "uav6_materialentryid", d.getDynamicObjectCollection("yem_materialentry").get(m[0]).getPkValue(),
					"uav6_qtyc", BigDecimal.valueOf(m[1]), "uav6_outboundqtyc", BigDecimal.valueOf(m[2]));
		}
		return save(d);
	}

	@Test
	void saveAndDeleteRefreshTheDeliveryOutboundQuantities() {
		// Material row 0 has qty 10 with matches 10/3 and 10/2, row 1 has qty 4 with 4/4, and row
		// 2 has qty 7 and no matches.
		DynamicObject d1 = delivery(new int[] {10, 4, 7}, new int[] {0, 10, 3}, new int[] {0, 10, 2}, new int[] {1, 4, 4});
		d1.getDynamicObjectCollection("yem_materialentry").get(2).set("uav6_outboundqty", 1.0);
		save(d1);
		DynamicObject d2 = delivery(new int[] {8}, new int[] {0, 8, 8});
		DynamicObject bill = bill("im_saloutbill");
		// d1 is referenced by two bill rows and d2 by one.
		for (DynamicObject d : new DynamicObject[] {d1, d1, d2}) {
			addRow(bill, "billentry", "srcbillid", d.getPkValue());
		}
		save(bill);

		assertTrue(View.edit("im_saloutbill", bill.getPkValue()).invokeOperation("save").isSuccess());
		DynamicObject stored = reload(d1);
		// Each match row's unoutbound is qtyc minus outboundqtyc: 10 − 3 = 7, 10 − 2 = 8, 4 − 4 =
		// 0.
		assertEquals(Arrays.asList("7", "8", "0"), column(stored, "uav6_fwb_match", "uav6_unoutboundqtyc"));
		// the third material row has no match rows and keeps its values
		assertEquals(Arrays.asList(5.0, 4.0, 1.0), column(stored, "yem_materialentry", "uav6_outboundqty"));
		// Row 0's outbound 3 + 2 = 5 leaves 10 − 5 = 5, row 1's 4 leaves 0, and row 2 keeps its
		// empty value.
		assertEquals(Arrays.asList("5", "0", null), column(stored, "yem_materialentry", "uav6_unoutboundqty"));

		// delete: the delivery's outbound quantity, written back to 0, is refreshed again
		d2 = reload(d2);
		// d2 is reloaded so the zeroed outbound is set on the stored state before the delete.
		d2.getDynamicObjectCollection("uav6_fwb_match").get(0).set("uav6_outboundqtyc", BigDecimal.ZERO);
		save(d2);
		assertTrue(View.edit("im_saloutbill", bill.getPkValue()).invokeOperation("delete").isSuccess());
		assertNull(reload(bill));
		// With outboundqtyc 0 the delivery's outbound sums to 0 and its unoutbound equals its qty
		// 8.
		assertEquals(Arrays.asList(0.0), column(reload(d2), "yem_materialentry", "uav6_outboundqty"));
		assertEquals(Arrays.asList("8"), column(reload(d2), "yem_materialentry", "uav6_unoutboundqty"));
	}
}
