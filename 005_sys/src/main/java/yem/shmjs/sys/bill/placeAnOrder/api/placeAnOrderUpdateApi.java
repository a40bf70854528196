/*
 * Exposes a POST endpoint under place-anorder that sets the hang status and API remark of one
 * yem_te_ordercmd bill found by id. When the new status is "A", the bill's submit operation runs
 * first, with the new values already set on the loaded object. Update and save are called only
 * after a successful submit. An id with no matching bill changes nothing and still returns
 * success.
 */
package yem.shmjs.sys.bill.placeAnOrder.api;

import com.drew.lang.annotations.NotNull;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;

@ApiController(value = "下单策略", desc = "下单策略API")
@ApiMapping("place-anorder")
public class placeAnOrderUpdateApi {

    @ApiPostMapping("place-anorder-update")
    public CustomApiResult<Object> updatePlace(@ApiParam(value = "单据id") @NotNull Long id,
                                             @ApiParam(value = "是否允许下单") @NotNull String ishangstatus,
                                               @ApiParam(value = "备注") @NotNull String marks) {
        try {
            String entityName = "yem_te_ordercmd";
            QFilter filter = new QFilter("id", "=", id);
            DynamicObject ordercmd = BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{filter});
            if (ordercmd != null) {
                ordercmd.set("yem_hangstatus", ishangstatus);
                ordercmd.set("yem_apiremark", marks);
                // A null ishangstatus throws here, and the catch turns that into a 501 result.
                if (ishangstatus.equals("A")) {
                    OperationResult submit = OperationServiceHelper.executeOperate("submit", entityName, new DynamicObject[]{ordercmd}, OperateOption.create());
                    // The thrown message is built from the operation result by YEM.getOpMsg.
                    if (!submit.isSuccess()) {
                        throw new KDBizException(YEM.getOpMsg(submit));
                    }
                }
                SaveServiceHelper.update(ordercmd);
                SaveServiceHelper.save(new DynamicObject[]{ordercmd});
            }
        } catch (Exception e) {
            // Any failure, including a failed submit (nothing is saved then), returns 501 with the
            // exception message.
            return CustomApiResult.fail("501", e.getMessage());
        }

        return CustomApiResult.success("成功");
    }
}
