/*
 * Operation plugin on market price records. It asks for the spot contract and price fields to be
 * loaded, and after a save transaction it passes each saved record's yem_contractor to
 * PostbailUtils.setWarrantyinfor.
 */
package yem.shmjs.common.bill.op;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

import yem.shmjs.common.util.PostbailUtils;

public class MarketpriceAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Fields not listed here may be absent from the entities handed to the operation, so
        // yem_contractor must be requested for the loop below to read it.
        fieldKeys.add("yem_contractor");
        fieldKeys.add("yem_price");

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        //获取操作标识
        String operationKey = e.getOperationKey();
        // 认定行市保存后，重新设置现货合同的压证金信息
        if ("save".equals(operationKey) && e.getDataEntities() != null) {
            for (DynamicObject bill : bills) {
                // 现货合同
                DynamicObject yem_contractor = bill.getDynamicObject("yem_contractor");
                PostbailUtils.setWarrantyinfor( yem_contractor);

            }
        }

    }
}
