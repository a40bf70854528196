/*
 * Checks that "claimbefore" fails with one notification when two rows are selected and succeeds
 * without one when one row is; the ids are arbitrary and nothing is stored.
 */
package yem.mjscm.bill.claimannounce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.View;

class NoticeListPluginTest {

	@Test
	void claimbeforeNeedsExactlyOneSelectedRow() {
		View list = View.list("cas_claimannounce");
		list.select(101L, 102L);
		assertFalse(list.invokeOperation("claimbefore").isSuccess());
		assertEquals("请选择一条数据。", list.getNotifications().get(0));

		// Notifications pile up on the view, so they are cleared before the second run.
		list.getNotifications().clear();
		list.select(101L);
		assertTrue(list.invokeOperation("claimbefore").isSuccess());
		assertTrue(list.getNotifications().isEmpty());
	}
}
