/*
 * After the "updatecretor" operation commits, each selected bill is reloaded and sorted by its
 * source bill type and adjustment flag: purchase-inbound-sourced bills that are not adjustments go
 * in one group, and ap_busbill-sourced adjustment bills go in the other. updateData then copies
 * the source bill's creator, its stock type and each source entry's warehouse onto the bill, saves
 * it, and adds a line to a shared message buffer. The purchase-inbound group runs first. The
 * buffer ends up as the operation's displayed message.
 */
package yem.mjscm.bill.apbusbill.op;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @Description: 单据列表-更新“创建人”为冲回的原单
 */
public class UpdateCreatorData extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        String operationKey = e.getOperationKey();

        // The reload and update run only for this operation key. Any other operation handled by
        // this plugin returns without changes.
        if("updatecretor".equals(operationKey))
        {
            List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
            StringBuilder executeMsg = new StringBuilder();
            ArrayList<DynamicObject> busBillDataEntity = new ArrayList<>();
            ArrayList<DynamicObject> purBillDataEntity = new ArrayList<>();

            for (ExtendedDataEntity selectedRow : selectedRows)
            {
                DynamicObject dataEntity = selectedRow.getDataEntity();
                // Reloads the bill by id and entity name so its header and entry fields, such as
                // sourcebillid and e_srcentryid, can be read and saved back.
                dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getLong("id"),dataEntity.getDynamicObjectType().getName());
                String sourceBillType = dataEntity.getString("sourcebilltype");
                Boolean isAdjust = dataEntity.getBoolean("isadjust");

                // A bill that matches neither case is skipped and gets no message line.
                if("ap_busbill".equals(sourceBillType) && isAdjust)
                {
                    busBillDataEntity.add(dataEntity);
                }
                if("im_purinbill".equals(sourceBillType) && !isAdjust)
                {
                    purBillDataEntity.add(dataEntity);
                }
            }
            updateData(purBillDataEntity,executeMsg,false,"im_purinbill");
            updateData(busBillDataEntity,executeMsg,true,"ap_busbill");

            //执行完所有的数据后，设置返回信息
            if(executeMsg.length()>0)
            {
                // Every processed bill appends a line, so the flag and message are set as soon as
                // at least one bill was found in its source query and saved.
                getOperationResult().setSuccess(false);
                getOperationResult().setMessage(executeMsg.toString());
                getOperationResult().setShowMessage(true);
            }
        }
    }

    /**
     * The executeMsg buffer is appended in place and also returned. isAdjust picks which source
     * layout to query, and formID names the source entity.
     */
    private StringBuilder updateData(ArrayList<DynamicObject> dataEntities,StringBuilder executeMsg,Boolean isAdjust,String formID){
        // The aliases entryid and warehouse let both layouts be read the same way: purchase
        // inbound uses billentry and yem_stocktype, while the adjustment source uses entry and
        // uav6_stocktype.
        String SelectFields = "id,creator,yem_stocktype,billentry entryid,billentry.warehouse warehouse";
        if(isAdjust){
            SelectFields= "id,creator,uav6_stocktype,entry entryid,entry.uav6_warehouse warehouse";
        }
        String entryEntityID = isAdjust ? "entry":"billentry";
        for(DynamicObject dataEntity :dataEntities){
            Long sourceBillId = dataEntity.getLong("sourcebillid");
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
            // Only positive source entry ids are kept, since rows with no source link are not
            // matched against the source bill.
            Set<Long> collected = entry.stream().filter(x -> x.getLong("e_srcentryid") > 0).map(x -> x.getLong("e_srcentryid")).collect(Collectors.toSet());

            QFilter filter = new QFilter("id","=",sourceBillId);
            filter.and(entryEntityID,"in",collected);

            // The query selects entry fields, so it yields one row per matching source entry, each
            // repeating the header id, creator and stock type. An empty result skips the bill
            // without saving or messaging.
            List<DynamicObject> list  = QueryServiceHelper.query(formID, SelectFields, new QFilter[]{filter});

            if(list.isEmpty()){
                continue;
            }
            for(DynamicObject object : list){
                Long warehouse = object.getLong("warehouse");
                Long billentryID = object.getLong("entryid");

                // Every entry row linked to this source entry gets the source warehouse. For
                // example, source entry 7 with warehouse 42 sets uav6_warehouse to 42 on each row
                // whose e_srcentryid is 7.
                entry.stream().filter(x -> x.getLong("e_srcentryid") == billentryID).forEach(x -> x.set("uav6_warehouse",warehouse));
            }

            // Creator and stock type are header values, so the first row carries the same values
            // as every other row.
            Long creator = list.get(0).getLong("creator");
            String yem_stocktype = list.get(0).getString(isAdjust ? "uav6_stocktype" : "yem_stocktype");

            dataEntity.set("creator",creator);
            // Both source layouts write into the bill's uav6_stocktype field.
            dataEntity.set("uav6_stocktype",yem_stocktype);

            // The save skips warnings, interaction prompts and permission checks, and leaves the
            // modified date unchanged.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignorewarn",String.valueOf(Boolean.TRUE));
            option.setVariableValue("ignoreinteraction",String.valueOf(Boolean.TRUE));
            option.setVariableValue("strictvalidation", String.valueOf(Boolean.TRUE));
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            option.setVariableValue("updateModifyDate", String.valueOf(Boolean.FALSE));
            option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
            option.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(Boolean.TRUE));

            OperationResult result = SaveServiceHelper.saveOperate(dataEntity.getDynamicObjectType().getName(),
                    new DynamicObject[]{dataEntity},option);

            // Each line reads as the type label, the bill number, a comma, then success or the
            // error info.
            executeMsg.append(isAdjust ? "冲回单:" : "非冲回单:").append(dataEntity.getString("billno")).append(",");
            if(!result.isSuccess())
            {
                executeMsg.append("更新失败").append(result.getAllErrorInfo().toString()).append("\n");
            }else {
                executeMsg.append("更新成功").append("\n");
            }
        }
        return executeMsg;
    }

}
