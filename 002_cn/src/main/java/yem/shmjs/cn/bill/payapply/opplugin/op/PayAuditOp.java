/*
 * After an audit or unaudit transaction, adds or removes each payment-application row's applied
 * amount on the receipt entry the row references. Each bill is reloaded by id and entity type.
 * backRec then walks its entry rows, loads the cas_recbill named by uav6_recid, and finds the
 * entry whose id equals uav6_recentryid. It updates that entry's returned and receivable amounts
 * and saves the receipt.
 */
package yem.shmjs.cn.bill.payapply.opplugin.op;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;

public class PayAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // 重查，刷新单据
            dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), dataEntity.getDataEntityType().getName());
            switch (e.getOperationKey()) {
                case "audit":
                    backRec(dataEntity, true);
                    break;
                case "unaudit":
                    backRec(dataEntity, false);
                    break;
            }
        }
    }

    private void backRec(DynamicObject dataEntity, boolean isadd) {
        DynamicObjectCollection entryRow = dataEntity.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryRow) {
            Long recid = entry.getLong("uav6_recid");
            long recentryid = entry.getLong("uav6_recentryid");
            // Rows without a receipt id are skipped.
            if (YEM.isNotEmpty(recid)) {
                DynamicObject recbill = BusinessDataServiceHelper.loadSingleFromCache(recid, "cas_recbill");
                if (recbill != null) {
                    DynamicObjectCollection recEntryRow = recbill.getDynamicObjectCollection("entry");
                    for (DynamicObject recEntry : recEntryRow) {
                        if (recEntry.getLong("id") == recentryid) {
                            BigDecimal returnamt = entry.getBigDecimal("e_applyamount");
                            // Unaudit negates the amount so that the two operations cancel:
                            // auditing 200 onto a returned amount of 50 gives 250, and unauditing
                            // then brings it back to 50.
                            returnamt = isadd ? returnamt : BigDecimal.ZERO.subtract(returnamt);
                            returnamt = returnamt.add(recEntry.getBigDecimal("yem_returnamt"));
                            recEntry.set("yem_returnamt", returnamt);
                            BigDecimal actamt = recEntry.getBigDecimal("e_actamt");
                            BigDecimal recamt = recEntry.getBigDecimal("yem_recamt");
                            // The receivable amount is e_actamt minus yem_recamt minus the new
                            // yem_returnamt: 1000 - 300 - 250 gives 450.
                            recEntry.set("yem_canrecamt", actamt.subtract(recamt).subtract(returnamt));
                        }
                    }
                    // The receipt is saved once for each referencing row, even when no entry id
                    // matched.
                    SaveServiceHelper.save(new DynamicObject[] {recbill});
                }
            }
        }
    }
}
