/*
 * Exposes an OpenAPI POST endpoint, policy-report/pl-info-update, that sets uav6_profitloss on
 * yem_bd_policynumber records from a list of id and value pairs. Values are rounded to two places
 * half-up, all loaded records are saved together, and the reply maps each requested id to whether
 * its saved value equals the rounded input. Empty input, no matching records and any exception
 * each return a failure code instead of that map.
 */
package yem.shmjs.sys.bill.policynumber.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.shmjs.sys.bill.policynumber.api.constants.ApiErrorCode;
import yem.shmjs.sys.bill.policynumber.api.model.UpdatePLInfoRequestModel;

@ApiController(value = "策略报关", desc = "策略报关API")
@ApiMapping("policy-report")
public class PolicyReportUpdateApi {
    private static final Log log = LogFactory.getLog(PolicyReportUpdateApi.class);

    @ApiPostMapping("pl-info-update")
    public CustomApiResult<Object> updatePLInfoById(@ApiParam("盈亏信息") List<UpdatePLInfoRequestModel> data) {
        try {
            log.info("request data: {}", data);
            if (data == null || data.isEmpty()) {
                return CustomApiResult.fail(ApiErrorCode.UNLEGAL_PARAMETERS.code(), ApiErrorCode.UNLEGAL_PARAMETERS.message());
            }
            log.info("request data.length: {}", data.size());

            // Duplicate ids make toMap throw, and the catch turns that into INTERNAL_SERVER_ERROR
            // for the whole batch. Items without a value are left out, so their ids report false.
            Map<Long, BigDecimal> dataMap = data.stream().filter(model -> model.getValue() != null).collect(Collectors.toMap(UpdatePLInfoRequestModel::getId, UpdatePLInfoRequestModel::getValue));
            // Records are loaded from cache by id; ids with no record are absent here and stay
            // false in the result.
            Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache(dataMap.keySet().toArray(), "yem_bd_policynumber");
            if (load == null || load.isEmpty()) {
                return CustomApiResult.fail(ApiErrorCode.NO_MATCH_RECORD.code(), ApiErrorCode.NO_MATCH_RECORD.message());
            }
            log.info("load {} records", load.keySet().size());
            for (Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
                Long bdId = (Long) entry.getKey();
                DynamicObject bd = entry.getValue();
                if (dataMap.containsKey(bdId)) {
                    // Example: an input of 12.345 is stored as 12.35, and -0.005 as -0.01.
                    bd.set("uav6_profitloss", dataMap.get(bdId).setScale(2, RoundingMode.HALF_UP));
                }
            }

            // Every requested id starts as false, including ids dropped for a null value; an id
            // turns true only after it is checked against its saved record.
            Map<Long, Boolean> result = data.stream().collect(Collectors.toMap(UpdatePLInfoRequestModel::getId, model -> false));
            // All loaded records are saved, each carrying the rounded value set above.
            Object[] saved = SaveServiceHelper.save(load.values().toArray(new DynamicObject[0]));
            for (Object save : saved) {
                DynamicObject bd = (DynamicObject) save;
                long id = bd.getLong("id");
                BigDecimal value = bd.getBigDecimal("uav6_profitloss");
                if (dataMap.containsKey(id)) {
                    BigDecimal originValue = dataMap.get(id);
                    // compareTo ignores scale, so a saved 12.3 matches a rounded input of 12.30.
                    if (value.compareTo(originValue.setScale(2, RoundingMode.HALF_UP)) == 0) {
                        result.put(id, true);
                    }
                }
            }
            return CustomApiResult.success(result);
        } catch (Exception e) {
            // The exception is neither logged nor returned; the caller sees only the generic
            // internal-error code.
            return CustomApiResult.fail(ApiErrorCode.INTERNAL_SERVER_ERROR.code(), ApiErrorCode.INTERNAL_SERVER_ERROR.message());
        }
    }
}
