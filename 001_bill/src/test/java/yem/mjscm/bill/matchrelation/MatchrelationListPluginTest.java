/*
 * Tests the bill-number hyperlinks of the match-relation list. The procurement-side link opens the
 * bill named by the entity-object reference and stored id. The sales-side link opens the bill
 * named by the stored form key and id. A click on any other field is left to the list and opens
 * nothing.
 */
package yem.mjscm.bill.matchrelation;

import static org.junit.jupiter.api.Assertions.*;
import static yem.mjscm.bill.BillData.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.host.View;

class MatchrelationListPluginTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	@Test
	void billNumberHyperlinkOpensTheLinkedBill() {
		// The entity object's number is the form key im_purinbill; the record refers to it, and
		// the opened form takes its entity id from that number.
		DynamicObject purinType = save(bill("bos_entityobject", "number", "im_purinbill", "name", "采购入库单"));
		DynamicObject purin = save(bill("im_purinbill", "billno", "RK-01", "billstatus", "C"));
		DynamicObject salout = save(bill("im_saloutbill", "billno", "XSCK-01", "billstatus", "C"));
		DynamicObject mr0 = save(bill("yem_pa_matchrelation", "billno", "MR-0"));
		// MR-0 is stored first and has no linked bills, so the clicked row 1 is MR-1.
		DynamicObject mr = save(bill("yem_pa_matchrelation", "billno", "MR-1", "yem_procurebill", purinType,
				"yem_procurebillid", purin.getPkValue(), "yem_mainbillid_s", salout.getPkValue(), "yem_mainbillkey_s", "im_saloutbill"));
		View list = View.list("yem_pa_matchrelation");
		// nothing checked beforehand: the clicked row's bill opens, as it is stored
		assertTrue(list.hyperLinkClick("yem_procurebillno", 1));
		View opened = list.lastChild();
		BillShowParameter p = (BillShowParameter) opened.getFormShowParameter();
		// The bill is expected to open in view status as a modal form, with a close callback whose
		// action id is the form key.
		assertEquals(List.of("im_purinbill", "RK-01", purin.getPkValue(), OperationStatus.VIEW, ShowType.Modal, "im_purinbill"), List.of(opened.getEntityId(),
				opened.getModel().getValue("billno"), p.getPkId(), p.getStatus(), p.getOpenStyle().getShowType(), p.getCloseCallBack().getActionId()));
		// the sales-side document: its form key is stored on the record; another row checked does not matter
		list.select(mr0.getPkValue());
		assertTrue(list.hyperLinkClick("yem_mainbillno_s", 1));
		assertEquals("XSCK-01", list.lastChild().getModel().getValue("billno"));
		// any other field keeps the list's own behaviour
		assertFalse(list.hyperLinkClick("billno", 1));
		// Only the two bill-number clicks opened child forms; the billno click added none.
		assertEquals(2, list.getChildren().size());
	}
}
