/*
 * Checks that BillStatusEnum.isEditStatus accepts "A" and "D", rejects "B" and "C", and returns
 * false rather than throwing for null.
 */
package yem.shmjs.sys.bill.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BillStatusEnumTest {

    @Test
    void onlyTempSaveAndNoApprovalAreEditable() {
        assertTrue(BillStatusEnum.isEditStatus("A"));
        assertTrue(BillStatusEnum.isEditStatus("D"));
        assertFalse(BillStatusEnum.isEditStatus("B"));
        assertFalse(BillStatusEnum.isEditStatus("C"));
        assertFalse(BillStatusEnum.isEditStatus(null));
    }
}
