/*
 * Keeps a sales outbound bill's linked records in step with its own operations. Before an unaudit
 * commits, each bill that names a purchase inbound bill in uav6_procurementid has that inbound
 * bill unaudited and then deleted. After a save or delete commits, writeBackOnSave loads every
 * sales delivery referenced by the bill's entry rows. It recomputes their outbound and
 * not-yet-outbound quantities from each delivery's own match entry and saves them through their
 * save operation. SubmitValidatorPlugin supplies the submit check, and onPreparePropertys widens
 * the loaded fields for all of this.
 */
package yem.mjscm.bill.saloutbill.opplugin.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.mjscm.bill.saloutbill.opplugin.validate.SubmitValidatorPlugin;

public class SaloutOpPlugin extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The fields read later, such as uav6_procurementid and billentry.srcbillid, must be among
        // the loaded keys, so the keys that DynamicObjectUtil.addFieldKey gives for this bill type
        // are added.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(), true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added for every operation this plugin serves, but it only checks when
        // the key is submit.
        e.addValidator(new SubmitValidatorPlugin());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for(DynamicObject dataEntity : e.getDataEntities()) {
            String operationKey = e.getOperationKey();
            // Only unaudit does work here; with any other key each entity passes through
            // untouched.
            switch(operationKey) {
                case "unaudit" : {
                    String procurementId = dataEntity.getString("uav6_procurementid");
                    if(YEM.isEmpty(procurementId)) {
                        // Bills with no linked purchase inbound bill are skipped; continue moves
                        // on to the next entity of the for loop, not just out of the switch.
                        continue;
                    }
                    // 采购入库单反审核
                    DynamicObject procurement = BusinessDataServiceHelper.loadSingle(
                            "im_purinbill", new QFilter("id", "=", procurementId).toArray());
                    // The unaudit runs through the inbound bill's own operation, so that bill's
                    // plugins and validators take part before the delete below.
                    OperationResult operationResult = OperationServiceHelper.executeOperate(
                            "unaudit", "im_purinbill",
                            new DynamicObject[]{procurement}, OperateOption.create());
                    // The purchase inbound bill is deleted only after its unaudit succeeds. If the
                    // unaudit fails, its message fails this unaudit too.
                    if(operationResult.isSuccess()) {
                        // 操作成功，删除之
                        DeleteServiceHelper.delete(
                                "im_purinbill",
                                new QFilter("id", "=", procurementId).toArray());
                    } else {
                        // Throwing ends the loop, so entities later in the batch are not
                        // processed.
                        throw new KDBizException(operationResult.getMessage());
                    }
                } break;
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        switch (operationKey) {
            // Save and delete both refresh the deliveries; after a delete the entity in memory
            // still lists its rows, so the same source deliveries are recomputed.
            case "save": case "delete": {
                for(DynamicObject entity : e.getDataEntities()) {
                    // 保存或删除时回写销售发货单
                    writeBackOnSave(entity);
                }
            } break;
        }
    }

    private void writeBackOnSave(DynamicObject entity) {
        DynamicObjectCollection billentry = entity.getDynamicObjectCollection("billentry");
        // Distinct ids mean each delivery is loaded and saved once even when several rows come
        // from it; rows pointing at deliveries 7, 7 and 9 load 7 and 9.
        List<Long> srcbillids = billentry.stream()
                .map((row) -> {
                    return row.getLong("srcbillid");
                })
                .distinct()
                .collect(Collectors.toList());
        ArrayList<DynamicObject> salesdeliverList = new ArrayList<>();
        for(Long srcbillid : srcbillids) {
            DynamicObject salesdeliver = BusinessDataServiceHelper.loadSingle(
                    "yem_fwb_salesdeliver", new QFilter("id", "=", srcbillid).toArray());
            DynamicObjectCollection matchEntry = salesdeliver.getDynamicObjectCollection("uav6_fwb_match");
            // Outbound quantity is summed per material entry id: match rows for entry 10 with 3
            // and 2 outbound give 10 -> 5.0. The sum is kept as a double and turned back into a
            // BigDecimal below.
            Map<Long, Double> outboundqtyByEntryId = matchEntry.stream().collect(
                    Collectors.groupingBy(
                                (row) -> {
                                    return row.getLong("uav6_materialentryid");
                                },
                                Collectors.summingDouble(
                                        (row) -> {
                                            return row.getBigDecimal("uav6_outboundqtyc").doubleValue();
                                        })));
            for(DynamicObject matchRow : matchEntry) {
                BigDecimal qty = matchRow.getBigDecimal("uav6_qtyc");
                BigDecimal outboundqtyc = matchRow.getBigDecimal("uav6_outboundqtyc");
                // Each match row's not-yet-outbound quantity is its planned quantity minus what
                // has gone out, e.g. 8 - 5 = 3.
                matchRow.set("uav6_unoutboundqtyc", qty.subtract(outboundqtyc));
            }
            DynamicObjectCollection materialentry = salesdeliver.getDynamicObjectCollection("yem_materialentry");
            Iterator<DynamicObject> materialIterator = materialentry.iterator();
            while(materialIterator.hasNext()) {
                DynamicObject materialRow = materialIterator.next();
                long rowId = materialRow.getLong("id");
                if (!outboundqtyByEntryId.containsKey(rowId)) {
                    // Material rows that no match row points at keep their stored outbound
                    // figures.
                    continue;
                }
                BigDecimal qty = materialRow.getBigDecimal("yem_qty");
                Double outboundqty = outboundqtyByEntryId.get(rowId);
                materialRow.set("uav6_outboundqty", outboundqty);
                // With yem_qty 8 and a summed outbound of 5.0, uav6_outboundqty becomes 5.0 and
                // uav6_unoutboundqty becomes 3.
                materialRow.set("uav6_unoutboundqty", qty.subtract(BigDecimal.valueOf(outboundqty)));
            }
            salesdeliverList.add(salesdeliver);
        }
        // All touched deliveries go to a single save call; when billentry is empty the array
        // passed here is empty.
        OperationResult result = OperationServiceHelper.executeOperate(
                "save", "yem_fwb_salesdeliver",
                salesdeliverList.toArray(new DynamicObject[0]), OperateOption.create());
        // A failed save surfaces as a KDBizException carrying the operation's message.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
