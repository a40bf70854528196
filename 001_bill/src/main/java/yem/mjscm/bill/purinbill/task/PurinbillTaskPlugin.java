/*
 * Scheduled task that sends an inventory-age warning message for each expired stock row in the
 * salable-inventory report. It takes the report dataset, keeps rows whose latest expiration date
 * is on or before the current date and whose procure-bill type is not the bulk purchase contract
 * label, and keeps four columns. For each row it loads the material name and resolves the inbound
 * bill's entity key through the yem_pa_inventorybills config. It then loads that bill by number,
 * collects the people on it as receivers, and sends the message. The dataset is closed in a
 * finally block even if a send fails.
 */
package yem.mjscm.bill.purinbill.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.pa.service.common.shmjs.MatchInventoryUtils;

public class PurinbillTaskPlugin extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        DataSet result = null;
        try {
            // A failure building the report is rethrown unchecked, which ends this run before any
            // message is sent.
            result = MatchInventoryUtils.getSalableinventoryReptListResult();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        List<String> selectfields = new ArrayList<>();
        selectfields.add("uav6_mainbillno");
        selectfields.add("yem_billno");
        selectfields.add("uav6_procurebill");
        selectfields.add("yem_materiel");

        // Both conditions are applied to the dataset itself, and the select narrows it to exactly
        // the four columns read in the loop.
        result = result.where("uav6_latestexpirationdate <= uav6_nowdate")
                .where("uav6_procurebill != '采购合同(大宗)'")
                .select(String.join(",", selectfields));

        try {
            for (Row row : result) {
                String mainbillno = (String) row.get("uav6_mainbillno");
                String billno = (String) row.get("yem_billno");
                String procurebill = (String) row.get("uav6_procurebill");
                Long materielId = (Long) row.get("yem_materiel");

                // One material lookup is made per report row, so the same material is loaded again
                // for every row that uses it.
                QFilter filter = new QFilter("id", "=", materielId);
                DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material", filter.toArray());
                String materialName = material.getString("name");

                // The text is filled with the main contract number, the inbound bill number and
                // the material name, in that order.
                String content = String.format("%s采购合同下%s入库单的%s商品已超库龄，请注意！",
                        mainbillno, billno, materialName);

                // The row holds the bill type's display name; the config record with that name
                // supplies its form number, which is used below as the entity key for loading the
                // inbound bill. For example, a row whose type name is X loads config X, reads its
                // number Y, and then loads entity Y by billno.
                filter = new QFilter("name", "=", procurebill);
                DynamicObject config = BusinessDataServiceHelper.loadSingle("yem_pa_inventorybills", filter.toArray());
                String billKey = config.getString("number");

                filter = new QFilter("billno", "=", billno);
                DynamicObject storage = BusinessDataServiceHelper.loadSingle(billKey, filter.toArray());

                List<Long> receiverslist = getMessageReceivers(storage);

                YEM.sendMessage(receiverslist, "message", "库龄预警", content, "库龄预警");
            }
        } finally {
            result.close();
        }
    }

    /**
     * Builds the receiver list from the bill's operator, business operator, creator, modifier and
     * auditor. The HashSet means a user holding several of these roles gets one message, and the
     * list order is not fixed. Operator and business operator are added only when present; the
     * other three are read without a check.
     */
    private List<Long> getMessageReceivers(DynamicObject purin) {
        Set<Long> userIdSet = new HashSet<>(); // 使用HashSet去重

        // 分别检查并添加操作人员，避免null赋值
        DynamicObject operator = purin.getDynamicObject("operator");
        if (!YEM.isEmpty(operator)) {
            userIdSet.add(operator.getLong("id"));
        }

        DynamicObject bizoperator = purin.getDynamicObject("bizoperator");
        if (!YEM.isEmpty(bizoperator)) {
            userIdSet.add(bizoperator.getLong("id"));
        }

        // 创建人、修改人、审核人直接添加
        DynamicObject creator = purin.getDynamicObject("creator");
        userIdSet.add(creator.getLong("id"));

        DynamicObject modifier = purin.getDynamicObject("modifier");
        userIdSet.add(modifier.getLong("id"));

        DynamicObject auditor = purin.getDynamicObject("auditor");
        userIdSet.add(auditor.getLong("id"));

        // 返回用户ID列表
        return new ArrayList<>(userIdSet);
    }
}
